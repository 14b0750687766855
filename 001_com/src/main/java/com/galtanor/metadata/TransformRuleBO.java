/*
 * Maps raw values to display text using rules loaded through the transform-rule DAO. getRule loads
 * a rule's JSON pair list once and caches the resulting map by rule id. Every transform method
 * formats its value as a string and passes it to transformString for the lookup.
 */
package com.galtanor.metadata;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.TransformRule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;

/**
 * 转换规则: 把原值按规则的"值,显示值"对照表转换为显示文本; 没有对照的值原样显示. 一个实例缓存用过的规则, 非线程安全.
 */
public class TransformRuleBO {
	/**
	 * Maps a rule id to its value map. A null map is cached for ids whose rule could not be
	 * loaded, so the DAO is asked only once per id.
	 */
	private Map<String, Map<String, String>> rules = new HashMap<String, Map<String, String>>();

	private Map<String, String> getRule(String ruleId) {
		// Null, empty and "none" all mean no rule, and they bypass the cache.
		if (ruleId == null || ruleId.length() == 0 || "none".equals(ruleId)) {
			return null;
		}
		if (!rules.containsKey(ruleId)) {
			Map<String, String> map = null;
			TransformRule rule = GaltaNorDAOFactory.getTransformRuleDAO().load(ruleId);
			if (rule != null) {
				map = new HashMap<String, String>();
				String value = rule.getRuleValue();
				// The rule value is a JSON array of two-element arrays: [["1","Yes"],["0","No"]]
				// becomes {1=Yes, 0=No}. A later pair with the same value overwrites an earlier
				// one.
				JSONArray pairs = value == null || value.trim().length() == 0 ? new JSONArray() : new JSONArray(value);
				for (int i = 0; i < pairs.length(); i++) {
					JSONArray pair = pairs.getJSONArray(i);
					map.put(pair.getString(0), pair.getString(1));
				}
			}
			rules.put(ruleId, map);
		}
		return rules.get(ruleId);
	}

	public boolean hasTransformRule(String ruleId) {
		return getRule(ruleId) != null;
	}

	public String transformString(String value, String ruleId) {
		Map<String, String> rule = getRule(ruleId);
		String rtn = rule == null || value == null ? null : rule.get(value);
		// With no rule, a null value or no match, the input comes back unchanged, null included.
		return rtn == null ? value : rtn;
	}

	public String transformInteger(int value, String ruleId) {
		return transformString(String.valueOf(value), ruleId);
	}

	public String transformDouble(double value, String ruleId) {
		// Whole numbers below 1e15 in magnitude are printed as longs so they match integer keys.
		// 3.0 gives "3" and 12345678.0 gives "12345678" instead of "1.2345678E7", while 2.5 stays
		// "2.5".
		String text = value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
		return transformString(text, ruleId);
	}

	public String transformDate(Date value, String ruleId) {
		// Dates are turned into text with fixed patterns, so rule keys must be written in the same
		// yyyy-MM-dd layout to match.
		return transformString(value == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(value), ruleId);
	}

	public String transformTime(Date value, String ruleId) {
		return transformString(value == null ? null : new SimpleDateFormat("HH:mm:ss").format(value), ruleId);
	}

	public String transformTimestamp(Date value, String ruleId) {
		return transformString(value == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value), ruleId);
	}
}
