/*
 * Parses an XML Excel export template with a required body element and optional tail and fixed
 * elements. It maps each report field to a sheet column, either through a field-header entry
 * matched by alias or by position in the field list, or by appending it after the highest template
 * column. Both lookups are cached per field. setReportFields must be called before headers are
 * matched by order. It also lists the formula and plain data cells of the fixed and tail areas.
 */
package com.galtanor.export;

import bof.BOFException;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.report.ReportField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Excel模板解析类
 * 
 */
public class ExcelTemplateDefine {
	public static final String ELEM_BODY = "body";
	public static final String ELEM_FIXED = "fixed";
	public static final String ELEM_TAIL = "tail";
	public static final String ELEM_FORMULA = "formula";
	public static final String ELEM_NORMAL_DATA = "normal-data";
	public static final String ELEM_EXCEL_FORMULA = "excel-formula";
	public static final String ELEM_FIELD_HEADER = "field-header";
	public static final String ATTR_ROW = "row";
	public static final String ATTR_COL = "col";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_DATA_START_ROW = "field-data-start-row";
	public static final String ATTR_TAIL_START_ROW = "tail-start-row";

	public static final String ATTR_IGNORE_OTHER_FIELDS = "ignore-other-fields";

	/**
	 * 2 stays the default when field-data-start-row is missing or not a number.
	 */
	private int firstDataRow = 2;
	private List<ReportField> fields;
	/**
	 * Starts at -1, so the first appended column is 0; getHeaderPosition raises it to the highest
	 * column the template has used so far.
	 */
	private short lastCol = -1;

	/**
	 * Both maps also cache misses: a null position or a -1 column is stored, so the XML is
	 * searched only once per field.
	 */
	private Map<ReportField, Position> positionMap = new HashMap<ReportField, Position>();
	private Map<ReportField, Short> columnMap = new HashMap<ReportField, Short>();
	private Document doc;
	private Element body;
	private Element tail;
	private Element fixed;

	private boolean ignore_other_field;

	public ExcelTemplateDefine(String defineXML) {
		ignore_other_field = false;
		doc = XmlUtility.parse(defineXML);
		this.init();
	}

	private void init() {
		NodeList nodes = doc.getElementsByTagName(ELEM_BODY);
		// Only the first body element is used, and getElementsByTagName finds it at any depth in
		// the document.
		this.body = (Element) nodes.item(0);
		if (body == null) {
			throw new BOFException(GaltaNorErrorCode.XML_ERROR).setDetail(
					"Excel导出模板中找不到'" + ELEM_BODY + "'结点");
		}
		nodes = doc.getElementsByTagName(ELEM_TAIL);
		this.tail = (Element) nodes.item(0);
		nodes = doc.getElementsByTagName(ELEM_FIXED);
		this.fixed = (Element) nodes.item(0);
		try {
			// A missing attribute reads as an empty string, so parseInt fails and the catch keeps
			// the default.
			this.firstDataRow = Integer.parseInt(this.body
					.getAttribute(ATTR_DATA_START_ROW));
		} catch (Exception e) {
		}
		try {
			// 是否忽略没在模板中定义的字段
			this.ignore_other_field = Boolean.parseBoolean(this.body
					.getAttribute(ATTR_IGNORE_OTHER_FIELDS));
		} catch (Exception e) {
			this.ignore_other_field = false;
		}
	}

	public void setReportFields(List<ReportField> fields) {
		this.fields = fields;
	}

	public int getFirstDataRow() {
		return this.firstDataRow;
	}

	public int getTailStartRow() {
		if (tail != null) {
			// A tail element must carry a numeric tail-start-row, or this throws
			// NumberFormatException; without a tail the result is 0.
			return Integer.parseInt(tail.getAttribute(ATTR_TAIL_START_ROW));
		} else {
			return 0;
		}
	}

