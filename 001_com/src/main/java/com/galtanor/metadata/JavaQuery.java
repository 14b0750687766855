/*
 * Defines a view query whose rows come from a Java class named in a stored Java query definition.
 * The data source object is created lazily: the class is loaded through the DAO module, given
 * stored configs, initialized, and kept in a transient field until closeJavaQueryData releases it.
 * Select fields are matched against that source's output fields. Java parameters are bound to
 * query parameter IDs in paramMap, and the where text becomes the query's Expression through
 * buildExpression. XML load and save persist the define ID, the where text and the parameter map.
 */
package com.galtanor.metadata;

import bof.BOFException;
import bof.repository.DAOModule;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.repository.JavaQueryDefine;
import com.galtanor.repository.JavaQueryDefineField;
import com.galtanor.util.QueryType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Java查询: 数据来自Java查询定义所指的{@link IJavaQueryData}实现; Java参数ID -> 参数ID的绑定, 以及条件表达式
 */
public class JavaQuery extends AbstractQuery {
	private String javaQueryDefineId;
	/**
	 * Java parameter ID to query parameter ID, kept in insertion order; several Java parameters
	 * may bind to the same query parameter.
	 */
	private Map<String, String> paramMap = new LinkedHashMap<String, String>();
	private String wherePartExpressionText = "";
	/**
	 * Transient, so it is not serialized and is rebuilt on the next getJavaQueryData call.
	 */
	private transient IJavaQueryData javaQueryData;

	public JavaQuery(BusinessViewBO view, String id, String javaQueryDefineId) {
		super(view, id);
		this.javaQueryDefineId = javaQueryDefineId;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.JAVA;
	}

	public String getJavaQueryDefineId() {
		return javaQueryDefineId;
	}

	/**
	 * 按Java查询定义创建数据源对象, 载入定义中保存的配置并初始化
	 */
	public void initJavaQueryData() {
		// Closes any current source first so reinitializing does not leave the old one open.
		closeJavaQueryData();
		JavaQueryDefine define = GaltaNorDAOFactory.getJavaQueryDefineDAO().load(javaQueryDefineId);
		if (define == null) {
			throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR).setDetail(javaQueryDefineId);
		}
		try {
			Class<?> cls = DAOModule.getInstance().loadClass(define.getClassName());
			// newInstance requires the class to have an accessible no-argument constructor.
			IJavaQueryData data = (IJavaQueryData) cls.newInstance();
			if (!StringUtil.isNullOrEmpty(define.getConfigs())) {
				data.loadConfigs(define.getConfigs());
			}
			data.init();
			// Assigned only after init succeeds, so a failure leaves the field null and the next
			// getJavaQueryData call retries.
			javaQueryData = data;
		} catch (BOFException e) {
			throw e;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e).setDetail(define.getClassName());
		}
	}

	public IJavaQueryData getJavaQueryData() {
		if (javaQueryData == null) {
			initJavaQueryData();
		}
		return javaQueryData;
	}

	public void closeJavaQueryData() {
		if (javaQueryData != null) {
			javaQueryData.close();
			javaQueryData = null;
		}
	}

	public boolean isOrderSupport() {
		// Support depends on which capability interfaces the source implements; the call
		// initializes the source if needed.
		return getJavaQueryData() instanceof IJavaQueryData.IOrderSupport;
	}

	public boolean isAggregateSupport() {
		return getJavaQueryData() instanceof IJavaQueryData.IAggregateSupport;
	}

	/**
	 * 字段ID可为"<Java查询定义ID>.<输出字段名>"、输出字段ID, 或本定义下Java查询定义字段的目录ID
	 */
	public IField createSelectField(String fieldId) {
		// Example: with define "JQ1" and an output field named "amount", the ID "JQ1.amount"
		// matches, as do that output field's own ID or a catalog ID of a define field of JQ1 named
		// "amount". A define field of another definition leaves name null, so the third test
		// fails. The first match is added to the select fields; with no match nothing is added and
		// null is returned.
		JavaQueryDefineField defineField = GaltaNorDAOFactory.getJavaQueryDefineFieldDAO().load(fieldId);
		String name = defineField != null && defineField.getQueryDefine() != null
				&& javaQueryDefineId.equals(defineField.getQueryDefine().getId()) ? defineField.getName() : null;
		for (JavaQueryOutputField f : getJavaQueryData().getOutputFields()) {
			if (fieldId.equals(javaQueryDefineId + "." + f.getName()) || fieldId.equals(f.getId()) || f.getName().equals(name)) {
				JavaQueryFieldBO field = new JavaQueryFieldBO(javaQueryDefineId, f);
				addSelectField(field);
				return field;
			}
		}
		return null;
	}

	@Override
	protected AbstractFieldBO createSelectFieldFromXml(Element el) {
		String fieldId = el.getAttribute("id");
		for (JavaQueryOutputField f : getJavaQueryData().getOutputFields()) {
			// XML accepts only the "<define>.<name>" form.
			if (fieldId.equals(javaQueryDefineId + "." + f.getName())) {
				JavaQueryFieldBO field = new JavaQueryFieldBO(javaQueryDefineId, f);
				field.loadBasicInfoFromXml(el);
				return field;
			}
		}
		return null;
	}

	public void bindParamToJavaParam(String javaParamId, String paramId) {
		// A null or empty parameter ID unbinds the Java parameter instead of storing an empty
		// binding.
		if (StringUtil.isNullOrEmpty(paramId)) {
			paramMap.remove(javaParamId);
		} else {
			paramMap.put(javaParamId, paramId);
		}
		changed();
	}

	public Map<String, String> getParamMap() {
		return paramMap;
	}

	/**
	 * 绑定到该参数的Java参数ID
	 */
	public List<String> getJavaQueryDefineParamIdByParamId(String paramId) {
		List<String> rtn = new ArrayList<String>();
		for (Map.Entry<String, String> e : paramMap.entrySet()) {
			// Values are never null because only non-empty IDs are stored, so every bound Java
			// parameter is collected.
			if (e.getValue().equals(paramId)) {
				rtn.add(e.getKey());
			}
		}
		return rtn;
	}

	public String getWherePartExpressionText() {
		return wherePartExpressionText;
	}

	public void setWherePartExpressionText(String text) {
		this.wherePartExpressionText = text == null ? "" : text;
		changed();
	}

	public Expression getTheWhere() {
		return getExpression();
	}

	@Override
	public Set<String> getParameterIDList() {
		// Bound parameter IDs come first in binding order, then the condition's parameters, with
		// duplicates collapsed by the set.
		Set<String> ids = new LinkedHashSet<String>(paramMap.values());
		ids.addAll(getExpression().getParameterIDs());
		return ids;
	}

	/**
	 * Java查询的表达式是其条件
	 */
	@Override
	protected Expression buildExpression() {
		return new Expression(wherePartExpressionText, viewId);
	}

	@Override
	protected void loadXml(Element node) {
		javaQueryDefineId = node.getAttribute("define-id");
		wherePartExpressionText = childText(node, "where");
		loadParamMap(node, "java-param", paramMap);
	}

	@Override
	protected void saveXml(Element node) {
		node.setAttribute("define-id", javaQueryDefineId);
		addChildText(node, "where", wherePartExpressionText);
		addParamMap(node, "java-param", paramMap);
	}
}
