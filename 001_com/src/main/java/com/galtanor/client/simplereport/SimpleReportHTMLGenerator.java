/*
 * Builds the HTML for a simple report: grid header rows, grid body rows, a read-only parameter
 * panel, header and tail text with template calls filled in, and chart placeholders.
 * generateGridHeader has to run first. Its setView call loads the session SimpleReportBO, the
 * client JSON config and the warnings, and every other generator method reads them. generate puts
 * these pieces together for one page or for all pages. Chart object markup is gathered in chartMap
 * and written as script calls at the end instead of inline. Body cells are wrapped, merged where
 * display values are equal, and coloured from warning formats before any row is written.
 */
package com.galtanor.client.simplereport;

import bof.config.ISystemConfig;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.util.CommonUtil;
import bof.util.ExportUtil;
import bof.util.StringUtil;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.client.businessview.WarningBean;
import com.galtanor.export.TemplateFunction;
import com.galtanor.extension.ISDKGridDataFilter;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.Chart;
import com.galtanor.report.ChartDefine;
import com.galtanor.report.ChartSeriesDefine;
import com.galtanor.report.GetFusionChartXml;
import com.galtanor.report.JumpStore;
import com.galtanor.report.OrderByType;
import com.galtanor.report.ReportField;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.report.SimpleReportBO;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.SysParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * 报表的内容,HTML形式
 */
public class SimpleReportHTMLGenerator {

	/**
	 * Used by doFilter and getChartXml to log failures that are then skipped.
	 */
	private static final Logger log = Logger.getLogger(SimpleReportHTMLGenerator.class);

	/**
	 * getChartXml decodes chart XML as UTF-16 and strips this declaration only when the text
	 * starts with exactly these characters.
	 */
	private static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>";

	/**
	 * Width in pixels for a column whose fieldProps entry is missing or has an empty width. It is
	 * used in the COLGROUP, the single-row header and the bottom cells of multi-row headers.
	 */
	private static  final String FIELD_DEFAULT_WIDTH = "80";

	/**
	 * doFilter builds this on its first call and keeps it for the life of this generator, so each
	 * filter class is created once per instance.
	 */
	private List<ISDKGridDataFilter> gridDataFilterChain;	// 报表数据过滤器

	/**
	 * view, simpleReportBO, clientConfig and allWarnings are assigned together in setView and stay
	 * null until generateGridHeader has run.
	 */
	private ClientReportView view;
	private SimpleReportBO simpleReportBO;
	/**
	 * generate recreates this on each call. generateCharts fills it with span id to object markup,
	 * and generate turns each entry into one setCtrlInnerHTML script call.
	 */
	private Map<String, String> chartMap; 	//chartId, chartInnerHTML
	private JSONObject clientConfig;
	/**
	 * getWarningById searches this list in order when row warnings are applied.
	 */
	List<WarningBean> allWarnings;

	/**
	 * Number of characters between inserted <wbr> tags in header labels and cell text, so long
	 * unbroken strings can wrap. 'QuarterlySales' becomes 'Quart<wbr>erlyS<wbr>ales<wbr>'.
	 */
	private static final int FF_WORD_BREAK_UNIT = 5;

	/**
	 * Reads the SimpleReportBO from the session under the view's client id and parses the client
	 * config string. An empty config string gives an empty JSON object, so later has() checks find
	 * nothing and defaults apply.
	 */
	private void setView(ClientReportView clientReportView){
		view = clientReportView;
		simpleReportBO = (SimpleReportBO) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(view.getClientId());
		if(view.getReportBean().getClientConfig().equals("")){
			clientConfig = new JSONObject();
		}else{
			clientConfig = JSONObject.fromString(view.getReportBean().getClientConfig());
		}
		allWarnings = view.getWarnings();
	}