	/**
	 * 获得field数据要写到的列
	 */
	public short getDataColumn(ReportField field) {
		// An appended column depends on the template columns resolved so far. If headers at
		// columns 0 and 3 were resolved first, the next field without a header gets column 4.
		if (columnMap.containsKey(field)) {
			return columnMap.get(field);
		}
		// 先看是否模板中有定义，有就使用模板的定义的
		Position pos = this.getHeaderPosition(field);
		short ret;
		if (pos != null) {
			ret = pos.getCol();
		} else {
			// 如果这个字段没有被定义
			// 1.如果忽略定义外的字段，而且此字段不在模板的定义中，
			// 那么此字段不再用户最后一个被定义的字段后面列出
			// 2.如果不忽略定义外的字段, 那么就往后加
			if (this.ignore_other_field) {
				// -1 means the field is not written to the sheet, and that result is cached.
				ret = -1;
			} else {
				ret = ++lastCol;
			}
		}
		columnMap.put(field, ret);
		return ret;
	}

	/**
	 * 依据field的别名或顺序获得header存放的位置
	 */
	public Position getHeaderPosition(ReportField field) {
		if (positionMap.containsKey(field)) {
			return positionMap.get(field);
		}
		Position ret = null;
		NodeList headers = body.getElementsByTagName(ELEM_FIELD_HEADER);
		// The order is the field's zero-based index in the list, or -1 if the field is not in it.
		int order = fields.indexOf(field);
		for (int i = 0; i < headers.getLength(); i++) {
			Element header = (Element) headers.item(i);
			// The first matching header wins. FIELD-NAME compares the field alias exactly,
			// FIELD-ORDER compares the index, and headers of any other type are skipped.
			if ("FIELD-NAME".equals(
					header.getAttribute(ATTR_TYPE))) {
				if (field.getAlias().equals(header.getAttribute(ATTR_VALUE))) {
					ret = new Position();
					ret.setRow(Integer.parseInt(header.getAttribute(ATTR_ROW)));
					ret
							.setCol(Short.parseShort(header
									.getAttribute(ATTR_COL)));
					break;
				}
			} else if ("FIELD-ORDER".equals(
					header.getAttribute(ATTR_TYPE))) {
				if (Integer.parseInt(header.getAttribute(ATTR_VALUE)) == order) {
					ret = new Position();
					ret.setRow(Integer.parseInt(header.getAttribute(ATTR_ROW)));
					ret
							.setCol(Short.parseShort(header
									.getAttribute(ATTR_COL)));
					break;
				}
			}
		}
		if (ret != null) {
			// lastCol keeps the highest column found, so a header at column 2 after one at column
			// 5 leaves it at 5.
			lastCol = ret.getCol() > lastCol ? ret.getCol() : lastCol;
		}
		positionMap.put(field, ret);
		return ret;
	}

	/**
	 * 获得模板中固定区的数据
	 */
	public List<AdditionalData> getFixedData() {
		List<AdditionalData> ret = new ArrayList<AdditionalData>();
		this.fillData(ret, this.fixed);
		return ret;
	}

	/**
	 * 获得模板中结尾处的数据
	 */
	public List<AdditionalData> getTailData() {
		List<AdditionalData> ret = new ArrayList<AdditionalData>();
		this.fillData(ret, this.tail);
		return ret;
	}

	/**
	 * A null area gives no entries. All formula cells are added first and all normal-data cells
	 * after them, not in document order, and nested elements are included.
	 */
	private void fillData(List<AdditionalData> ret, Element root) {
		if (root != null) {
			NodeList formulas = root.getElementsByTagName(ELEM_FORMULA);
			for (int i = 0; i < formulas.getLength(); i++) {
				Element formula = (Element) formulas.item(i);
				AdditionalData data = new AdditionalData();
				data.row = Integer.parseInt(formula.getAttribute(ATTR_ROW));

				data.col = Short.parseShort(formula.getAttribute(ATTR_COL));
				data.cellDataType = CellDataType.FQ_FORMULA;
				data.value = formula.getAttribute(ATTR_VALUE);
				ret.add(data);
			}
			NodeList datas = root.getElementsByTagName(ELEM_NORMAL_DATA);
			for (int i = 0; i < datas.getLength(); i++) {
				Element formula = (Element) datas.item(i);
				AdditionalData data = new AdditionalData();
				data.row = Integer.parseInt(formula.getAttribute(ATTR_ROW));
				data.col = Short.parseShort(formula.getAttribute(ATTR_COL));
				data.cellDataType = CellDataType.FQ_NORMAL;
				data.value = formula.getAttribute(ATTR_VALUE);
				ret.add(data);
			}
		}
	}
}
