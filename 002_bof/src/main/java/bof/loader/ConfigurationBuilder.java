/*
 * Builds one JavaScript configuration object by layering sub-configurations over each other. Each
 * piece is stripped of comments, cut down to its outer braces, parsed as JSON and merged over the
 * current state, so a later piece overrides earlier values for the same keys. Arrays under the key
 * "actions" are merged by ActionComparator, which matches actions by id and places them by their
 * "before" reference; other arrays are concatenated. getConfig serializes the accumulated object
 * back as a "var Configuration = ...;" statement.
 */
package bof.loader;

import bof.BOFException;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import bof.util.CommonErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.Iterator;

import org.inconspicuous.jsmin.JSMin;

public class ConfigurationBuilder {
	/**
	 * Accumulated result; every merge replaces it with a newly built object instead of modifying
	 * it in place.
	 */
	private JSONObject config = new JSONObject();
	private JSONMergeTool mergeTool = new JSONMergeTool();
	
	/**
	 * 回车换行符
	 */
	public static final String EOL = "\r\n"; 

	public ConfigurationBuilder() {
		// Registered by key name, so an "actions" array at any nesting depth is merged with this
		// comparator.
		mergeTool.registerComparator("actions", new ActionComparator());
	}
	
	/**
	 * 在当前配置中追加子配置, 此子配置可能为JSON格式的配置, 也可能为JS格式的配置;
	 * 如果对于相同的配置项, 后添加的配置会取代之前的配置.
	 * @param cfg 子配置内容
	 */
	public void addSubConfig(String cfg) {
		//去除注释
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// JSMin removes comments and surplus whitespace that JSON parsing would reject;
			// getBytes and baos.toString both use the platform default charset, so the text
			// round-trips.
			new JSMin(new ByteArrayInputStream(cfg.getBytes()), baos).jsmin();
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
		}

		//处理 var Configuration = ....; 格式的配置;
		//除此之外, 很多代码会以 var 变量 = function(){....};或var 变量 = {.....};的格式
		cfg = baos.toString();
		// Keeps the text from the first '{' to the last '}', so "var Configuration = {...};"
		// becomes the bare object literal; input without a '{' makes substring throw.
		cfg = cfg.substring(cfg.indexOf('{'), cfg.lastIndexOf('}')+1);
    	addSubConfigIntern(JSONObject.fromObject(cfg));
	}
	
	public void addSubConfigIntern(JSONObject jsonObject) {
    	// The new piece is the "from" side of the merge, so its plain values replace those already
    	// in config.
    	config = mergeTool.mergeObject(jsonObject, config);
	}

	public String getConfig() {
		// Compact serialization, e.g. {"a":1} gives var Configuration = {"a":1};
		String cfg = "var Configuration = " + config.toString() + ";";
		StringBuffer sb = new StringBuffer();
		format(this.config, sb, 0);
		return cfg;
	}
	
	/**
	 * 按id比较两个Action, 没有id时用className作为id;
	 * 根据before属性决定两个Action的先后位置.
	 */
	static class ActionComparator implements Comparator {
		/**
		 * Both arguments are modified: an action lacking "id" gets one copied from "className",
		 * and getString fails when both are missing.
		 */
		public int compare(Object o1, Object o2) {
			JSONObject fromObject = (JSONObject) o1;
			if(!fromObject.has("id")){
				//没有配置id时,用className作为id
				String className = fromObject.getString("className");
				fromObject.accumulate("id", className);
			}
			
			JSONObject toObject = (JSONObject) o2;
			if(!toObject.has("id")){
				//没有配置id时,用className作为id
				String className = toObject.getString("className");
				toObject.accumulate("id", className);
			}
			if(toObject.getString("id").equals(fromObject.getString("id"))) {
				return 0;
			}
			
			//判断位置
			if(fromObject.has("before") && toObject.getString("id").equals(fromObject.getString("before"))){ //fromObject要放在toObject之前
				return -1;
			}
			if(toObject.has("before") && fromObject.getString("id").equals(toObject.getString("before"))) {
				return 1;
			}
			// 2 means the two actions are unrelated, so mergeArray keeps scanning. Example: from
			// {id:c, before:b} against [a, b] gives 2 for a, then -1 for b, producing [a, c, b].
			return 2;
		}
	}	
	
	/**
	 * Appends a tab-indented, CRLF-separated rendering to sb; depth sets the indent of the closing
	 * bracket, and entries sit one tab deeper. Example: {"a":[1]} at depth 0 yields five lines: {,
	 * tab "a": [, two tabs 1, tab ], }. Strings are wrapped in double quotes and other values use
	 * their toString.
	 */
	public static void format(Object object, StringBuffer sb, int depth) {
		String indent = "";
		for(int i = 0; i < depth; i ++) {
			indent += "\t";
		}
		if(object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;
			sb.append("{"+EOL);
			Iterator<String> iter = jsonObject.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				sb.append(indent + "\t\"" + key + "\": ");
				format(jsonObject.get(key), sb, depth + 1);
				if(iter.hasNext()){
					sb.append(",");
				}
				sb.append(EOL);
			}
			sb.append(indent + "}");
		} else if(object instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) object;
			sb.append("[" + EOL);
			for(int i = 0; i < jsonArray.length(); i ++){
				Object item = jsonArray.get(i);
				sb.append(indent + "\t");
				format(item, sb, depth + 1);
				if(i != jsonArray.length() -1){
					sb.append(",");
				}
				sb.append(EOL);
			}
			sb.append(indent + "]");
		} else {
			if(object instanceof String){
				sb.append("\"" + object + "\"");
			} else {
				sb.append(object);
			}
		}
	}
	
	public void doPatch(String cfg) {
		String KEY_PATCHES = "patches";
		// Unlike addSubConfig, comments are not stripped here, so the text between the braces must
		// already be plain JSON.
		cfg = cfg.substring(cfg.indexOf('{'), cfg.lastIndexOf('}')+1);
		JSONObject cfgObject = JSONObject.fromObject(cfg);
		JSONArray patches = null;
		if(cfgObject.has(KEY_PATCHES)){
			
		}
		addSubConfigIntern(cfgObject);
		if (patches != null) {
			doPatchIntern(patches);
		}
	}

	private void doPatchIntern(JSONArray patches) {
		System.out.println("do patch ..");
	}

}
