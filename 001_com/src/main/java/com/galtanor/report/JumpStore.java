package com.galtanor.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表跳转时从源报表传来的列数据：按关联字段的值保存每行的传值字段值
 */
public class JumpStore {
	/** 源报表关联字段id -> 目标报表关联字段id */
	private Map<String, String> relatedFieldIdMap = new LinkedHashMap<String, String>();
	/** 传值字段：[字段id, 别名] */
	private List<List<String>> transmitFieldList = new ArrayList<List<String>>();
	private Map<String, List<String>> rows = new HashMap<String, List<String>>();

	public Map<String, String> getRelatedFieldIdMap() {
		return relatedFieldIdMap;
	}

	public List<List<String>> getTransmitFieldList() {
		return transmitFieldList;
	}

	public List<String> getTransmitFieldIdList() {
		List<String> ret = new ArrayList<String>();
		for (List<String> field : transmitFieldList) {
			ret.add(field.get(0));
		}
		return ret;
	}

	public List<String> getTransmitFieldAliasList() {
		List<String> ret = new ArrayList<String>();
		for (List<String> field : transmitFieldList) {
			ret.add(field.get(1));
		}
		return ret;
	}

	/**
	 * 保存一行传值数据，关键字段为源报表的关联字段
	 */
	public void putRowData(List<String> keyIds, List<String> keyVals, List<String> values) {
		rows.put(buildKey(keyIds, keyVals, false), values);
	}

	/**
	 * 按目标报表关联字段的值取一行传值数据，没有时为null
	 */
	public List<String> getRowData(List<String> keyIds, List<String> keyVals) {
		return rows.get(buildKey(keyIds, keyVals, true));
	}

	/**
	 * 按目标报表关联字段的值取一个传值字段的值，没有时为null
	 */
	public String getDataByFieldId(List<String> keyIds, List<String> keyVals, String fieldId) {
		List<String> row = getRowData(keyIds, keyVals);
		int index = getTransmitFieldIdList().indexOf(fieldId);
		return row == null || index < 0 || index >= row.size() ? null : row.get(index);
	}

	private String buildKey(List<String> keyIds, List<String> keyVals, boolean destIds) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < keyIds.size(); i++) {
			String id = keyIds.get(i);
			if (destIds) {
				for (Map.Entry<String, String> e : relatedFieldIdMap.entrySet()) {
					if (e.getValue().equals(id)) {
						id = e.getKey();
						break;
					}
				}
			}
			values.put(id, keyVals.get(i));
		}
		StringBuilder key = new StringBuilder();
		for (String srcId : relatedFieldIdMap.keySet()) {
			key.append(values.get(srcId)).append('\u0001');
		}
		return key.toString();
	}
}
