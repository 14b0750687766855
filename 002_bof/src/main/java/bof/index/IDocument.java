/*
 * Search result identified only by its catalog element id.
 */
package bof.index;

/**
 * 元数据引用索引中的一个文档（一个目录元素）。
 */
public interface IDocument {

	String getId();
}
