package bof.catalogtree;

/**
 * 目录元素的权限类型，后面的权限包含前面的：引用(REF) &lt; 读(READ) &lt; 写(WRITE)。
 */
public enum PurviewType {
	REF, READ, WRITE
}
