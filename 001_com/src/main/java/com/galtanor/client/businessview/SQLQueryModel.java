/*
 * Bundles the node lists of a visual query's select, where and having parts. It keeps the list
 * objects it is given, and the getters return those same lists, so edits on either side show on
 * both.
 */
package com.galtanor.client.businessview;

import java.util.ArrayList;

import com.galtanor.client.expression.NodeData;

/**
 * 可视化查询的三段表达式（选择、条件、分组条件）分解出的节点序列。
 */
public class SQLQueryModel {
	private ArrayList<NodeData> select;
	private ArrayList<NodeData> where;
	private ArrayList<NodeData> having;

	public SQLQueryModel(ArrayList<NodeData> select, ArrayList<NodeData> where, ArrayList<NodeData> having) {
		this.select = select;
		this.where = where;
		this.having = having;
	}

	public ArrayList<NodeData> getSelect() {
		return select;
	}

	public ArrayList<NodeData> getWhere() {
		return where;
	}

	public ArrayList<NodeData> getHaving() {
		return having;
	}
}
