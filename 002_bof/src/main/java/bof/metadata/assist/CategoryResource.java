/*
 * Holds one resource whose references are queried: id, name, alias, description and type, all set
 * once in the constructor and afterwards only read through getters.
 */
package bof.metadata.assist;

/**
 * 被查询引用关系的资源。
 */
public class CategoryResource {

	private final String id;

	private final String name;

	private final String alias;

	private final String desc;

	private final String type;

	public CategoryResource(String id, String name, String alias, String desc, String type) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}
}
