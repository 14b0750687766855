/*
 * Holds one element's references: the ids it refers to, the ids it affects, the scanned text and
 * its full path. The fields are final, but both lists are stored as passed without copying, so a
 * caller that keeps them sees any later changes.
 */
package bof.metadata.assist;

import java.util.List;

/**
 * 一个元素的引用：它引用的资源 id、受它影响的资源 id、扫描过的文本和它的全路径。
 */
public class RefResource {

	private final List<String> refIds;

	private final List<String> affectedIds;

	private final String content;

	private final String path;

	public RefResource(List<String> refIds, List<String> affectedIds, String content, String path) {
		this.refIds = refIds;
		this.affectedIds = affectedIds;
		this.content = content;
		this.path = path;
	}

	public List<String> getRefIds() {
		return refIds;
	}

	public List<String> getAffectedIds() {
		return affectedIds;
	}

	public String getContent() {
		return content;
	}

	public String getPath() {
		return path;
	}
}
