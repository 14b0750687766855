/*
 * Holds everything that shapes one report query and defines equality through a single descriptive
 * string, getCacheIdentity. That string is built lazily from every field and memoized. Each setter
 * clears the memo so that the next call rebuilds it. Changes made afterwards through returned
 * lists, or to the underlying XML nodes, do not clear it. equals and hashCode both read the same
 * string, so they stay consistent.
 */
package com.galtanor.report;

import bof.util.DBType;

import com.galtanor.expression.Expression;
import com.galtanor.expression.ParamValue;
import com.galtanor.metadata.OutputParameter;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 一次报表查询的状态：输出字段、排序、过滤、参数值、分页与分类汇总；
 * 两个状态的内容相同即相等，结果缓存据此复用
 */
public class BusinessViewState {
	private boolean rawSQL;
	private List<OrderBy> orderBys;
	private List<ReportField> outputFields;
	private int rowsPerPage;
	private SimpleFilter simpleFilter;
	private Map<String, ParamValue> paramValues;
	private List<OutputParameter> outputParameters;
	private DBType dbType;
	private String charset;
	private SubtotalSetting subtotal;
	private ReportField transmitRelatedField;
	private String transmitTempTableName;
	private int retrieveCountSettingValue = -1;
	private ReportField distinctField;
	/** 首次取用时记下; 结果存储改写输出字段列表或过滤条件补建空条件组不改变它, 各set方法使它重算 */
	private String cacheIdentity;

	public boolean isRawSQL() {
		return rawSQL;
	}

	public void setRawSQL(boolean rawSQL) {
		this.rawSQL = rawSQL;
		cacheIdentity = null;
	}

	public List<OrderBy> getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(List<OrderBy> orderBys) {
		this.orderBys = orderBys;
		cacheIdentity = null;
	}

	public List<ReportField> getOutputFields() {
		return outputFields;
	}

	public void setOutputFields(List<ReportField> outputFields) {
		this.outputFields = outputFields;
		cacheIdentity = null;
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
		cacheIdentity = null;
	}

	public SimpleFilter getSimpleFilter() {
		return simpleFilter;
	}

	public void setSimpleFilter(SimpleFilter simpleFilter) {
		this.simpleFilter = simpleFilter;
		cacheIdentity = null;
	}

	public Map<String, ParamValue> getParamValues() {
		return paramValues;
	}

	public void setParamValues(Map<String, ParamValue> paramValues) {
		this.paramValues = paramValues;
		cacheIdentity = null;
	}

	public List<OutputParameter> getOutputParameters() {
		return outputParameters;
	}

	public void setOutputParameters(List<OutputParameter> outputParameters) {
		this.outputParameters = outputParameters;
		cacheIdentity = null;
	}

	public DBType getDbType() {
		return dbType;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
		cacheIdentity = null;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
		cacheIdentity = null;
	}

	public SubtotalSetting getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(SubtotalSetting subtotal) {
		this.subtotal = subtotal;
		cacheIdentity = null;
	}

	public ReportField getTransmitRelatedField() {
		return transmitRelatedField;
	}

	public String getTransmitTempTableName() {
		return transmitTempTableName;
	}

	public void setTransmitRelatedField(ReportField transmitRelatedField) {
		this.transmitRelatedField = transmitRelatedField;
		cacheIdentity = null;
	}

	public void setTransmitTempTableName(String transmitTempTableName) {
		this.transmitTempTableName = transmitTempTableName;
		cacheIdentity = null;
	}

	public int getRetrieveCountSettingValue() {
		return retrieveCountSettingValue;
	}

	public void setRetrieveCountSettingValue(int retrieveCountSettingValue) {
		this.retrieveCountSettingValue = retrieveCountSettingValue;
		cacheIdentity = null;
	}

	public ReportField getDistinctField() {
		return distinctField;
	}

	public void setDistinctField(ReportField distinctField) {
		this.distinctField = distinctField;
		cacheIdentity = null;
	}

