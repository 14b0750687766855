/*
 * Singleton that turns operations on system-management and catalog-tree resources into audit log
 * entries. The resource-type overload builds a Chinese label string from the resource name, ID
 * and, for most types, the element's full catalog path. It then hands that string to the detail
 * overload, which sends it to the log module. Startup and stop entries are written without user
 * data. Every other entry carries the current user's name, alias and session ID and is written
 * only when the log module enables that operation type. Deleting by range goes through the module
 * registered as "operationlog".
 */
package com.galtanor.systemmanager;

import bof.oltp.GaltaNorModule;
import bof.repository.IOperationLogModule;
import bof.repository.OperationLogDetail;

import com.galtanor.repository.BasicFieldDAO;
import com.galtanor.repository.BasicTableDAO;
import com.galtanor.repository.BusinessViewDAO;
import com.galtanor.repository.DataSourceDAO;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.ParameterDAO;
import com.galtanor.repository.ReportDAO;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 系统管理操作日志
 */
public class OperationLog {
	private static final String VERSION = "$Revision: 1.23 $";
	private static Logger log = Logger.getLogger(OperationLog.class);
	/**
	 * Created eagerly when the class loads; building it also runs the DAO field initialisers below
	 * through GaltaNorDAOFactory.
	 */
	private static OperationLog operationLog = new OperationLog();
	private DataSourceDAO dataSourceDAO = GaltaNorDAOFactory
			.getDataSourceDAO();
	private BusinessViewDAO businessViewDAO = GaltaNorDAOFactory
			.getBusinessViewDAO();
	private ReportDAO reportDAO = GaltaNorDAOFactory.getReportDAO();
	private BasicTableDAO basicTableDAO = GaltaNorDAOFactory
			.getBasicTableDAO();
	private BasicFieldDAO basicFieldDAO = GaltaNorDAOFactory
			.getBasicFieldDAO();
	private ParameterDAO parameterDAO = GaltaNorDAOFactory.getParameterDAO();

	/**
	 * 获取operationLog的实例
	 * 
	 * @return operationLog
	 */
	public static OperationLog getInstance() {
		// Always returns the single instance created at class load.
		return operationLog;
	}

	// 私有构造方法
	private OperationLog() {
	}

	/**
	 * 记录目录树资源的操作日志，该日志不包含详细日志信息。
	 * 
	 * @param resType
	 *            资源类型
	 * @param resId
	 *            资源ID
	 * @param resAlias
	 *            资源名称
	 * @param remark
	 *            备注
	 * @param operationType
	 *            操作类型对象
	 */
	public void addOperationLog(CatalogElementType resType, String resId,
			String resAlias, String remark, OperationType operationType) {
		// Builds the detail text for the resource, then logs it under operationType through the
		// two-argument overload; a null resType makes the switch throw NullPointerException.
		String logDetail = "";

		switch (resType) {
		case GROUP:
			logDetail = "用户组名称:" + resAlias + ";用户组ID:" + resId + "";
			break;
		case USER:
			logDetail = "用户名称:" + resAlias + ";用户ID:" + resId + "";
			break;
		case ROLE:
			logDetail = "角色名称:" + resAlias + ";角色ID:" + resId + "";
			break;
		case USER_PROPERTY:
			// This and most later cases follow one pattern: type label name, type label ID, then
			// the path that getCatalogElementFullPath returns for resId.
			logDetail = "用户属性名称:" + resAlias + ";用户属性ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case ROW_PERMISSION:
			// Row permissions log only the ID and the expression passed in remark; resAlias is not
			// used.
			logDetail = "数据行权限ID:" + resId + ";表达式：" + remark;
			break;
		case MACRO:
			logDetail = "报表宏名称:" + resAlias + ";报表宏ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case JUMPRULE:
			logDetail = "跳转规则名称:" + resAlias + ";跳转规则ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case TRANSFORMRULE:
			logDetail = "转换规则名称:" + resAlias + ";转换规则ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case DATAFORMATS:
			// Data formats log the name and the data type passed in remark, with no ID or path.
			logDetail = "数据格式名称:" + resAlias + ";数据类型:" + remark;
			break;
		case DATASOURCE:
			logDetail = "数据源名称:" + resAlias + ";数据源ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case SCHEMA:
			logDetail = "SCHEMA名称:" + resAlias + ";SCHEMA ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case LINK_VIEW:
			// The path is looked up before anything is built because it also decides whether to
			// log at all.
			String path = GaltaNorModule.getInstance()
					.getCatalogTreeModule().getCatalogElementFullPath(resId);
			if (path.equals("")) {
				// An empty path ends the method with no log entry written for this link view.
				return;
			}
			logDetail = "关系图名称:" + resAlias + ";关系图ID:" + resId + ";路径:" + path;
			break;
		case CALC_FIELD:
			logDetail = "计算字段名称:" + resAlias + ";计算字段ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case BUSINESS_THEME:
			logDetail = "业务主题名称:" + resAlias + ";业务主题ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case BUSINESS_OBJECT:
			logDetail = "业务主题对象名称:" + resAlias + ";业务主题对象ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case BUSINESS_ATTRIBUTE:
			logDetail = "业务主题属性名称:" + resAlias + ";业务主题属性ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case PARAM:
			logDetail = "参数名称:" + resAlias + ";参数ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case PROC_BUSINESS_VIEW:
			logDetail = "存储过程查询名称:" + resAlias + ";存储过程查询ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case TEXT_BUSINESS_VIEW:
			logDetail = "SQL查询名称:" + resAlias + ";SQL查询ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case RAWSQL_BUSINESS_VIEW:
			logDetail = "原生SQL查询名称:" + resAlias + ";原生SQL查询ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case BUSINESS_VIEW:
			logDetail = "可视化查询名称:" + resAlias + ";可视化查询ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case BUSINESS_VIEW_FIELD:
			logDetail = "查询计算字段名称:" + resAlias + ";查询计算字段ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case SIMPLE_REPORT:
			logDetail = "报表名称:" + resAlias + ";报表ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case URL:
			logDetail = "URL链接名称:" + resAlias + ";URL链接ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
					.getCatalogElementFullPath(resId);
		break;
		case BI3OLAP_REPORT:
				logDetail = "OLAP报表名称:" + resAlias + ";OLAP报表ID:" + resId + ";路径:"
						+ GaltaNorModule.getInstance().getCatalogTreeModule()
								.getCatalogElementFullPath(resId);
				break;
		case FILTER:
			logDetail = "过滤器名称:" + resAlias + ";过滤器ID:" + resId + ";路径:"
					+ GaltaNorModule.getInstance().getCatalogTreeModule()
							.getCatalogElementFullPath(resId);
			break;
		case FILE_RESOURCE:
			logDetail = "本地文档:" + resAlias + ";本地文档ID:" + resId + ";路径:"
			+ GaltaNorModule.getInstance().getCatalogTreeModule()
			.getCatalogElementFullPath(resId);
			break;
		default:
			// Any type without a case still gets an entry, with this fixed text and no resource
			// data.
			logDetail = "未认识的资源类型";
			break;
		}
		
		addOperationLog(operationType, logDetail);
	}

