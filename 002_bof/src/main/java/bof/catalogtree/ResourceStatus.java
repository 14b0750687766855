/*
 * Review states of a resource; ResourceTreeNode keeps one of them by name in its status field.
 */
package bof.catalogtree;

/**
 * 资源的审核状态，保存在目录树节点上。
 */
public enum ResourceStatus {
	NULL, BLANK, WAITING, PASSED, NOPASS
}
