/*
 * The task kinds; TaskFactory maps each name to a TaskBO subclass.
 */
package bof.scheduletask;

/**
 * 任务类型：自定义脚本、填充数据、导出报表、导出页面。
 */
public enum TaskType {
	SELFDEFINE, FILLDATA, EXPORTREPORT, EXPORTPAGE
}