	/**
	 * 增加日志，启动和停止操作不记录用户信息
	 * 
	 * @param type
	 *            操作类型
	 * @param detail
	 *            日志详细信息
	 * @param details
	 *            详细信息，包含修改前和修改后的值
	 */
	public void addOperationLog(OperationType type, String detail,
			List<OperationLogDetail> details) {
		// Resolves the log module on each call rather than caching it in a field.
		IOperationLogModule operationLogModule = GaltaNorModule.getInstance()
				.getLogModule();
		if (type == OperationType.STARTUP || type == OperationType.STOP) {
			// Startup and stop write empty user, alias and session values, use the type message as
			// both operation and detail, ignore detail and details, and skip the isWirteLog check.
			operationLogModule.addOperationLog("", "", type.getMsg(), type
					.getMsg(), "");
			return;
		}

		// Needs a current user and session on the state module; the name, alias and session ID
		// each come from a separate lookup.
		String userName = GaltaNorModule.getInstance().getStateModule()
				.getCurrentUser().getName();
		String userAlias = GaltaNorModule.getInstance().getStateModule()
		.getCurrentUser().getAlias();
		String sessionId = GaltaNorModule.getInstance().getStateModule()
				.getSession().getId();
		// Gated by the enum constant name, e.g. "LOGIN" for OperationType.LOGIN, not by its
		// message text.
		if (operationLogModule.isWirteLog(type.name())) {
			operationLogModule.addOperationLog(userName, userAlias, type.getMsg(), detail,
					sessionId, details);
		}
	}

	/**
	 * 增加日志
	 * 
	 * @param type
	 *            操作类型
	 * @param detail
	 *            日志详细信息
	 */
	public void addOperationLog(OperationType type, String detail) {
		// Passes an empty list so entries logged without before/after values still go through the
		// same path.
		addOperationLog(type, detail, new ArrayList<OperationLogDetail>());
	}

	/**
	 * 删除审计日志
	 * @param start
	 * @param end
	 * @return
	 */
	public int delete(String start, String end) {
		// Gets the log module from the framework registry under the name "operationlog" rather
		// than through getLogModule, and returns the count that its delete reports for the start
		// to end range.
		IOperationLogModule operationLogModule = (IOperationLogModule) GaltaNorModule
				.getInstance().getFramework().getModule("operationlog");
		return operationLogModule.delete(start, end);
	}
}
