/*
 * The constructor reads the whole input at once: each line that is neither header nor blank is
 * split, then addLine checks it and merges it into the tree. Within addLine, child finds or
 * creates nodes by name, so rows sharing a data source, schema or table share nodes. Rejected
 * lines keep their columns, in file order, under their one-based line number, and the reader is
 * closed even when reading throws.
 */
package com.galtanor.sync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bof.util.ValueType;

import com.galtanor.util.CatalogElementType;

/**
 * 数据字典：每行8列（数据源名称、Schema名称、Schema别名、表名称、表别名、字段名称、字段别名、字段数据类型），
 * 构成 数据源→Schema→表→字段 的树。列数不对、名称为空或数据类型不是 ValueType 的行被忽略并记下行号。
 * Schema名称为空时为 DEFAULT。
 */
public class DictTree {
	private static final int COLS = 8;
	private final List<DictNode> dataSources = new ArrayList<DictNode>();
	private final Map<Integer, String[]> ignoreLineMap = new LinkedHashMap<Integer, String[]>();

	public DictTree(Reader reader) throws IOException {
		this(reader, ',', 0);
	}

	public DictTree(Reader reader, char colDelimiter, int headerLines) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		try {
			String line;
			int lineNum = 0;
			while ((line = in.readLine()) != null) {
				lineNum++;
				// Header and blank lines still advance lineNum, so recorded numbers match the
				// file; blank lines are skipped without being recorded.
				if (lineNum <= headerLines || line.trim().length() == 0) {
					continue;
				}
				String[] cols = split(line, colDelimiter);
				if (!addLine(cols)) {
					ignoreLineMap.put(lineNum, cols);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * No quoting: every delimiter splits and empty columns are kept, so "a,,b," gives four trimmed
	 * columns: a, empty, b, empty.
	 */
	private static String[] split(String line, char delimiter) {
		List<String> cols = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= line.length(); i++) {
			if (i == line.length() || line.charAt(i) == delimiter) {
				cols.add(line.substring(start, i).trim());
				start = i + 1;
			}
		}
		return cols.toArray(new String[cols.size()]);
	}

	private boolean addLine(String[] cols) {
		if (cols.length != COLS || cols[0].length() == 0 || cols[3].length() == 0 || cols[5].length() == 0) {
			return false;
		}
		try {
			// Upper-casing lets "integer" match; an unknown name throws IllegalArgumentException
			// and rejects the row.
			ValueType.valueOf(cols[7].toUpperCase());
		} catch (IllegalArgumentException e) {
			return false;
		}
		DictNode ds = child(dataSources, cols[0], cols[0], CatalogElementType.DATASOURCE);
		String schemaName = cols[1].length() == 0 ? "DEFAULT" : cols[1];
		DictNode schema = child(ds.getChildrenList(), schemaName, cols[2], CatalogElementType.SCHEMA);
		DictNode table = child(schema.getChildrenList(), cols[3], cols[4], CatalogElementType.BASETABLE);
		// A repeated field name rejects the row, though any nodes created just above for it remain
		// in the tree.
		if (table.getChild(cols[5]) != null) {
			return false;
		}
		DictNode field = new DictNode(cols[5], cols[6].length() == 0 ? cols[5] : cols[6], CatalogElementType.FIELD);
		field.setData("field_data_type", cols[7].toUpperCase());
		table.getChildrenList().add(field);
		return true;
	}

	/**
	 * The first row to create a node fixes its alias; later rows with the same name cannot change
	 * it.
	 */
	private static DictNode child(List<DictNode> list, String name, String alias, CatalogElementType type) {
		for (DictNode node : list) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		DictNode node = new DictNode(name, alias.length() == 0 ? name : alias, type);
		list.add(node);
		return node;
	}

	/**
	 * 数据源节点。
	 */
	public List<DictNode> getDataSources() {
		return dataSources;
	}

	/**
	 * 被忽略的行：行号 → 该行各列。
	 */
	public Map<Integer, String[]> getIgnoreLineMap() {
		return ignoreLineMap;
	}
}