	/**
	 * 描述整个状态的字符串，内容相同的状态得到相同的字符串。第一次得到的字符串被保留：过滤条件和字段是报表的活动XML节点，
	 * 报表之后的修改不应改变已建成的缓存键
	 */
	public String getCacheIdentity() {
		if (cacheIdentity != null) {
			return cacheIdentity;
		}
		// Each part is written as key=value, and the parts are joined by ';'. Null scalars print
		// as "null" and null collections leave the part empty. Example: with only rowsPerPage 20
		// set, the result is
		// "raw=false;rows=20;db=null;charset=null;retrieve=-1;fields=;distinct=;orderbys=null;outputparams=;filter=;params=;subtotal=;transmit=null,".
		StringBuilder sb = new StringBuilder();
		sb.append("raw=").append(rawSQL).append(";rows=").append(rowsPerPage);
		sb.append(";db=").append(dbType).append(";charset=").append(charset);
		sb.append(";retrieve=").append(retrieveCountSettingValue);
		sb.append(";fields=");
		if (outputFields != null) {
			for (ReportField f : outputFields) {
				// Fields are serialized from their XML elements. Two ReportField objects over
				// equal XML therefore give equal text, even though ReportField.equals compares
				// element identity.
				appendNode(sb, f.elem);
			}
		}
		sb.append(";distinct=");
		if (distinctField != null) {
			appendNode(sb, distinctField.elem);
		}
		// Relies on List.toString, which calls OrderBy.toString on each entry and gives text such
		// as "[f1 ASC, f2 DESC]".
		sb.append(";orderbys=").append(orderBys);
		sb.append(";outputparams=");
		if (outputParameters != null) {
			for (OutputParameter p : outputParameters) {
				sb.append(p.getId()).append(p.getChildren()).append(',');
			}
		}
		sb.append(";filter=");
		// The filter's expression is requested for the current dbType, and only its text is used.
		Expression filter = simpleFilter == null ? null : simpleFilter.getExpression(dbType);
		if (filter != null) {
			sb.append(filter.getExpressionText());
		}
		sb.append(";params=");
		if (paramValues != null) {
			// Copied into a TreeMap so that parameters are written in key order, whatever the
			// source map's iteration order. A null ParamValue is written as "null".
			for (Map.Entry<String, ParamValue> e : new TreeMap<String, ParamValue>(paramValues).entrySet()) {
				sb.append(e.getKey()).append('=').append(e.getValue() == null ? null : e.getValue().getValue()).append(',');
			}
		}
		sb.append(";subtotal=");
		if (subtotal != null) {
			sb.append(subtotal.getCacheIdentity());
		}
		// The trailing comma separates the table name from the related field's XML.
		sb.append(";transmit=").append(transmitTempTableName).append(',');
		if (transmitRelatedField != null) {
			appendNode(sb, transmitRelatedField.elem);
		}
		cacheIdentity = sb.toString();
		return cacheIdentity;
	}

	private static void appendNode(StringBuilder sb, Node node) {
		// Text and other non-element nodes add only their node value.
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			sb.append(node.getNodeValue());
			return;
		}
		Element e = (Element) node;
		sb.append('<').append(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		// Attributes are sorted by name so that their DOM order does not matter. Example: an
		// element f with name="a" then id="1" becomes <f id="1" name="a">, followed by its
		// children and </f>.
		Map<String, String> sorted = new TreeMap<String, String>();
		for (int i = 0; i < attrs.getLength(); i++) {
			sorted.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Map.Entry<String, String> a : sorted.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"").append(a.getValue()).append('"');
		}
		sb.append('>');
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			appendNode(sb, children.item(i));
		}
		sb.append("</").append(e.getTagName()).append('>');
	}

	@Override
	public boolean equals(Object obj) {
		// The same-instance check avoids building either string.
		if (this == obj) {
			return true;
		}
		// Compares the memoized strings, so each side's identity is the one frozen at its first
		// computation.
		return obj instanceof BusinessViewState && getCacheIdentity().equals(((BusinessViewState) obj).getCacheIdentity());
	}

	@Override
	public int hashCode() {
		// Uses the same string as equals, so equal states hash alike. The memo also keeps the hash
		// stable while the state is a key in a hash-based cache, as long as no setter is called.
		return getCacheIdentity().hashCode();
	}
}