	/**
	 * Writes the grid's TABLE start tag, the COLGROUP and the header rows, and ends with </TABLE>.
	 * Callers cut that closing tag off to append body rows. Because it calls setView, it must come
	 * before any other generator method.
	 */
	public String generateGridHeader(ClientReportView clientReportView) {
		// Locale of the current request. It is used only to translate the button titles in the
		// single-row header.
		Locale loc = CommonUtil.getInstance().getUserLocale(GaltaNorModule.getInstance().getStateModule().getRequest());
		setView(clientReportView);
		StringBuilder buff = new StringBuilder();
		String multiHeadersStr = view.getMultiHeaders();
		JSONArray multiHeaders = null;
		// Always 0; it is written as the _headerRowIndex attribute of the table.
		int headerRowIndex = 0;
		if (multiHeadersStr != null) {
			multiHeaders = JSONArray.fromString(multiHeadersStr);
		}
		JSONObject gridProp = null;
		JSONObject fieldProps = null;
		boolean tableWidthAuto = false;
		String gridBorderColor = null;
		String headerBackgroundColor = null;
		String headerFontColor = null;
		String headerFontSize = null;
		String headerFontStyle = null;
		boolean frozenCol = false;
		int frozenRow = 0;

		// Every grid property is optional, and a missing key keeps the default declared above.
		if (clientConfig.has("gridProp")) {
			gridProp = clientConfig.getJSONObject("gridProp");
			if (gridProp != null) {
				if (gridProp.has("fieldProps")) {
					fieldProps = gridProp.getJSONObject("fieldProps");
				}
				if (gridProp.has("tableWidthAuto")) {
					tableWidthAuto = gridProp.getBoolean("tableWidthAuto");
				}
				if (gridProp.has("gridBorderColor")) {
					gridBorderColor = gridProp.getString("gridBorderColor");
				}
				if (gridProp.has("headerBackgroundColor")) {
					headerBackgroundColor = gridProp.getString("headerBackgroundColor");
				}
				if (gridProp.has("headerFontColor")) {
					headerFontColor = gridProp.getString("headerFontColor");
				}
				if (gridProp.has("headerFontSize")) {
					headerFontSize = gridProp.getString("headerFontSize");
				}
				if (gridProp.has("headerFontStyle")) {
					headerFontStyle = gridProp.getString("headerFontStyle");
				}
				if (gridProp.has("frozenCol")) {
					frozenCol = gridProp.getBoolean("frozenCol");
				}
				if (gridProp.has("frozenRow")) {
					frozenRow = gridProp.getInt("frozenRow");
				}
			}
		}

		// Layout viewState entries can hide the whole grid (_query_grid) or the button strips
		// under each header (grid_showBtn). Both stay shown when there is no layout or no matching
		// entry.
		boolean _query_grid_checked = true;
		boolean grid_showBtn_checked = true;
		String layout = view.getReportBean().getLayout();

		if (null != layout && !layout.trim().equals("")) {
			JSONArray jaViewState = new JSONObject(layout).getJSONArray("viewState");

			for (int i = 0; i < jaViewState.length(); i++) {
				JSONObject joItem = jaViewState.getJSONObject(i);
				String id = joItem.getString("id");

				if ("_query_grid".equals(id)) {
					_query_grid_checked = joItem.getBoolean("checked");
				} else if ("grid_showBtn".equals(id)) {
					grid_showBtn_checked = joItem.getBoolean("checked");
				}

			}
		}

		String tagTable = "<TABLE id='_baseGrid' class='table-grid _query_grid' cellSpacing=0 cellpadding='1'>";
		tagTable = WriterUtils.setAttributeValue(tagTable, "_headerRowIndex", Integer.toString(headerRowIndex));
		String styleValue = "";
		if (tableWidthAuto) {
			styleValue = WriterUtils.setStyleValue(styleValue, "width", "100%");
		}
		if (!_query_grid_checked) {
			styleValue = WriterUtils.setStyleValue(styleValue, "display", "none");
		}

		// With frozen columns the table's top border is zeroed and each header cell draws its own
		// top border. With frozen rows the table's left border moves to the first cell in the same
		// way.
		if (frozenCol) {
			styleValue = WriterUtils.setStyleValue(styleValue, "border-top", "0px solid ");
		}
		if (frozenRow > 0) {
			styleValue = WriterUtils.setStyleValue(styleValue, "border-left", "0px solid ");
		}
		// The border colour also becomes the table background. The cell borders that use it are
		// set on each cell below.
		if (null != gridBorderColor) {
			styleValue = WriterUtils.setStyleValue(styleValue, "background-color", gridBorderColor);
			styleValue = WriterUtils.setStyleValue(styleValue, "border-left-color", gridBorderColor);
			styleValue = WriterUtils.setStyleValue(styleValue, "border-top-color", gridBorderColor);
		}
		if (!"".equals(styleValue)) {
			tagTable = WriterUtils.setAttributeValue(tagTable, "style", styleValue);
		}
		buff.append(tagTable);

		List<ReportField> fieldList = null;
		// A raw SQL view takes its columns from the query output. When that list is null or empty,
		// the report bean's fields are used instead.
		if (simpleReportBO.getBusinessView().isRawSqlView()) {
			fieldList = simpleReportBO.getRawSqlOutputFields();
		}
		if (fieldList == null || fieldList.size() == 0) {
			fieldList = view.getReportBean().getFields();
		}
		JumpStore jumpStore = simpleReportBO.getColJumpStore();

		// Fields passed on through a column jump get extra header columns. The list is copied
		// first, so appending does not change the list it came from. Each added field is backed by
		// a bare element of a throwaway DOM document. Its alias comes from the alias list at the
		// same index as its id.
		if(jumpStore!=null && jumpStore.getTransmitFieldIdList()!=null && jumpStore.getTransmitFieldIdList().size()>0) {

			fieldList = new ArrayList<ReportField>(fieldList);

			Document doc = XmlUtility.newDocument();

			for(int i=0;i<jumpStore.getTransmitFieldIdList().size();i++) {

				ReportField f = new ReportField(doc.createElement("t"));
				f.setId(jumpStore.getTransmitFieldIdList().get(i));
				f.setAlias(jumpStore.getTransmitFieldAliasList().get(i));
				fieldList.add(f);
			}
		}

		// 为没有表头对应的数据列补充表头
		JSONArray newMultiHeaders = new JSONArray();
		// multiHeaders is an array of columns, and each column is an array of cells from the top
		// row down. The bottom cell names its field through fieldid. Cells that share an id across
		// neighbouring columns or rows form one merged cell.
		JSONArray firstCol = new JSONArray();
		int rowCount = 0;
		int colCount = 0;
		if (multiHeaders != null) {
			firstCol = multiHeaders.getJSONArray(0);
			rowCount = firstCol.length();
			colCount = multiHeaders.length();
			// num ends one past the largest numeric suffix among the '_id_N' ids, so new cells get
			// unused ids. With ids _id_0 to _id_7 it ends at 8. An id that does not parse leaves
			// idNum at 0.
			int num = 0;
			for (int j = 0; j < colCount; j++) {
				JSONArray colArray = multiHeaders.getJSONArray(j);
				for (int i = 0; i < rowCount; i++) {
					int idNum = 0;
					JSONObject jobj = colArray.getJSONObject(i);
					try {
						String idStr = jobj.getString("id");
						idNum = Integer.parseInt(idStr.substring("_id_".length()));
					} catch (Exception e) {
						// ignore
					}
					if (idNum >= num) {
						num = idNum + 1;
					}
				}
			}

			// Rebuilds the columns in fieldList order. A column is kept when its bottom cell's
			// fieldid matches a field, and columns that match no field are dropped. A field with
			// no column gets a new one: its upper cells are blank and its bottom cell carries the
			// alias.
			for (ReportField field : fieldList) {
				boolean found = false;
				for (int j = 0; j < colCount; j++) {
					JSONArray colArray = multiHeaders.getJSONArray(j);
					JSONObject jobj = colArray.getJSONObject(rowCount - 1);
					String fieldId = jobj.getString("fieldid");
					if (field.getId().equals(fieldId)) {
						newMultiHeaders.put(colArray);
						found = true;
						break;
					}
				}
				if (!found) {
					JSONArray colArray = new JSONArray();
					for (int i = 0; i < rowCount - 1; i++) {
						JSONObject jObj = new JSONObject();
						jObj.put("id", "_id_" + num++);
						jObj.put("label", "");
						jObj.put("fieldid", "");
						jObj.put("fieldlabel", "");
						colArray.put(jObj);
					}
					JSONObject jObj = new JSONObject();
					jObj.put("id", "_id_" + num++);
					jObj.put("label", field.getAlias());
					jObj.put("fieldid", field.getId());
					jObj.put("fieldlabel", field.getAlias());
					colArray.put(jObj);
					newMultiHeaders.put(colArray);
				}
			}
			multiHeaders = newMultiHeaders;
		}

		// Multi-row headers are used only when every field of the report bean appears as a fieldid
		// somewhere in the grid. One missing field falls back to a single header row; the labelled
		// block lets the check stop at the first miss.
		boolean useMultiHeaders = false;
		outerLoop: {
			if (multiHeaders != null && multiHeaders.length() > 0) {
				useMultiHeaders = true;
				JSONArray multiHeadersFirstCol = multiHeaders.getJSONArray(0);
				int firstColRowCount = multiHeadersFirstCol.length();
				int multiHeaderscolCount = multiHeaders.length();
				Set<String> multiHeadersFieldSet = new HashSet<String>();
				for (int rowIndex = 0; rowIndex < firstColRowCount; rowIndex++) {
					for (int colIndex = 0; colIndex < multiHeaderscolCount; colIndex++) {
						JSONObject cell = multiHeaders.getJSONArray(colIndex).getJSONObject(rowIndex);
						if (cell.has("fieldid") && !(cell.get("fieldid") instanceof JSONNull)) {
							multiHeadersFieldSet.add(cell.getString("fieldid"));
						}
					}
				}
				for (ReportField field : view.getReportBean().getFields()) {
					if (!multiHeadersFieldSet.contains(field.getId())) {
						useMultiHeaders = false;
						break outerLoop;
					}
				}
			}
		}

		// Each visible field gets one COL. A field whose fieldProps say visible false gets no COL,
		// while its header cell below is still written with display:none.
		buff.append("<COLGROUP>");
		for (ReportField field : fieldList) {
			JSONObject prop = null;
			String width = "";
			boolean visible = true;
			if (fieldProps != null && fieldProps.has(field.getId())) {
				prop = fieldProps.getJSONObject(field.getId());
				width = prop.get("width").toString();
				if (prop.has("visible")) {
					visible = prop.getBoolean("visible");
				}
			}
			if (StringUtil.isNullOrEmpty(width)) {
				width = FIELD_DEFAULT_WIDTH;
			}
			if (visible) {
				buff.append("<COL style='width: " + width + "px' fid='" + field.getId() + "'/>");
			}
		}
		buff.append("</COLGROUP>");

		// Single header row: one TD per field. Each TD carries the field id, which makes it
		// draggable, plus a strip of per-column buttons.
		if (multiHeaders == null || multiHeaders.length() < 1 || !useMultiHeaders) {
			buff.append("<TR isHeader=true class=table-grid-top>");
			int index = 0;
			for (ReportField field : fieldList) {
				index++;
				JSONObject prop = null;
				String width = "";
				if (fieldProps != null && fieldProps.has(field.getId())) {
					prop = fieldProps.getJSONObject(field.getId());
					width = prop.get("width").toString();
				}
				if (StringUtil.isNullOrEmpty(width)) {
					width = FIELD_DEFAULT_WIDTH;
				}

				String tagTd = "<TD nowrap class='table-grid-top-cell ";
				if (frozenCol) {
					tagTd += " scrollCellColHead";
				}
				// index is 1-based here, so the first frozenRow columns get scrollCellRowHead.
				// With frozenRow 2, columns 1 and 2 get it.
				if (frozenRow > 0 && index <= frozenRow) {
					tagTd += " scrollCellRowHead";
				}
				if (frozenCol && frozenRow > 0 && index <= frozenRow) {
					tagTd += " scrollCR";
				}

				tagTd += "' isHeader=true _drag_=true>";
				tagTd = WriterUtils.setAttributeValue(tagTd, "id", field.getId());
				String tdStyleValue = "";
				boolean displayNone = false;
				if (prop != null && prop.has("visible") && !prop.getBoolean("visible")) {
					displayNone = true;
				}
				if (displayNone) {
					tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "display", "none");
				} else {
					tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "display", "");
				}

				if (null != gridBorderColor) {
					tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-bottom-color", gridBorderColor);
					tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-right-color", gridBorderColor);
				}
				if (frozenCol) {
					// #87b3e0 is the border colour used when no grid border colour is configured.
					String borderColor = (null != gridBorderColor ? gridBorderColor : "#87b3e0");
					tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-top", "1px solid " + borderColor);
				}
				if (frozenRow > 0 && index == 1) {
					String borderColor = (null != gridBorderColor ? gridBorderColor : "#87b3e0");
					tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-left", "1px solid " + borderColor);
				}
				tdStyleValue = applyHeaderSettings(tdStyleValue, headerBackgroundColor, headerFontColor,
						headerFontSize, headerFontStyle);
				tagTd = WriterUtils.setAttributeValue(tagTd, "style", tdStyleValue);
				buff.append(tagTd);
				buff.append("<SPAN class='table-grid-top-span' style='width:");
				buff.append(width).append("px");

				// A field whose aggregate method is not NULL gets a bold label, and the method
				// description becomes its tooltip.
				boolean hasFormula = !AggregateMethod.NULL.equals(field.getAggregateMethod());
				if (hasFormula) {
					buff.append("; FONT-WEIGHT:bold' isAggregate=true title='");
					buff.append(field.getAggregateMethod().getDesc());
				}
				buff.append("' name = 'header'");
				buff.append("'>");

				buff.append("<FONT style='background-color:" + headerBackgroundColor + "' class='" + (tableWidthAuto ? "table-grid-top-noResizeDivClass" : "table-grid-top-resizeDivClass") + "' size='+0'></FONT>");

				// A field with at least one auto condition shows the filter icon as a background
				// image to the left of its label.
				boolean hasFilter = simpleReportBO.getAutoConditon(field.getId()).size() > 0;
				buff.append("<SPAN class='table-grid-top-span-sp' style='white-space:normal;word-break:break-all;");
				if (hasFilter) {
					buff.append("PADDING-LEFT: 20px; LEFT: 4px; BACKGROUND-IMAGE: url(img/querygrid/opFilter2.gif); BACKGROUND-REPEAT: no-repeat");
				}
				buff.append("' name = 'headerCell'");
				buff.append(" alias = '").append(StringUtil.replaceHTML(field.getAlias()));

				buff.append("'>");
				// Each five-character chunk of the alias is HTML-escaped on its own before its
				// <wbr> is appended.
				String s = field.getAlias();
				StringBuilder sb = new StringBuilder();
				for (int k = 0; k < s.length(); k += FF_WORD_BREAK_UNIT) {
					int end = k + FF_WORD_BREAK_UNIT;
			        sb.append(StringUtil.replaceHTML(s.substring(k, end < s.length() ? end : s.length()))).append("<wbr>");
				}
				buff.append(sb.toString());
				buff.append("</SPAN></SPAN>");
				String tagHeaderBtnDiv = "<DIV id = 'headerBtnDiv_" + field.getId() + "'>";

				if (grid_showBtn_checked) {
					tagHeaderBtnDiv = WriterUtils.setAttributeValue(tagHeaderBtnDiv, "style", "");
				} else {
					tagHeaderBtnDiv = WriterUtils.setAttributeValue(tagHeaderBtnDiv, "style", "display:none;");
				}
				buff.append(tagHeaderBtnDiv);

				// Java views ask their main JavaQuery whether sorting and aggregates are
				// supported. Other views leave both false, but the !isJava part of the conditions
				// below shows their buttons anyway.
				boolean isJava = (view.getReportBean().getBusinessViewType() == CatalogElementType.JAVA_BUSINESS_VIEW);//是java视图
				boolean orderSupport = isJava ? ((JavaQuery)simpleReportBO.getBusinessView().getMainQuery()).isOrderSupport() : false;//排序支持
				boolean aggregateSupport = isJava ? ((JavaQuery)simpleReportBO.getBusinessView().getMainQuery()).isAggregateSupport() : false;//聚合函数支持

				// Procedure and raw SQL views get no sort button. For an active order, the class
				// string closes the class attribute early and adds sort='ASC' or sort='DESC'. The
				// quote appended after it then closes the sort attribute.
				if (view.getReportBean().getBusinessViewType()!=CatalogElementType.PROC_BUSINESS_VIEW &&
					view.getReportBean().getBusinessViewType()!=CatalogElementType.RAWSQL_BUSINESS_VIEW &&
					(!isJava || orderSupport)) {
					OrderByType orderby = simpleReportBO.getOrderBy(field.getId());
					String sortButtonClass;
					if (OrderByType.ASC.equals(orderby)) {
						sortButtonClass = "table-grid-button-sort-asc' sort='ASC";
					} else if (OrderByType.DESC.equals(orderby)) {
						sortButtonClass = "table-grid-button-sort-desc' sort='DESC";
					} else {
						sortButtonClass = "table-grid-button-sort";
					}
					buff.append("<input type=button title='");
					buff.append(StringUtil.replaceLanguage("${Order}", loc));
					buff.append("' buttonname='sort' class='table-grid-button ");
					buff.append(sortButtonClass);
					buff.append("'>");
				}
				buff.append("<input type=button title='");
				buff.append(StringUtil.replaceLanguage("${Property}", loc));
				buff.append("' buttonname='prop' class='table-grid-button table-grid-button-prop'>");
				// The formula button follows the same view rules, using aggregate support instead
				// of order support. The filter button is added only for non-Java views, and the
				// delete button for every view except raw SQL.
				if (view.getReportBean().getBusinessViewType()!=CatalogElementType.PROC_BUSINESS_VIEW &&
					view.getReportBean().getBusinessViewType()!=CatalogElementType.RAWSQL_BUSINESS_VIEW &&
					(!isJava || aggregateSupport)) {

					buff.append("<input type=button title='" + StringUtil.replaceLanguage("${Formula}", loc) + "' buttonname='formula' class='table-grid-button table-grid-button-formula'>");
					if(!isJava) {
						buff.append("<input type=button title='");
						buff.append(StringUtil.replaceLanguage("${Filtering}", loc));
						buff.append("' buttonname='filter' class='table-grid-button table-grid-button-filter'>");
					}
				}
				if (view.getReportBean().getBusinessViewType() != CatalogElementType.RAWSQL_BUSINESS_VIEW) {
					buff.append("<input type=button title='");
					buff.append(StringUtil.replaceLanguage("${Delete}", loc));
					buff.append("' buttonname='del' class='table-grid-button table-grid-button-del'>");
				}
				buff.append("</DIV></TD>");

			}
			buff.append("</TR>");
		} else { // multiHeaders
			// Multi-row header: each header row becomes one TR. Columns are walked left to right,
			// and neighbouring or stacked cells that share an id are merged.
			firstCol = multiHeaders.getJSONArray(0);
			rowCount = firstCol.length();
			colCount = multiHeaders.length();

			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				buff.append("<TR isHeader=true class=table-grid-top>");
				int index = 0;
				for (int colIndex = 0; colIndex < colCount; colIndex++) {
					index++;
					JSONObject cell = multiHeaders.getJSONArray(colIndex).getJSONObject(rowIndex);
					String cellId = cell.getString("id");
					// True when the cell below in the same column has the same id. Its bottom
					// border is then dropped so the two cells read as one block.
					boolean nextRowIsSameId = (rowIndex + 1 < rowCount && cellId.equals(multiHeaders.getJSONArray(colIndex).getJSONObject(rowIndex + 1).get("id")));
					int tmpColIndex = colIndex;
					// Moves colIndex past the following columns whose cell in this row has the
					// same id, so the outer loop skips them; tmpColIndex keeps the start. Ids
					// _id_3, _id_3, _id_5 in one row give one TD covering the first two columns,
					// then one for the third.
					for (int z = colIndex + 1; z < multiHeaders.length(); z++) {
						JSONObject nextCell = multiHeaders.getJSONArray(z).getJSONObject(rowIndex);
						if (!nextCell.get("id").equals(cellId)) {
							break;
						}
						colIndex++;
					}
					int colSpan = 0;
					JSONObject prop = null;
					// colSpan counts only the columns whose bottom field is visible or has no
					// fieldProps entry. prop ends as the properties of the last visible column.
					// When no column is visible it stays the first column's properties, and the
					// whole merged cell is hidden.
					for (int c = tmpColIndex; c <= colIndex; c++) {
						JSONObject tCell = multiHeaders.getJSONArray(c).getJSONObject(rowCount - 1);
						JSONObject tProp = null;
						if (tCell.has("fieldid") && !(tCell.get("fieldid") instanceof JSONNull)) {
							String key = tCell.getString("fieldid");
							if (fieldProps != null && fieldProps.has(key)) {
								tProp = fieldProps.getJSONObject(key);
							}
						}
						if (c == tmpColIndex) {
							prop = tProp;
						}
						if (tProp == null || !tProp.has("visible") || tProp.getBoolean("visible")) {
							colSpan++;
							prop = tProp;
						}
					}
					buff.append("<TD class='table-grid-top-cell");
					if (frozenCol) {
						buff.append(" scrollCellColHead");
					}
					// colIndex is 0-based here and already points at the last column of a
					// horizontal span.
					if (frozenRow > 0 && colIndex < frozenRow) {
						buff.append(" scrollCellRowHead");
					}
					if (frozenCol && frozenRow > 0 && colIndex < frozenRow) {
						buff.append(" scrollCR");
					}
					buff.append("'");
					buff.append("style='");
					String tdStyleValue = "";
					if (prop != null && prop.has("visible") && !prop.getBoolean("visible")) {
						tdStyleValue += "display:none;";
					}
					// The top row always draws a 1px top border. A cell that continues downward
					// drops its bottom border.
					if (rowIndex == 0) {
						if (nextRowIsSameId) {
							tdStyleValue += "border-top-color: #CBC7B8; border-top-style: solid; border-top-width: 1px;border-bottom-width:0px;";
						} else {
							tdStyleValue += "border-top-color: #CBC7B8; border-top-style: solid; border-top-width: 1px;";
						}
					} else if (nextRowIsSameId) {
						tdStyleValue += "border-bottom-width:0px;";
					}

					if (null != gridBorderColor) {
						tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-bottom-color", gridBorderColor);
						tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-right-color", gridBorderColor);
					}

					if (rowIndex == 0 && frozenCol) {
						String borderColor = (null != gridBorderColor ? gridBorderColor : "#87b3e0");
						tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-top", "1px solid " + borderColor);
						tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-top-color", gridBorderColor);
					}

					if (frozenRow > 0 && index == 1) {
						String borderColor = (null != gridBorderColor ? gridBorderColor : "#87b3e0");
						tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-left", "1px solid " + borderColor);
					}
					tdStyleValue = applyHeaderSettings(tdStyleValue, headerBackgroundColor, headerFontColor,
							headerFontSize, headerFontStyle);
					buff.append(tdStyleValue);
					buff.append("'");
					// A merged cell writes colSpan and no field id; a span whose columns are all
					// hidden writes colSpan 0. Only a single-column cell with a fieldid becomes a
					// draggable header with that id.
					if (colSpan != 1) {
						buff.append("colSpan='").append(colSpan).append('\'');
					} else if (cell.has("fieldid") && !(cell.get("fieldid") instanceof JSONNull)) {
						buff.append("id='").append(cell.getString("fieldid")).append("' isHeader=true _drag_=true");
					}

					// valign align
					int startRow = rowIndex;
					// startRow and endRow bound the vertical run of cells with this id, taken from
					// the span's last column. The label goes only in row (startRow+endRow+1)/2: a
					// run over rows 0 to 1 puts it in row 1, and a run over rows 0 to 2 also puts
					// it in row 1. That middle cell is centred unless it is in the bottom row.
					int endRow = rowIndex;
					for (int i = rowIndex - 1; i >= 0; i--) {
						if (!multiHeaders.getJSONArray(colIndex).getJSONObject(i).get("id").equals(cellId)) {
							break;
						}
						startRow--;
					}
					for (int i = rowIndex + 1; i < rowCount; i++) {
						if (!multiHeaders.getJSONArray(colIndex).getJSONObject(i).get("id").equals(cellId)) {
							break;
						}
						endRow++;
					}
					if (rowIndex != rowCount - 1 && (startRow + endRow + 1) / 2 == rowIndex) {
						buff.append(" align='center'");
					}
					buff.append(">");
					String fieldId = null;
					String fieldWidth = "";
					// Bottom row: the cell for a field, with its width, aggregate styling and
					// resize handle, as in the single-row header.
					if (rowIndex == rowCount - 1) {
						buff.append("<SPAN class='table-grid-top-span' ");
						buff.append("' name = 'header'");
						if (cell.has("fieldid") && !(cell.get("fieldid") instanceof JSONNull)) {
							fieldId = cell.getString("fieldid");

							if (fieldProps != null && fieldProps.has(fieldId)) {
								fieldWidth = fieldProps.getJSONObject(fieldId).get("width").toString();
							}
							if (StringUtil.isNullOrEmpty(fieldWidth)) {
								fieldWidth = FIELD_DEFAULT_WIDTH;
							}
							buff.append("style='WIDTH: ").append(fieldWidth).append("px");

							// Looks up the bottom field through the report so its aggregate method
							// can be checked.
							ReportField field = simpleReportBO.getReportFieldById(fieldId);
							boolean hasFormula = !AggregateMethod.NULL.equals(field.getAggregateMethod());
							if (hasFormula) {
								buff.append("; FONT-WEIGHT:bold' isAggregate=true title='");
								buff.append(field.getAggregateMethod().getDesc());
							}
							buff.append("'");
						}
						buff.append('>');

						buff.append("<FONT style='background-color:" + headerBackgroundColor + "' class='" + (tableWidthAuto ? "table-grid-top-noResizeDivClass" : "table-grid-top-resizeDivClass") + "' size='+0'></FONT>");
						buff.append("<SPAN class='table-grid-top-span-sp' ");

						if ((startRow + endRow + 1) / 2 == rowIndex) {
							buff.append(" name = 'headerCell'");
							buff.append(" style='white-space:normal;word-break:break-all;");
							// A run over an even number of rows (odd endRow-startRow) has no true
							// middle row. The label in the lower middle row is raised 12px so it
							// sits across the boundary. A run over rows 0 to 1 shows it raised in
							// row 1.
							if ((endRow - startRow) % 2 == 1) {
								buff.append("position: relative; top : -12px;");
							}
							boolean hasFilter = fieldId != null && simpleReportBO.getAutoConditon(fieldId).size() > 0;
							if (hasFilter) {
								buff.append("PADDING-LEFT: 20px; LEFT: 4px; BACKGROUND-IMAGE: url(img/querygrid/opFilter2.gif); BACKGROUND-REPEAT: no-repeat");
							}
							buff.append("'>");
							buff.append(StringUtil.isNullOrEmpty(cell.get("label").toString()) ? "&nbsp;"
									: StringUtil.replaceHTML(cell.get("label").toString()));
						} else {
							buff.append(">&nbsp;");
						}

						buff.append("</SPAN></SPAN>");
					} else {
						buff.append("<SPAN");
						if ((startRow + endRow + 1) / 2 == rowIndex) {
							if ((endRow - startRow) % 2 == 1) {
								buff.append(" style='position: relative; top : -12px;'");
							}
							buff.append(" name = 'headerCell'");
							buff.append(">");
							buff.append(StringUtil.isNullOrEmpty(cell.get("label").toString()) ? "&nbsp;"
									: StringUtil.replaceHTML(cell.get("label").toString()));
						} else {
							buff.append(">&nbsp");
						}
						buff.append("</SPAN>");
					}
					// button
					if (rowIndex == rowCount - 1) {
						// Only bottom cells get a button strip. Its width follows the field width,
						// which is empty when the cell has no fieldid, and it is hidden when
						// grid_showBtn is off. These titles are fixed text, not passed through
						// replaceLanguage, and the filter button is not limited by Java view
						// support.
						String tagHeaderBtnDiv = "<DIV id = 'headerBtnDiv_" + (fieldId != null ? fieldId : "")
								+ "'>";
						if (grid_showBtn_checked) {
							tagHeaderBtnDiv = WriterUtils.setAttributeValue(tagHeaderBtnDiv, "style",
									"width:" + fieldWidth + "px;");
						} else {
							tagHeaderBtnDiv = WriterUtils.setAttributeValue(tagHeaderBtnDiv, "style",
									"display:none;width:" + fieldWidth + "px;");
						}
						buff.append(tagHeaderBtnDiv);
						if (view.getReportBean().getBusinessViewType() != CatalogElementType.PROC_BUSINESS_VIEW
								&& view.getReportBean().getBusinessViewType() != CatalogElementType.RAWSQL_BUSINESS_VIEW) {
							String sortButtonClass = "table-grid-button-sort";
							if (fieldId != null) {
								OrderByType orderby = simpleReportBO.getOrderBy(fieldId);

								if (OrderByType.ASC.equals(orderby)) {
									sortButtonClass = "table-grid-button-sort-asc' sort='ASC";
								} else if (OrderByType.DESC.equals(orderby)) {
									sortButtonClass = "table-grid-button-sort-desc' sort='DESC";
								}
							}
							buff.append("<input type=button title='排序' class='table-grid-button ");
							buff.append(sortButtonClass);
							buff.append("'>");
						}
						buff.append("<input type=button title='属性' class='table-grid-button table-grid-button-prop'>");
						if (view.getReportBean().getBusinessViewType() != CatalogElementType.PROC_BUSINESS_VIEW
								&& view.getReportBean().getBusinessViewType() != CatalogElementType.RAWSQL_BUSINESS_VIEW) {
							buff.append("<input type=button title='公式' class='table-grid-button table-grid-button-formula'>");
							buff.append("<input type=button title='过滤' class='table-grid-button table-grid-button-filter'>");
						}
						if (view.getReportBean().getBusinessViewType() != CatalogElementType.RAWSQL_BUSINESS_VIEW) {
							buff.append("<input type=button title='删除' class='table-grid-button table-grid-button-del'>");
						}
						buff.append("</DIV>");
					}
					buff.append("</TD>");
				} // for
				buff.append("</TR>");
			}
		} // if multiHeaders
		buff.append("</TABLE>");
		return buff.toString();
	}

	/**
	 * 表头颜色设置, 包括背景颜色, 字体color, 字体size, style
	 * @param tdStyleValue
	 * @param headerBackgroundColor
	 * @param headerFontColor
	 * @param headerFontSize
	 * @param headerFontStyle
	 * @return
	 */
	private String applyHeaderSettings(String tdStyleValue, String headerBackgroundColor, String headerFontColor, String headerFontSize,
			String headerFontStyle) {
		// Writes each configured colour and size into the style. The font style values 'bold',
		// 'italic' and 'bi' (bold and italic) set weight and style. Any other value, including
		// null, passes an empty value for both.
		if (null != headerBackgroundColor) {
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "background-color", headerBackgroundColor);
		}
		if (null != headerFontColor) {
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "color", headerFontColor);
		}
		if (null != headerFontSize) {
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-size", headerFontSize);
		}
		if (null == headerFontStyle) {
			headerFontStyle = "";
		}
		if ("bold".equals(headerFontStyle)) {
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "bold");
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "");
		} else if ("italic".equals(headerFontStyle)) {
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "");
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "italic");
		} else if ("bi".equals(headerFontStyle)) {
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "bold");
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "italic");
		} else {
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "");
			tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "");
		}
		return tdStyleValue;
	}

	/**
	 * 报表表格的表头和内容,HTML形式
	 */
	public String generateGridHeaderAndBody(ClientReportView clientReportView, int pageNum, GridData gdata) {
		// Cuts the last eight characters, the length of the closing table tag, off the header so
		// body rows land in the same table, then closes it again. A non-null gdata is rendered in
		// place of fetching that page.
		StringBuffer buff = new StringBuffer();
		String gridHeader = generateGridHeader(clientReportView);
		gridHeader = gridHeader.substring(0, gridHeader.length()-"</table>".length());

		buff.append(gridHeader);
		buff.append(generateGridBody(pageNum,gdata));
		buff.append("</table>");
		return buff.toString();
	}

	/**
	 * 报表的内容,HTML形式
	 */
	public String generate(ClientReportView clientReportView, int pageNum) {

		// generateGridHeader runs first so that setView has loaded simpleReportBO and clientConfig
		// before the page count, report header, parameters and tail are read.
		String gridHeader = generateGridHeader(clientReportView);
		gridHeader = gridHeader.substring(0, gridHeader.length()-"</table>".length());
		int totalPages = simpleReportBO.getTotalPages();
		String reportHeader = generateReportHeader();
		String parameters = generateParameters();
		String reportTail = generateReportTail();
		StringBuilder buff = new StringBuilder();

		// contentOnly leaves out the html, head and body wrapper and its stylesheet and script
		// links.
		if (!contentOnly) {
			buff.append(generateHTMLHeader());
		}
		boolean tableWidthAuto = false;
		if (clientConfig.has("gridProp")) {
			JSONObject gridProp = clientConfig.getJSONObject("gridProp");
			if (gridProp != null && gridProp.has("tableWidthAuto")) {
				tableWidthAuto = gridProp.getBoolean("tableWidthAuto");
			}
		}
		buff.append("<table").append(tableWidthAuto ? " style=\"width:100%;\"" : "").append("><tbody><tr><td>");
		chartMap = new HashMap<String, String>();

		boolean showHeader = true;
		boolean showTail = true;

		// Layout viewState can turn off the report header row and the tail row. An empty layout
		// counts as having no entries.
		String layoutJson = simpleReportBO.getLayout();
		JSONObject layoutObj = layoutJson.equals("") ? JSONObject.fromString("{viewState:[]}") : new JSONObject(layoutJson);
		JSONArray viewStateArray = (JSONArray) layoutObj.get("viewState");
		for (int i = 0; i < viewStateArray.length(); i++) {
			JSONObject e = viewStateArray.getJSONObject(i);
			if ("_trHeader".equals(e.getString("id"))) {
				if (!e.getBoolean("checked")) {
					showHeader = false;
				}
			}
			if ("_trTail".equals(e.getString("id"))) {
				if (!e.getBoolean("checked")) {
					showTail = false;
				}
			}
		}

		// pageNum -1 renders every page as its own block, with PageNext divs between blocks. With
		// no pages (totalPages below 1), one block is still written with an empty grid. Only the
		// first block gets charts.
		if(pageNum==-1){

			for(int pageIndex=0; pageIndex<totalPages || (totalPages<1&&pageIndex==0); pageIndex++){

				if (pageIndex > 0) {
					buff.append("<div class='PageNext'></div>");
				}
				buff.append("<div class='_contentDiv searchResult' style='overflow:auto'>");
				buff.append("<table width='100%' border='0'><tbody>");
				if (showHeader) {
					buff.append("<tr class='_trHeader'><td colSpan='2'><div class='_reportHeader'>");
					buff.append(reportHeader);
					buff.append("</div></td></tr>");
				}
				buff.append("<tr class='_trParam'><td colSpan='2'><div class='_param'>");
				buff.append(parameters);
				buff.append("</div></td></tr>");

				buff.append("<tr class='_trGrid'><td colSpan='2'><div class='_grid'>");
				buff.append(gridHeader);
				// Body rows are fetched only when at least one page exists. In both cases the
				// table opened by gridHeader is closed next.
				if(totalPages>0){
					buff.append(generateGridBody(pageIndex, null));
				}

				buff.append("</table>");

				buff.append("</div></td></tr>");

				buff.append("<tr class='_trGraph'><td colSpan='2'><div class='_graph'>");
				if (totalPages > 0 && pageIndex == 0) {
					buff.append(generateCharts(0));
				}
				buff.append("</div></td></tr>");

				if (showTail) {
					buff.append("<tr class='_trTail'><td colSpan='2'><div class='_reportTail'>");
					buff.append(reportTail);
					buff.append("</div></td></tr>");
				}

				buff.append("</tbody></table>");
				buff.append("</div>");

			}
		}else{
			// A single requested page gets one block, always preceded by a PageNext div. Its
			// charts appear only when it is page 0.
			int pageIndex = pageNum;

			buff.append("<div class='PageNext'></div>");

			buff.append("<div class='_contentDiv searchResult' style='overflow:auto'>");
			buff.append("<table width='100%' border='0'><tbody>");
			if (showHeader) {
				buff.append("<tr class='_trHeader'><td colSpan='2'><div class='_reportHeader'>");
				buff.append(reportHeader);
				buff.append("</div></td></tr>");
			}
			buff.append("<tr class='_trParam'><td colSpan='2'><div class='_param'>");
			buff.append(parameters);
			buff.append("</div></td></tr>");
			buff.append("<tr class='_trGrid'><td colSpan='2'><div class='_grid'>");
			buff.append(gridHeader);
			if(totalPages>0){
				buff.append(generateGridBody(pageIndex, null));
			}

			buff.append("</table>");

			buff.append("</div></td></tr>");

			buff.append("<tr class='_trGraph'><td colSpan='2'><div class='_graph'>");
			if (totalPages > 0 && pageIndex == 0) {
				buff.append(generateCharts(0));
			}
			buff.append("</div></td></tr>");

			if (showTail) {
				buff.append("<tr class='_trTail'><td colSpan='2'><div class='_reportTail'>");
				buff.append(reportTail);
				buff.append("</div></td></tr>");
			}

			buff.append("</tbody></table>");

			buff.append("</div>");
		}

		buff.append("</td></tr></tbody></table>");

		// Chart markup is not placed inline. Each span written by generateCharts receives its
		// object markup through a script call, with the stored text placed between single quotes.
		buff.append("<script type='text/javascript'>");
		for (String key : chartMap.keySet()) {
			buff.append("setCtrlInnerHTML(document.getElementById('").append(key).append("'), '")
			.append(chartMap.get(key)).append("');");
		}
		buff.append("</script>");
		if (!contentOnly) {
			buff.append(generateHTMLTail());
		}
		String html = buff.toString();
		return html;
	}
	/**
	 * Renders all pages by passing -1.
	 */
	public String generate(ClientReportView clientReportView) {
		return generate(clientReportView, -1);
	}

	/**
	 * Returns the table rows for one page. A non-null gdata is used as given; otherwise the page
	 * is read from simpleReportBO. An empty page gives an empty string.
	 */
	private String generateGridBody(int pageNum, GridData gdata) {
		StringBuilder buff = new StringBuilder();

		if(gdata==null){
			gdata = simpleReportBO.getGridData(pageNum);
		}

		List<List<CellData>> gridData = gdata.getData();
		Map<Integer, String> warnings = gdata.getWarnings();
		int rowCount = gridData.size();
		if (rowCount == 0) {
			return buff.toString();
		}
		int colCount = gdata.getColumnsCount();

		// mergeMaxCol limits merging to the leftmost columns and is clamped to the column count.
		// Vertical merging (mergeZ) needs at least one such column, and horizontal merging
		// (mergeH) needs at least two.
		int mergeMaxCol = 0;
		boolean mergeZ = false;
		boolean mergeH = false;
		String gridBorderColor = null;
		String bgColor = null;
		String spColor = null;
		JSONObject fieldProps = null;
		String rowHeight = null;
		String fontSize = null;
		String gridDataFontColor = null;
		int frozenRow = 0;
		if (clientConfig.has("gridProp")) {
			JSONObject gridProp = clientConfig.getJSONObject("gridProp");
			if (gridProp != null) {
				if (gridProp.has("mergeMaxCol")) {
					mergeMaxCol = gridProp.getInt("mergeMaxCol");
				}
				if (mergeMaxCol > colCount) {
					mergeMaxCol = colCount;
				}
				if (mergeMaxCol > 0 && gridProp.has("mergeZ")) {
					mergeZ = gridProp.getBoolean("mergeZ");
				}
				if (mergeMaxCol > 1 && gridProp.has("mergeH")) {
					mergeH = gridProp.getBoolean("mergeH");
				}
				if (gridProp.has("gridBorderColor")) {
					gridBorderColor = gridProp.getString("gridBorderColor");
				}
				if (gridProp.has("bgColor")) {
					bgColor = gridProp.getString("bgColor");
				}				
				if (gridProp.has("spColor")) {
					spColor = gridProp.getString("spColor");
				}
				if (gridProp.has("fieldProps")) {
					fieldProps = gridProp.getJSONObject("fieldProps");
				}
				if (gridProp.has("rowHeight")) {
					rowHeight = gridProp.getString("rowHeight");
				}
				if (gridProp.has("fontSize")) {
					fontSize = gridProp.getString("fontSize");
				}
				if (gridProp.has("frozenRow")) {
					frozenRow = gridProp.getInt("frozenRow");
				}
				if (gridProp.has("gridDataFontColor")) {
					gridDataFontColor = gridProp.getString("gridDataFontColor");
				}				
			}
		}
		//warning
		CellWrapper cells[][] = new CellWrapper[rowCount][colCount];
		// Every cell is wrapped. When either merge is on, cells in the merge columns get a fixed
		// header background colour.
		for (int i = 0; i < rowCount; i++) {
			List<CellData> rowData = gridData.get(i);
			for (int j = 0; j < colCount; j++) {
				cells[i][j] = new CellWrapper(rowData.get(j));
				if ((mergeZ || mergeH) && j < mergeMaxCol) {
					cells[i][j].setHeaderBackColor("#ceddf0");
				}
			}
		}
		// Warning colours are applied before merging. Merging compares only display values, so
		// warnings do not affect it.
		updateWarningColors(cells, warnings);
		// Vertical merge, column by column. A cell equal to the one above is hidden, and the first
		// row of its run gains one row span. From the second column on, a run breaks when any cell
		// to its left in rows firstShowRowIndex+1 to i is still shown, so a group never crosses a
		// group boundary of the previous column. Values A, A, B in column 0 grow row 0's row span
		// by one, hide row 1, and start a new run at row 2.
		if (mergeZ) {
			for (int j = 0; j < mergeMaxCol; j++) {
				int firstShowRowIndex = 0;
				for (int i = 1; i < rowCount; i++) {
					if (cells[i][j].getCellData().getDisplayValue() != null && cells[i - 1][j].getCellData().getDisplayValue() != null
							&& cells[i][j].getCellData().getDisplayValue().equals(cells[i - 1][j].getCellData().getDisplayValue())) {
						boolean hide = true;
						for (int k = firstShowRowIndex + 1; k <= i && j > 0; k++) {
							if (cells[k][j - 1].isShow()) {
								hide = false;
								break;
							}
						}
						if (hide) {
							cells[firstShowRowIndex][j].incRowSpan();
							cells[i][j].setShow(false);
						} else {
							firstShowRowIndex = i;
						}
					} else {
						firstShowRowIndex = i;
					}
				}
			}
		}
		// Horizontal merge, row by row. A shown cell equal to the first shown cell of its run,
		// with the same row span, is hidden, and that first cell gains one column span. Values X,
		// X, Y grow column 0's span, hide column 1, and start a new run at column 2.
		if (mergeH) {
			for (int i = 0; i < rowCount; i++) {
				int firstShowColIndex = 0;
				for (int j = 1; j < mergeMaxCol; j++) {
					CellWrapper cwa = cells[i][j];
					if (cwa.isShow()) {
						CellWrapper cwb = cells[i][firstShowColIndex];
						if (cwb.isShow() && cwa.getRowSpan() == cwb.getRowSpan() && cwa.getCellData().getDisplayValue() != null
								&& cwb.getCellData().getDisplayValue() != null
								&& cwa.getCellData().getDisplayValue().equals(cwb.getCellData().getDisplayValue())) {
							cwb.incColSpan();
							cwa.setShow(false);
						} else {
							firstShowColIndex = j;
						}
					}
				}
			}
		}

		// Caches each column's field id for the rows after the first.
		Map<Integer, String> index2FieldIdMap = new HashMap<Integer, String>();

		for (int i = 0; i < rowCount; i++) {
			String tempColor = null;
			String rowClassName; 
			// Even rows use bgColor and odd rows use spColor. When the colour equals that stripe's
			// default (#fcfaf6 or #e6ebff, case-insensitive), nothing is written inline, so the
			// CSS class applies. A missing colour also writes nothing.
			if (i % 2 == 0) {
				rowClassName = "table-grid-row-green table-grid-row";
				if (!"#fcfaf6".equalsIgnoreCase(bgColor)) {
					tempColor = bgColor;
				}
			} else {
				rowClassName = "talbe-grid-row-blue table-grid-row";
				if (!"#e6ebff".equalsIgnoreCase(spColor)) {
					tempColor = spColor;
				}
			}
			buff.append("<tr class='").append(rowClassName).append("'");
			if (null != rowHeight || tempColor != null) {
				buff.append(" style='");
				if (null != rowHeight) {
					buff.append(" height: ").append(rowHeight).append("px;");
				}
				if (tempColor != null) {
					buff.append("background-color:").append(tempColor).append(";");
				}
				buff.append("' ");
			}
			buff.append(">");
			for (int j = 0; j < colCount; j++) {
				CellWrapper cell = cells[i][j];
				String fieldId;
				if (index2FieldIdMap.containsKey(j)) {
					fieldId = index2FieldIdMap.get(j);
				} else {
					fieldId = getFieldIdByColumnIndex(j);
					index2FieldIdMap.put(j, fieldId);
				}
				JSONObject prop = null;
				String align = null;
				boolean visible = true;
				if (fieldProps != null && fieldProps.has(fieldId)) {
					prop = fieldProps.getJSONObject(fieldId);
					if (prop.has("align")) {
						align = prop.getString("align");
					}
					if (prop.has("visible")) {
						visible = prop.getBoolean("visible");
					}
				}
				buff.append("<td");
				// Columns with a 0-based index below frozenRow get the frozen class.
				if (frozenRow > 0 && j < frozenRow) {
					buff.append(" class='scrollCellRowHead' ");
				}
				// Without an align property, INTEGER and DOUBLE cells are right-aligned and all
				// other cells left-aligned.
				if (align == null) {
					ValueType vt = cell.getCellData().getType();
					if (ValueType.INTEGER.equals(vt) || ValueType.DOUBLE.equals(vt)) {
						align = "right";
					} else {
						align = "left";
					}
				}
				buff.append(" align='").append(align).append("'");
				if (cell.getRowSpan() > 1) {
					buff.append(" rowSpan='");
					buff.append(cell.getRowSpan());
					buff.append("'");
				}
				if (cell.getColSpan() > 1) {
					buff.append(" colSpan='");
					buff.append(cell.getColSpan());
					buff.append("'");
				}
				buff.append(" style='");
				// A warning font size replaces the grid font size for this cell. Both are bare
				// numbers, and px is appended to them.
				String cellFontSize = fontSize;
				if (!StringUtil.isNullOrEmpty(cell.getWarningFontSize())) {
					cellFontSize = cell.getWarningFontSize();
				}

				if (null != cellFontSize) {
					buff.append("font-size:").append(cellFontSize + "px;");
				}
				// Cells hidden by merging, and cells of invisible fields, stay in the row with
				// display:none, so column positions keep matching the header.
				if (!cell.isShow() || !visible) {
					buff.append("display:none");
				}
				buff.append(";");
				if (StringUtil.equals(cell.getWarningFontStyle(), "bold")
						|| StringUtil.equals(cell.getWarningFontStyle(), "bi")) {
					buff.append("FONT-WEIGHT:bold;");
				}
				if (StringUtil.equals(cell.getWarningFontStyle(), "italic")
						|| StringUtil.equals(cell.getWarningFontStyle(), "bi")) {
					buff.append("FONT-Style:italic;");
				}

				buff.append(" border-bottom-color:").append(gridBorderColor).append(";");
				buff.append(" border-right-color:").append(gridBorderColor).append(";");
				if (j == 0 && frozenRow > 0) {
					String borderColor = (null != gridBorderColor ? gridBorderColor : "#87b3e0");
					buff.append(" border-left:").append("1px solid " + borderColor).append(";");
				}
				// Cells in merge columns always get a background, with the warning colour taking
				// precedence over the header colour. Other cells get a background only from a
				// warning. In both cases the font colour is the warning colour, else the grid data
				// colour.
				if (cell.getHeaderBackColor() != null) {
					if (cell.getWarningFontColor() != null) {
						buff.append("color:").append(cell.getWarningFontColor()).append(";");
					} 
					else if (null != gridDataFontColor) {
						buff.append("color:").append(gridDataFontColor).append(";");
					}
					buff.append("background-color:");
					if (cell.getWarningBackColor() != null) {
						buff.append(cell.getWarningBackColor());
					} else {
						buff.append(cell.getHeaderBackColor());
					}
					buff.append(";");
				} else {
					if (cell.getWarningFontColor() != null) {
						buff.append("color:").append(cell.getWarningFontColor()).append(";");
					} 
					else if (null != gridDataFontColor) {
						buff.append("color:").append(gridDataFontColor).append(";");
					}
					if (cell.getWarningBackColor() != null) {
						buff.append("background-color:").append(cell.getWarningBackColor()).append(";");
					}
				}
				buff.append("'");
				// The raw value goes HTML-escaped into the realValue attribute while the display
				// value is shown, split with <wbr> as header labels are. An empty display value
				// renders as &nbsp;.
				Object realValue = cell.getCellData().getValue();
				buff.append(" realValue='" + (realValue == null ? realValue : StringUtil.replaceHTML(realValue.toString())) + "'");
				buff.append(">");
				if (!StringUtil.isNullOrEmpty(cell.getCellData().getDisplayValue())) {

					String s = cell.getCellData().getDisplayValue();
					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < s.length(); k += FF_WORD_BREAK_UNIT) {
						int end = k + FF_WORD_BREAK_UNIT;
			            sb.append(StringUtil.replaceHTML(s.substring(k, end < s.length() ? end : s.length()))).append("<wbr>");
					}
					buff.append(sb.toString());
				} else {
					buff.append("&nbsp;");
				}

				buff.append("</td>");

			}
			buff.append("</tr>");
		}
		
		return buff.toString();
	}

	/**
	 * Lays out parameters as read-only boxes, following the business view's parameter layout: a
	 * JSON array of rows, each holding cells with an id. Cells with id EMPTY or a hidden id are
	 * skipped, and a row left with no cells is not written. The caption falls back from alias to
	 * name, and the value from display value to raw value.
	 */
	private String generateParameters() {
		StringBuilder buff = new StringBuilder();
		String paramLayout = simpleReportBO.getBusinessView().getParamLayout(); //参数布局
		JSONArray rows = JSONArray.fromString(paramLayout);
		buff.append("<table class='layoutTable' cellSpacing='0' cellPadding='0' border='0'><tbody>");

		int rowTotal = rows.length();
		for (int i = 0; i < rowTotal; i++) {
			boolean isBlankRow = true;
			JSONArray cols = rows.getJSONArray(i);
			StringBuffer sb = new StringBuffer();
			int colTotal = cols.length();

			for (int j = 0; j < colTotal; j++) {
				JSONObject cell = cols.getJSONObject(j);
				String paramId = cell.getString("id");
				if (!"EMPTY".equals(paramId) && !hiddenParamIdSet.contains(paramId)) {
					ReportParameterBO param = simpleReportBO.getParamById(paramId);
					String caption = param.getAlias();
					if (StringUtil.isNullOrEmpty(caption)) {
						caption = param.getName();
					}
					String value = param.getDisplayValue();
					if (StringUtil.isNullOrEmpty(value)) {
						value = param.getValue();
					}

					if (isBlankRow) {
						isBlankRow = false;
					}

					sb.append("<td class=' _mt_cell'><table class='cellTable' style='width:100%'><tbody><tr>");
					sb.append("<td class='cellAlias' style='width:50%'><span class='aliasSpan'>");
					sb.append(caption == null ? caption : StringUtil.replaceHTML(caption));
					sb.append("</span></td>");
					sb.append("<td class='cellControl'><div class='combobox-panel' style='width:150px;height:16px'>");
					sb.append("<input class='combobox-edit' style='width:133px;height:16px' readOnly=true value='");
					sb.append(value == null ? value : StringUtil.replaceHTML(value));
					sb.append("'/></div></td>");
					sb.append("</tr></tbody></table></td>");

				}

			}

			if (!isBlankRow) {
				buff.append("<tr>").append(sb).append("</tr>");
			}
		}

		buff.append("</tbody></table>");

		return buff.toString();
	}

	/**
	 * Writes one sized placeholder span per chart, with id chartId_pageNum, and a <br> after every
	 * second span. Each chart's object markup goes into chartMap rather than into the returned
	 * text.
	 */
	private String generateCharts(int pageNum) {
		StringBuilder buff = new StringBuilder();
		String order = Integer.toString(pageNum);
		int count = 0;
		for(Chart chart : simpleReportBO.getCharts()){
			String chardId = chart.getId() + "_" + order;

			buff.append("<span id='").append(chardId).append("' style='width:");
			buff.append(chart.getDefine().getWidth());
			buff.append("px;height:");
			buff.append(chart.getDefine().getHeight());
			buff.append("px'>");
			buff.append("</span>");
			count ++;
			if((count % 2) == 0){
				buff.append("<br>");
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<object class=\"_fusionChartClass\" codeBase=\"flash/swflash.cab#version=8,0,0,0\"");
			sb.append(" id=\"" + chart.getId() + "\"");
			sb.append(" height=\"100%\" width=\"100%\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\">");
			sb.append("<param value=\"http://localhost:8080/bioffice/vision/chartflashs/");
			sb.append(getChartFile(chart));
			sb.append("\" name=\"movie\"/>");
			// The FlashVars value is wrapped in backslash-escaped single quotes because generate
			// places the whole markup inside a single-quoted JavaScript string. It carries the
			// loading texts, the chart size and the chart XML.
			sb.append("<param value=\\'&PBarLoadingText=加载图形中…&XMLLoadingText=获取数据中…");
			sb.append("&ParsingDataText=读取数据中…&ChartNoDataText=没有数据…");
			sb.append("&RenderingChartText=正在绘图中…&LoadDataErrorText=读取数据错误…");
			sb.append("&InvalidXMLText=数据格式错误&chartWidth=");
			sb.append(chart.getDefine().getWidth());
			sb.append("&chartHeight=");
			sb.append(chart.getDefine().getHeight());
			sb.append("&registerWithJS=1");
			sb.append("&dataXML=");
			sb.append(getChartXml(chart,pageNum));
			sb.append("\\' name=\"FlashVars\"/>");
			sb.append("<param value=\"Transparent\" name=\"WMode\"/>");
			sb.append("</object>");

			String text = sb.toString();
			chartMap.put(chardId, text);

		}
		return buff.toString();
	}

	/**
	 * 生成报表表头内容
	 */
	public String generateReportHeader(){
		// Header text comes from the client config's header key, with template calls replaced.
		// Without that key the result is an empty string. It relies on setView having run.
		StringBuilder buff = new StringBuilder();
		if(clientConfig.has("header")){
			String header = (String) clientConfig.get("header");
			if (header != null) {
				buff.append(replaceAllFunc(header));
			}
		}
		return buff.toString();
	}

	/**
	 * 生成报表表尾内容
	 */
	public String generateReportTail(){
		// Same as the header, using the tail key.
		StringBuilder buff = new StringBuilder();
		if(clientConfig.has("tail")){
			String tail = (String) clientConfig.get("tail");
			if(tail!=null){
				buff.append(replaceAllFunc(tail));
			}
		}
		return buff.toString();
	}

	/**
	 * 生成HTML头部
	 * @return
	 */
	private String generateHTMLHeader() {
		// The title is the report alias, HTML-escaped. The FusionChart script is included for the
		// chart placeholders.
		StringBuilder buff = new StringBuilder();
		buff.append("<html>");
		buff.append("<head>");
		buff.append("<meta http-equiv=Content-Type content='text/html; charset=UTF-8'>");
		buff.append("<title>").append(StringUtil.replaceHTML(view.getReportBean().getAlias())).append("</title>");
		buff.append("<link href='css/base.css' type=text/css rel=stylesheet>");
		buff.append("<link href='css/querygrid.css' type=text/css rel=stylesheet>");
		buff.append("<link href='css/dropdowncontrol.css' type=text/css rel=stylesheet>");
		buff.append("<link href='css/dragTable.css' type=text/css rel=stylesheet>");
		buff.append("<link href='css/popupmenu.css' type=text/css rel=stylesheet>");
		buff.append("<style>body,td{font-size:12px;}</style>");
		buff.append("<script src='js/bof/baseajax/common/FusionChart.js' type=text/javascript></script>");
		buff.append("</head>");
		buff.append("<body>");
		return buff.toString();
	}

	/**
	 * 生成HTML尾部
	 * @return
	 */
	private String generateHTMLTail() {
		StringBuilder buff = new StringBuilder();
		buff.append("</body>");
		buff.append("</html>");
		return buff.toString();
	}

	/**
	 * 报表数据显示前预先做一些处理
	 */
	private void doFilter(GridData gdata, String dataSourceId, String bizViewId, String reportId, String reportName) {
		// The first call builds the chain from the configured class names, creating each through
		// its public no-argument constructor. A class that fails to load or construct is logged
		// and skipped. Every filter whose accept returns true for this data source, view and
		// report then changes gdata in place, in configured order.
		if (null == gridDataFilterChain) {
			gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
			List<String> classNames = GaltaNorModule.getInstance().getConfiguration().getGridDataFilterChain();
			if (classNames != null) {
				Iterator<String> iter = classNames.iterator();
				while (iter.hasNext()) {
					try {
						Class cls = Class.forName(iter.next());
						Constructor constructor = cls.getConstructor();
						ISDKGridDataFilter filter = (ISDKGridDataFilter)constructor.newInstance();
						gridDataFilterChain.add(filter);
					} catch (Exception e) {
						log.error("创建报表数据过滤器出错", e);
					}

				}
			}
		}
		Iterator<ISDKGridDataFilter> iter = gridDataFilterChain.iterator();
		while (iter.hasNext()) {
			ISDKGridDataFilter filter = iter.next();
			if (filter.accept(dataSourceId, bizViewId, reportId, reportName)) {
				filter.doFilter(gdata);
			}
		}
	}

	/**
	 *
	 * @param chart 图形
	 * @return 图形对应的SWF文件名
	 */
	private String getChartFile(Chart chart){
		// Picks the Flash file from the series types in a fixed order of precedence: any
		// StackColumn, then any pie (Pie2D if any series is Pie2D, else Pie3D), then any DY
		// series, then all series Line, then any Gauge, else the column-line combination. Series
		// Line and Pie3D give Pie3D.swf. A chart with no series counts as all-line and gives
		// MSLine.swf.
		boolean stack = false;
		boolean pie = false;
		boolean pie2D = false;
		boolean allLine = true;
		boolean dy = false;
		boolean gauge = false;
		ChartDefine define = chart.getDefine();
		for (ChartSeriesDefine seriesDefine : define.getYAxis()) {
			String type = seriesDefine.getType();
			if ("Pie2D".equals(type) || "Pie3D".equals(type)) {
				pie = true;
				if ("Pie2D".equals(type)) {
					pie2D = true;
				}
			}
			if ("Gauge".equals(type)) {
				gauge = true;
			}
			if ("StackColumn".equals(type)) {
				stack = true;
			}
			if(!"Line".equals(type)){
				allLine = false;
			}
			if ("DYLeft".equals(type) || "DYRight".equals(type)) {
				dy = true;
			}
		}

		if (stack) {
			return "StackedColumn3D.swf";
		} else if (pie) {
			return pie2D ? "Pie2D.swf" : "Pie3D.swf";
		} else if (dy) {
			return "MSColumn3DLineDY.swf";
		} else if(allLine){
			return "MSLine.swf";
		} else if (gauge) {
			return "AngularGauge.swf";
		}
		return "MSColumnLine3D.swf";
	}

	/**
	 * 获取一个图形XML文件内容
	 * @param chart 图形定义
	 * @param pageIndex 触发该方法的表格页码
	 * @return XML文档
	 */
	private String getChartXml(Chart chart, int pageIndex){
		//不显示表格数据时, 临时按最大行数取第一页数据作为图表数据, 之后恢复每页行数

		int currentRow = simpleReportBO.getRowsPerPage();
		// Row limit for charts that do not follow the grid. It is 100 unless the
		// FUSION_CHART_MAXROW setting holds a parseable integer; an unparseable value keeps 100.
		int max = 100;
		ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().
			getSystemConfig(SysParams.FUSION_CHART_MAXROW.name());
		if(config != null && !StringUtil.isNullOrEmpty(config.getValue())){
			try{
				max = Integer.parseInt(config.getValue());
			}catch (NumberFormatException e) {
			}
		}
		GridData data;
		ChartDefine chartDefine = chart.getDefine();
		// Charts tied to grid data use the given page. Other charts take up to max rows from page
		// 0 by changing rows per page on the shared report object. The old value is restored in
		// finally, even if the fetch throws.
		if (chartDefine.isShowGridData()) {
			data = simpleReportBO.getGridData(pageIndex);
		} else {
			try {
				simpleReportBO.setRowsPerPage(max);
				data = simpleReportBO.getGridData(0);
			} finally {
				simpleReportBO.setRowsPerPage(currentRow);
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Image save URL info is off only while this XML is written and is turned back on in
		// finally.
		chartDefine.setNeedImageSaveURLInfo(false);
		try {
			new GetFusionChartXml().writeXML(chart, getAllFields(), data, out);
			// Decodes the XML as UTF-16, strips its declaration when it matches xmlHeader, then
			// replaces special characters for embedding. An IOException returns an empty string.
			String xml = out.toString("UTF-16");
			if (xml != null) {
				if (xml.startsWith(xmlHeader)) {
					xml = xml.substring(xmlHeader.length());
				}
				xml = ExportUtil.replaceChartSpecialStr(xml);
			}

			return xml;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return "";
		} finally {
			chartDefine.setNeedImageSaveURLInfo(true);
		}
	}

	/**
	 * For each supported function name, finds calls such as GetParamValue(p1), matching lazily up
	 * to the first closing parenthesis. TemplateFunction evaluates each match against the current
	 * report, and every identical occurrence is replaced; a null result leaves the text. The
	 * matcher keeps scanning the text as it was before that function's replacements.
	 */
	private String replaceAllFunc(String text){
		String result = text;
		String[] funcList = {"CurrentUserAlias", "CurrentUserName",
				"CurrentReportName", "CurrentUserGroupName",
				"CurrentUserID", "CurrentTime", "CurrentUserDefaultDepartmentName",
				"GetParamValue"};
		TemplateFunction template = new TemplateFunction();
		template.setCurrentReport(simpleReportBO);
		for(String func : funcList){
			Pattern pat = Pattern.compile(func+"\\s*\\(.*?\\)");
			Matcher mat = pat.matcher(result);
			while(mat.find()){
				String oldText = mat.group();
				String newText = template.execute(oldText);
				if(newText!=null){
					result = result.replace(oldText, newText);
				}
			}
		}
		return result;
	}

	/**
	 * warnings maps a row index to a comma-separated list of warning ids. Each known warning's
	 * format JSON gives backColor, frontColor, and optionally fontStyle and fontSize. When its
	 * columns name at least one field in the grid, only those cells are styled; otherwise the
	 * whole row is. Later warnings on a row overwrite earlier ones cell by cell, and unknown ids
	 * are skipped.
	 */
	private void updateWarningColors(CellWrapper cells[][], Map<Integer, String> warnings) {

		int rows = cells.length;
		// Caches field id to column index across rows, including -1 for fields not in the grid.
		Map<String, Integer> fieldId2IndexMap = new HashMap<String, Integer>();
		for (int i = 0; i < rows; i++) {
			//每一行可能有多种报警设置
			if (warnings.containsKey(i)) {
				String[] warningIds = warnings.get(i).split(",");
				for (String id : warningIds) {
					WarningBean warning = getWarningById(id);
					if (warning != null) {
						JSONObject format = JSONObject.fromString(warning.getFormat());
						JSONObject columns = format.getJSONObject("columns");
						String backColor = format.getString("backColor");
						String fontColor = format.getString("frontColor");
						String fontStyle = null;
						if (format.has("fontStyle")) {
							fontStyle = format.getString("fontStyle");
						}

						String fontSize = null;
						if (format.has("fontSize")) {
							fontSize = format.getString("fontSize");
						}

						if (columns != null) {
							boolean isEmpty = true;
							Iterator it = columns.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
								String fieldId = columns.getJSONObject(key).getString("id");
								int colIndex;
								if (fieldId2IndexMap.containsKey(fieldId)) {
									colIndex = fieldId2IndexMap.get(fieldId);
								} else {
									colIndex = getColumnIndexByFieldId(fieldId);
									fieldId2IndexMap.put(fieldId, colIndex);
								}
								if (colIndex != -1) {
									CellWrapper cell = cells[i][colIndex];
									cell.setWarningBackColor(backColor);
									cell.setWarningFontColor(fontColor);
									cell.setWarningFontStyle(fontStyle);
									cell.setWarningFontSize(fontSize);
									isEmpty = false;
								}
							}
							// When no listed column was found, the loop below styles the whole row
							// instead.
							if (!isEmpty) {
								continue;
							}
						}
						for (int col = 0; col < cells[i].length; col++) {
							CellWrapper cell = cells[i][col];
							cell.setWarningBackColor(backColor);
							cell.setWarningFontColor(fontColor);
							cell.setWarningFontStyle(fontStyle);
							cell.setWarningFontSize(fontSize);
						}
					}
				}
			}
		}

	}

	/**
	 * Matches the id case-insensitively. The first match wins, and null means no warning has that
	 * id.
	 */
	private WarningBean getWarningById(String id) {
		for (WarningBean warn : allWarnings) {
			if (warn.getId().equalsIgnoreCase(id)) {
				return warn;
			}
		}
		return null;
	}

	/**
	 * Column positions follow the order of getAllFields; -1 means the field is absent.
	 */
	private int getColumnIndexByFieldId(String fieldId) {
		List<ReportField> allFields = getAllFields();
		for (int i = 0; i < allFields.size(); i++) {
			if (allFields.get(i).getId().equals(fieldId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for an index outside the field list.
	 */
	private String getFieldIdByColumnIndex(int colIndex) {
		List<ReportField> allFields = getAllFields();
		if (colIndex > -1 && colIndex < allFields.size()) {
			return allFields.get(colIndex).getId();
		}
		return null;
	}

	/**
	 * Raw SQL reports use the query's output fields. This list sets the column positions for body
	 * cells, warnings and chart data.
	 */
	private List<ReportField> getAllFields() {
		if (simpleReportBO.isRawSqlReport()) {
			return simpleReportBO.getRawSqlOutputFields();
		}
		return simpleReportBO.getAllFields();
	}

	public Set<String> getHiddenParamIdSet() {
		return hiddenParamIdSet;
	}

	/**
	 * generateParameters leaves out parameters whose ids are in this set.
	 */
	public void setHiddenParamIdSet(Set<String> hiddenParamIdSet) {
		this.hiddenParamIdSet = hiddenParamIdSet;
	}

	public boolean isContentOnly() {
		return contentOnly;
	}

	public void setContentOnly(boolean contentOnly) {
		this.contentOnly = contentOnly;
	}

	/**
	 * Starts empty, so every parameter in the layout is shown unless a caller sets ids.
	 */
	private Set<String> hiddenParamIdSet = new HashSet<String>();

	/**
	 * When true, generate returns only the report body, without the HTML page wrapper.
	 */
	private boolean contentOnly = false;//不包括页面头部

}
