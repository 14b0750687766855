/*
 * Turns the report kept in session state into an export: an iText document with header, parameter
 * table, grid, chart images and tail, or an HSSF sheet with a template-driven or generic grid,
 * chart pictures and tail rows. Both entry points find the report by client id, raise its rows per
 * page to the user's query limit, pick sections from the layout's viewState and restore paging in
 * a finally block. Progress goes to the session's ExportStatus, whose interrupt flag long loops
 * poll. Excel steps share instance state: chartFormRow and returnStartRow pass row positions from
 * grid to charts to tail, and colour, style and merge caches persist across calls.
 */
package com.galtanor.export;

import bof.BOFException;
import bof.chart.IChartService;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.param.IParameter;
import bof.util.CommonErrorCode;
import bof.util.ExportType;
import bof.util.ExportUtil;
import bof.util.FusionChartUtil;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.WarningBO;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.Chart;
import com.galtanor.report.ChartDefine;
import com.galtanor.report.GetFusionChartXml;
import com.galtanor.report.JumpStore;
import com.galtanor.report.ReportField;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.report.SimpleReportBO;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Table;

import java.awt.Color;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

/**
 * Per-export state (palette slots, cached warning styles, merge marks, row positions) sits in
 * plain fields that are changed without synchronization, so one instance should drive one export
 * at a time; the colour and style caches are reset only when exportToExcel finishes.
 */
public class ExportHelper {
    private final static Logger log = Logger.getLogger(ExportHelper.class);
    /**
     * Equal to Integer.MAX_VALUE, so Math.min(mrow, MAX_ROWS) in exportToDocument always yields
     * the user's own query limit.
     */
    private final static int MAX_ROWS = Integer.MAX_VALUE;

    /**
     * Merge marks written by mergedRegionRow and mergedRegionCol: the first cell of a merged
     * region gets its span and one flag, each covered cell gets span 1 and the other flag. The
     * horizontal Excel passes read these marks to leave alone cells already taken by a vertical
     * merge.
     */
    private HashMap<HSSFCell, CellProp> cellProps = new HashMap<HSSFCell, CellProp>();

    /**
     * Keys are upper-cased #RRGGBB strings, so differently cased spellings of one colour share one
     * palette slot.
     */
    private Map<String, Short> colorIndexMap = new HashMap<String, Short>(); // 自定义颜色与index索引的对应Map
    /**
     * Filled by getCellStyle; styles belong to a single workbook, which is why exportToExcel
     * clears this map when it finishes.
     */
    private Map<String, HSSFCellStyle> cellStyleMap = new HashMap<String, HSSFCellStyle>(); // 预警样式键与单元格样式的对应Map
    /**
     * Each new colour overwrites the palette entry at this index and then advances it by one, so
     * the first colour goes to 8, the second to 9, and so on until exportToExcel sets it back to
     * 8.
     */
    private short colorIndex = 8; // 自定义颜色的起始Index
    private ExportType exportType;
    /**
     * First free sheet row below the grid, set by both Excel grid methods; generateChartsToExcel
     * treats 0 as unset and falls back to the grid row count plus 2, and the tail writer compares
     * it with returnStartRow.
     */
    private int chartFormRow = 0;
    /**
     * Row just below the last chart picture placed by generateChartsToExcel; when charts sit
     * beside the grid the count starts from row 0.
     */
    private int returnStartRow = 0;
    
    public ExportHelper(ExportType exportType) {
        this.exportType = exportType;
    }

    /**
     * Writes the document sections in the fixed order header, parameters, grid, charts, tail, each
     * only when getShowValues leaves it on. A null htmlHeader or htmlTail means the text is taken
     * from the report's client config with template functions substituted; a non-null value is
     * used as given. Progress is pinned at fixed points between sections (0.02, 0.05, 0.85, 0.90,
     * 0.92), and the grid step fills the span from 0.05 to 0.85 itself.
     */
    public void exportToDocument(Document doc, String reportId, String clientId, String htmlHeader, String htmlTail, String chartDataInfo,
            Set<String> hiddenParamIdSet) throws IOException, DocumentException {
    	
        // A missing report means the session no longer holds this client id, so the export stops
        // with EXPORT_REPORT_NOT_FOUND before anything is written.
        SimpleReportBO report = (SimpleReportBO) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(clientId);
        if (report == null) {
            throw new BOFException(GaltaNorErrorCode.EXPORT_REPORT_NOT_FOUND);
        }
        ExportStatus status = (ExportStatus) GaltaNorModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        // With no status in the session a local one is used, so the setMessage and setProgress
        // calls below always have a target.
        if (status == null) {
            status = new ExportStatus();
        }
        boolean tooMuchRows = report.isTooMuchRows();
        boolean needRefresh = report.isNeedRefresh();
        boolean isNeedAutoDetect = report.getBusinessView().isNeedAutoDetect();
        int mrow = GaltaNorModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
        // The old value is saved here and put back in the finally block, so the interactive view
        // keeps its paging even when the export throws.
        int oldRowsPerPage = report.getRowsPerPage();
        int tmpRowsPerPage = Math.min(mrow, MAX_ROWS);
        report.setRowsPerPage(tmpRowsPerPage);
        report.setRowsPerPageToViewState(tmpRowsPerPage);
        // The report has to run again when it held too many rows, needs a refresh or its business
        // view auto-detects; here that only changes the status message.
        boolean needExecute = tooMuchRows || needRefresh || isNeedAutoDetect;
        if (needExecute) {
            status.setMessage(ExportMessage.EXECUTE_REPORT.toString());
        }

        String clientConfig = report.getClientConfig();
        // An empty config is replaced on the report itself with an empty JSON object, so the parse
        // below never fails on blank input; the replacement stays on the report after the export.
        if (StringUtil.isNullOrEmpty(clientConfig)) {
            report.setClientConfig("{}");
        }
        JSONObject configObj = new JSONObject(report.getClientConfig());

        // The index order is fixed by getShowValues: head, tail, param, grid, chart.
        boolean[] shows = getShowValues(report);
        boolean showHead = shows[0];
        boolean showTail = shows[1];
        boolean showParam = shows[2];
        boolean showGrid = shows[3];
        boolean showChart = shows[4];
        status.setMessage(ExportMessage.ADD_TO_FILE.toString());
        try {
            if (showHead) {
                status.setMessage("正在导出“表头”信息");
                // The config header is used only when the caller passed null; any header found
                // goes through replaceAllFunc, which returns null when the export is interrupted.
                if (htmlHeader == null) {
                    if (configObj.has("header")) {
                        htmlHeader = configObj.getString("header");
                        htmlHeader = replaceAllFunc(report, status, htmlHeader);
                    }
                }
                // Failures while parsing the header HTML are swallowed, so a malformed header does
                // not abort the rest of the document.
                try {
                    ExportUtil.parseHtmlByHandler(doc, htmlHeader);
                } catch (Exception e) {
                }
            }
            status.setProgress(0.02d);
            if (showParam) {
                status.setMessage("正在导出“参数”信息");
                exportParametersToDoc(doc, report, status, hiddenParamIdSet);
            }
            status.setProgress(0.05d);
            if (showGrid) {
                status.setMessage("正在导出“表格数据”信息");
                // exportGridDataToDoc reads the current progress (0.05) as its base and advances
                // it toward 0.85 row by row.
                exportGridDataToDoc(doc, report, status);
            }
            status.setProgress(0.85d);
            if (showChart) {
                status.setMessage("正在导出“图形”信息");
                exportChartsToDoc(doc, report, status, chartDataInfo);
            }
            status.setProgress(0.90d);
            if (showTail) {
                status.setMessage("正在导出“表尾”信息");
                if (htmlTail == null) {
                    if (configObj.has("tail")) {
                        htmlTail = configObj.getString("tail");
                        htmlTail = replaceAllFunc(report, status, htmlTail);
                    }
                }
                // Same handling as the header: errors from the tail HTML are dropped.
                try {
                    ExportUtil.parseHtmlByHandler(doc, htmlTail);
                } catch (Exception e) {
                }
            }
            status.setProgress(0.92d);
            status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
        } finally {
            // Runs whether or not a section threw, restoring the paging saved before the export
            // and marking progress 0.99.
            report.setRowsPerPage(oldRowsPerPage);
            report.setRowsPerPageToViewState(oldRowsPerPage);
            status.setProgress(0.99d);
        }
    }

    /**
     * Fills the given sheet from the session report: a template-driven grid when the report has an
     * Excel template, otherwise header lines, parameter rows and grid written by
     * exportGridDataToExcel; then chart pictures and tail lines. valueType "displayValue" makes
     * numeric cells take their formatted text. The order grid, charts, tail is needed because
     * charts read chartFormRow from the grid step and the tail reads returnStartRow from the chart
     * step.
     */
    @SuppressWarnings("deprecation")
    public void exportToExcel(HSSFWorkbook wb, HSSFSheet sheet, String clientId, String htmlHeader, String htmlTail, String chartDataInfo,
    		String chartAlign, Set<String> hiddenParamIdSet, String valueType, int maxRow) throws IOException {
    	
        SimpleReportBO report = (SimpleReportBO) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(clientId);
        int rows = report.getRowsPerPage();
        // 65535 caps the limit only when the caller gives maxRow; maxRow 0 means no caller limit
        // and leaves the user's query limit as it is. Example: user limit 100000 and maxRow 70000
        // give min(100000, 70000) = 70000, then min(70000, 65535) = 65535.
        int rowsPerPage = 65535;
        int queryMaxRow = GaltaNorModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
        if (maxRow != 0) {
            queryMaxRow = Math.min(queryMaxRow, maxRow);
            queryMaxRow = Math.min(queryMaxRow, rowsPerPage);
        }

        report.setRowsPerPage(queryMaxRow);
        report.setRowsPerPageToViewState(queryMaxRow);
        // There is no fallback here as in exportToDocument, so an ExportStatus must already be in
        // the session.
        ExportStatus status = (ExportStatus) GaltaNorModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        
        try {
            status.setMessage(ExportMessage.EXECUTE_REPORT.toString());
           
            ExcelTemplateDefine template = report.getExcelTemplateDefine();
            if (template != null) {
                // The template path gets the same row limit again right before it reads the grid
                // data.
                report.setRowsPerPage(queryMaxRow);
                exportGridDataToExcelWithTemplate(status, report, wb, sheet, template, valueType);
            } else {
            	
                try {
                    // 默认使用宋体和12号字体
                    for (short index = 0; index < 100; index++) {
                        // Walks font indexes 0 to 99; when getFontAt throws
                        // ArrayIndexOutOfBoundsException past the last font, the empty catch ends
                        // the loop, so every existing font up to index 99 gets the default name
                        // and 12 points.
                        HSSFFont font = wb.getFontAt(index);
                        font.setFontName("宋体");
                        font.setFontHeightInPoints((short) 12);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
                
                exportGridDataToExcel(status, report, wb, sheet, valueType, queryMaxRow, htmlHeader);
            }
            // Section flags are read again here; after the grid step only tail and chart matter,
            // since the grid methods read their own flags.
            boolean[] shows = getShowValues(report);
            boolean showTail = shows[1];
            boolean showChart = shows[4];
            if (showChart) {
                // Must follow the grid step: it places pictures from chartFormRow and leaves
                // returnStartRow at the bottom of the last picture.
                generateChartsToExcel(report, clientId, wb, sheet, chartDataInfo, chartAlign);
            }
            // 不管是否有图形数据，都把表尾的信息导出
            if (showTail && !StringUtil.isNullOrEmpty(htmlTail)) {
            	// Tail lines start one row below the larger of the chart bottom and the grid
            	// bottom. Example: the grid leaves chartFormRow at 120 and charts beside it end at
            	// returnStartRow 45, so the first tail line goes to row 121.
            	int tail_row = returnStartRow ;
            	if(chartFormRow > returnStartRow){
            		tail_row = chartFormRow ;
            	}
            	short ii = 0;
            	
                // Excel中 \r\n 才是换行
				String[] sArray = htmlTail.split("\r\n");
				for (int i = 0; i < sArray.length; i++) {
					// Each CRLF-separated piece gets its own row in column 0, typed as text (cell
					// type 1 is CELL_TYPE_STRING); a tail without CRLF gives a single row.
					HSSFRow titleRow = sheet.createRow(tail_row + 1);
	            	HSSFCell titleCell = titleRow.createCell(ii, 1);
					titleCell.setCellValue(new HSSFRichTextString(sArray[i]));
					tail_row ++ ;
				}
				
            }
        } finally {
            // Paging is restored even when the export fails; the progress and message updates
            // after the block run only on success.
            report.setRowsPerPage(rows);
            report.setRowsPerPageToViewState(rows);
        }
        status.setProgress(0.99d);
        status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());

        // 自定义颜色相关数据重置
        this.colorIndex = 8;
        // Palette slots and cached styles belong to this workbook, so both are reset before the
        // next export.
        this.colorIndexMap.clear();
        this.cellStyleMap.clear();
    }

    /**
     * 获取报表的表格宽度
     * 
     * @param report
     * @param defaultWidth
     * @return
     */
    @SuppressWarnings("unchecked")
    public float getReportGridWidth(SimpleReportBO report, float defaultWidth) {
        GridData gridData = report.getGridData(0);
        List<ReportField> headers = gridData.getHeaders();
        int totalColumnCount = headers.size();

        String clientConfig = report.getClientConfig();
        // Same empty-config guard as the export methods: it writes "{}" back onto the report.
        if (StringUtil.isNullOrEmpty(clientConfig)) {
            report.setClientConfig("{}");
        }
        JSONObject configObj = new JSONObject(report.getClientConfig());
        JSONObject gridProp = configObj.has("gridProp") ? configObj.getJSONObject("gridProp") : new JSONObject();
        JSONObject fieldProps = gridProp.has("fieldProps") ? gridProp.getJSONObject("fieldProps") : new JSONObject();
        // Indexes from totalColumnCount upward are transmit fields, which never have props and
        // always take the default width.
        int transCount = report.getColJumpStore() == null ? 0 : report.getColJumpStore().getTransmitFieldList().size();
        float totalWidth = 0F;
        for (int i = 0; i < totalColumnCount + transCount; i++) {
            boolean setted = false;
            float columnWidth = 0F;
            if (i < totalColumnCount) {
                String outFieldId = headers.get(i).getId();
                if (fieldProps.has(outFieldId)) {
                    JSONObject propObj = fieldProps.getJSONObject(outFieldId);
                    String k = "visible";
                    if (propObj.has(k) && !propObj.getBoolean(k)) { // 是否隐藏，跳过
                        continue;
                    }
                    columnWidth = ExportUtil.getRelativeWidth(propObj.has("width") ? propObj.getInt("width") : 80F);
                    setted = true;
                }
            }
            if (!setted) {
                columnWidth = ExportUtil.getRelativeWidth(80F);
            }
            totalWidth += columnWidth;
        }

        return Math.max(totalWidth, defaultWidth);
    }

    /**
     * Every section defaults to shown; a viewState entry hides one only when it has both id and
     * checked, checked is false and the id is one of the five known ids. Unknown ids and
     * checked:true entries change nothing, and an empty layout keeps all five on.
     */
    private boolean[] getShowValues(SimpleReportBO report) {
        boolean showHead = true;
        boolean showTail = true;
        boolean showParam = true;
        boolean showGrid = true;
        boolean showChart = true;
        String layoutConfig = report.getLayout();
        if (!StringUtil.isNullOrEmpty(layoutConfig)) {
            JSONObject layoutObj = new JSONObject(layoutConfig);
            if (layoutObj.has("viewState")) {
                JSONArray viewState = layoutObj.getJSONArray("viewState");
                for (int i = 0; i < viewState.length(); i++) {
                    JSONObject viewObj = viewState.getJSONObject(i);
                    if (viewObj.has("id") && viewObj.has("checked")) {
                        boolean show = viewObj.getBoolean("checked"); // 是否显示
                        if (!show) {
                            String id = viewObj.getString("id");
                            if ("_trHeader".equals(id)) {
                                showHead = false;
                            } else if ("_trTail".equals(id)) {
                                showTail = false;
                            } else if ("_trParam".equals(id)) {
                                showParam = false;
                            } else if ("_query_grid".equals(id)) {
                                showGrid = false;
                            } else if ("_graph".equals(id)) {
                                showChart = false;
                            }
                        }

                    }
                }
            }
        }
        return new boolean[] { showHead, showTail, showParam, showGrid, showChart };
    }

    /**
     * 导出数据
     * 
     * @param report
     * @param wb
     * @param sheet
     * @param template
     * @throws IOException
     */
    private void exportGridDataToExcelWithTemplate(ExportStatus status, SimpleReportBO report, HSSFWorkbook wb, HSSFSheet sheet, ExcelTemplateDefine template, String valueType)
            throws IOException {
        // Template path: fixed cells go to their own rows, headers to their template positions and
        // data from the template's first data row, then the tail block is shifted below the data
        // and refilled. Data rows stop at index 65520, and chartFormRow is set two rows below the
        // last data row.
        status.setMessage(ExportMessage.GET_GRID_DATA.toString());
        GridData data = report.getGridData(0);
        JumpStore jumpStore = report.getColJumpStore();

        // 绑定所有字段的列位置
        template.setReportFields(data.getHeaders());

        int fromRow = template.getFirstDataRow();

        // 填充附加数据
        List<AdditionalData> fixedData = template.getFixedData();
        // startRow 0 with offset 0 writes each fixed item at exactly its template row.
        fillAddtionalDataToExcel(sheet, 0, fixedData, report, 0);
        List<AdditionalData> tails =template.getTailData();
        // 填充表头
        HSSFRow headRow = null;
        // Headers without a template position are not written; headRow ends as the row of the last
        // positioned header, and that is where the transmit aliases go.
        for (short i = 0; i < data.getHeaders().size(); i++) {
            ReportField head = data.getHeaders().get(i);
            Position pos = template.getHeaderPosition(head);
            if (pos != null) {
                headRow = sheet.getRow(pos.getRow());
                if (headRow == null) {
                    headRow = sheet.createRow(pos.getRow());
                }
                HSSFCell cell = headRow.getCell(pos.getCol());
                if (cell == null) {
                    cell = headRow.createCell(pos.getCol());
                }
                cell.setCellValue(new HSSFRichTextString(head.getAlias()));
            }
        }
        // 增加横向扩展的数据
        if (jumpStore != null && headRow != null) {
            // Transmit aliases start at column headers.size(); the data loop appends their values
            // from row.size().
            short i = (short) data.getHeaders().size();
            for (String alias : jumpStore.getTransmitFieldAliasList()) {
                HSSFCell cell = headRow.createCell(i++, 1);
                cell.setCellValue(new HSSFRichTextString(alias));
            }
        }

        // lastDataRow is one past the last data row, clamped to 65520. Example: first data row 4
        // and 100 rows give 104, and chartFormRow becomes 106.
        int lastDataRow = 0 ;
        if(fromRow + data.getData().size()<=65520){
        	lastDataRow = fromRow + data.getData().size();
        }else{
        	lastDataRow = 65520 ;
        }
         
        chartFormRow = lastDataRow +2;
        
        // 移动表尾区域，为数据预留空间
        if(lastDataRow - template.getTailStartRow() != 0){
        	 sheet.shiftRows(template.getTailStartRow(), template.getTailStartRow() + 15, lastDataRow - template.getTailStartRow());
        }

        // 填充数据
        // 创建单元格样式
        HSSFCellStyle stringCellStyle = wb.createCellStyle();
        stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); // 垂直居中
        // The date, time and datetime styles carry only a data format; they are used as they are
        // for fields whose template cell has no style, and only their format index is copied into
        // a clone otherwise.
        HSSFCellStyle dateCellStyle = wb.createCellStyle();
        dateCellStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-m-d")); // 设置日期格式
        HSSFCellStyle timeCellStyle = wb.createCellStyle();
        timeCellStyle.setDataFormat(wb.createDataFormat().getFormat("h:mm:ss")); // 设置时间格式
        HSSFCellStyle datetimeCellStyle = wb.createCellStyle();
        datetimeCellStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-m-d h:mm")); // 设置日期时间格式

        // 处理单元格格式
        Map<ReportField, HSSFCellStyle> cellStyles = getFieldDataCellStyles(sheet, template, data.getHeaders(), fromRow);
       
        // minRow caps the progress denominator at the rows that fit below index 65520; rowB..rowE
        // and colB later bound the merge area, colB being the first template column that receives
        // data.
        int minRow = Math.min(data.getData().size(), 65520 - fromRow);
        int rowB = fromRow;
        int rowE = 0;
        int colB = -1;
        status.setMessage(ExportMessage.ADD_TO_FILE.toString());

        // Stops at row index 65520 or on interruption; rows already written stay in the sheet.
        for (int i = 0; i < data.getData().size() && fromRow + i <= 65520; i++) {
            if (status.isInterrupted()) {
                break;
            }
            List<CellData> row = data.getData().get(i);

            // Progress rises linearly to 0.90 over minRow rows. Example: row 50 of 200 gives 0.90
            // × 50 / 200 = 0.225.
            status.setProgress(0.90d * i / minRow);
            HSSFRow dataRow = sheet.createRow(fromRow + i);
            rowE = fromRow + i;
            for (short j = 0; j < row.size(); j++) {
                CellData cell = row.get(j);
                if (cell == null || cell.getType() == null) {
                    continue;
                }
                ReportField field = data.getHeaders().get(j);
                // Fields the template does not place (column −1) are left out of the sheet.
                short c = template.getDataColumn(field);
                if (c == -1) {
                    continue;
                }
                if (colB == -1) {
                    colB = c;
                }
                // 若无列宽则设置默认列宽
                if (sheet.getColumnWidth(c) <= 0) {
                    sheet.setColumnWidth(c, (short) 2048);
                }
                HSSFCell dataCell = dataRow.getCell(c);
                if (dataCell == null) {
                    dataCell = dataRow.createCell(c);
                }
                // The template style is applied first; the type cases below may swap in a clone.
                HSSFCellStyle tmpStyle = cellStyles.get(field);
                if (tmpStyle != null) {
                    dataCell.setCellStyle(tmpStyle);
                }
                switch (cell.getType()) {
                // A shared template style with another data format is cloned rather than edited,
                // so other cells using it keep their look; the clone replaces the map entry, so
                // later rows of the column already match and are not cloned again. Date cells
                // receive the display text, and a null date leaves the cell blank.
                case DATE:
                    if (tmpStyle != null) {
                        if (tmpStyle.getDataFormat() != dateCellStyle.getDataFormat()) {
                            tmpStyle = cloneStyle(wb, tmpStyle);
                            tmpStyle.setDataFormat(dateCellStyle.getDataFormat());
                            cellStyles.put(field, tmpStyle);
                            dataCell.setCellStyle(tmpStyle);
                        }
                    } else {
                        dataCell.setCellStyle(dateCellStyle);
                    }
                    if (cell.getDateValue() != null) {
                        dataCell.setCellValue(cell.getDisplayValue());
                    } else {
                        dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                    }
                    break;
                // Same clone-once rule as DATE, with the date-time format.
                case DATETIME:
                    if (tmpStyle != null) {
                        if (tmpStyle.getDataFormat() != datetimeCellStyle.getDataFormat()) {
                            tmpStyle = cloneStyle(wb, tmpStyle);
                            tmpStyle.setDataFormat(datetimeCellStyle.getDataFormat());
                            cellStyles.put(field, tmpStyle);
                            dataCell.setCellStyle(tmpStyle);
                        }
                    } else {
                        dataCell.setCellStyle(datetimeCellStyle);
                    }
                    if (cell.getDateValue() != null) {
                        dataCell.setCellValue(cell.getDisplayValue());
                    } else {
                        dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                    }
                    break;
                // Same clone-once rule as DATE, with the time format.
                case TIME:
                    if (tmpStyle != null) {
                        if (tmpStyle.getDataFormat() != timeCellStyle.getDataFormat()) {
                            tmpStyle = cloneStyle(wb, tmpStyle);
                            tmpStyle.setDataFormat(timeCellStyle.getDataFormat());
                            cellStyles.put(field, tmpStyle);
                            dataCell.setCellStyle(tmpStyle);
                        }
                    } else {
                        dataCell.setCellStyle(timeCellStyle);
                    }
                    if (cell.getDateValue() != null) {
                        dataCell.setCellValue(cell.getDisplayValue());
                    } else {
                        dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                    }
                    break;
                // String cells compare horizontal alignment with stringCellStyle and clone on a
                // mismatch, then always store the display value as text.
                case STRING:
                    if (tmpStyle != null) {
                        if (tmpStyle.getAlignment() != stringCellStyle.getAlignment()) {
                            tmpStyle = cloneStyle(wb, tmpStyle);
                            tmpStyle.setAlignment(stringCellStyle.getAlignment());
                            cellStyles.put(field, tmpStyle);
                            dataCell.setCellStyle(tmpStyle);
                        }
                    } else {
                        dataCell.setCellStyle(stringCellStyle);
                    }
                    dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                    dataCell.setCellValue(new HSSFRichTextString(cell.getDisplayValue()));
                    break;
                case DOUBLE:
                    dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                    // With valueType "displayValue" the formatted text is stored as a number after
                    // commas are removed, or as text when it still does not parse. Example:
                    // "1,234.5" becomes 1234.5, while "12%" stays "12%"; a null display value
                    // leaves the cell blank. Any other valueType stores the raw double.
                    if (valueType != null && valueType.equalsIgnoreCase("displayValue")) {
                        if (cell.getDisplayValue() != null) {
                            String str = cell.getDisplayValue();
                            try {
                                dataCell.setCellValue(Double.parseDouble(str.replace(",", "")));
                            } catch (Exception e) {
                                dataCell.setCellValue(str);
                            }
                        } else {
                            dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                        }
                    } else {
                        dataCell.setCellValue(cell.getDoubleValue());
                    }
                    break;
                case INTEGER:
                    dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                    // Same rule with Integer.parseInt: "1,000" becomes 1000, while "3.5" fails and
                    // is stored as text.
                    if (valueType != null && valueType.equalsIgnoreCase("displayValue")) {
                        if (cell.getDisplayValue() != null) {
                            String str = cell.getDisplayValue();
                            try {
                                dataCell.setCellValue(Integer.parseInt(str.replace(",", "")));
                            } catch (Exception e) {
                                dataCell.setCellValue(str);
                            }
                        } else {
                            dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                        }
                    } else {
                        dataCell.setCellValue(cell.getIntValue());
                    }
                    break;
                }
            }
            // 填充穿透的数据
            if (jumpStore != null && jumpStore.getTransmitFieldList().size() > 0) {
                List<String> keyId = new ArrayList<String>();
                List<String> keyVal = new ArrayList<String>();
                List<ReportField> fields = report.getAllFields();
                for (int j = 0; j < fields.size(); j++) {
                    String tempId = fields.get(j).getId();
                    if (jumpStore.getRelatedFieldIdMap().values().contains(tempId)) {
                        keyId.add(tempId);
                        keyVal.add(row.get(j).getDisplayValue());
                    }
                }
                List<String> vals = jumpStore.getRowData(keyId, keyVal);
                if (vals != null) {
                    // j starts one before the first free column and is incremented before each
                    // write.
                    short j = (short) (row.size() - 1);
                    for (int k = 0; k < vals.size(); k++) {
                        j++;
                        String displayValue = vals.get(k);
                        HSSFCell dataCell = dataRow.createCell(j);
                        dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                        dataCell.setCellValue(new HSSFRichTextString(displayValue));
                    }
                }
            }
            
        }
        status.setMessage(ExportMessage.MERGE_REGION.toString());
        // Merging needs all three of mergeMaxCol, mergeZ and mergeH in gridProp. The merge columns
        // are offset by colB so they start at the first template column holding data; colB is
        // still −1 when no cell was written and is then taken as 0.
        String clientConfig = report.getClientConfig();
        if (StringUtil.isNullOrEmpty(clientConfig)) {
            report.setClientConfig("{}");
        }
        JSONObject json = new JSONObject(report.getClientConfig());
        if (json.has("gridProp")) {
            JSONObject gridProp = (JSONObject) json.get("gridProp");
            if (gridProp.has("mergeMaxCol") && gridProp.has("mergeZ") && gridProp.has("mergeH")) {
                int mergeMaxCol = gridProp.getInt("mergeMaxCol");
                boolean mergeZ = gridProp.getBoolean("mergeZ");
                boolean mergeH = gridProp.getBoolean("mergeH");
                if (colB < 0) {
                    colB = 0;
                }
                if (mergeZ) {// 竖向合并
                    // The vertical merge runs first because the horizontal passes skip or compare
                    // cells by the marks it leaves in cellProps.
                    addMergedRegionRowForExcel(sheet, rowB, rowE, colB, mergeMaxCol - 1 + colB);
                }
                if (mergeH) {// 横向向合并
                    addMergedRegionColForExcel(sheet, rowB, rowE, colB, mergeMaxCol - 1 + colB);
                    addMergedRegionColGForExcel(sheet,rowB, rowE, colB, mergeMaxCol - 1 + colB);
                }
            }
        }
        // Tail items are written at lastDataRow + (item row − tail start row), in line with the
        // shifted tail block. Example: item row 6, tail start 5 and lastDataRow 104 give row 105.
        if(tails.size()>0){
        	fillAddtionalDataToExcel(sheet, lastDataRow, tails, report, template.getTailStartRow());
        }
        
    }

    /**
     * 深度克隆CellStyle ReportField字段单元格的样式是相同的，该方法用于克隆样式用于修改单独的一列样式，防止多列合并
     * 
     * @param wb
     * @param tmpStyle
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static HSSFCellStyle cloneStyle(HSSFWorkbook wb, HSSFCellStyle tmpStyle) {
        // Creates a new style in the same workbook and copies every JavaBean property that has
        // both a getter and a setter, in Introspector order; any reflection failure becomes a
        // BOFException with UNKOWN_ERROR. Later changes to the returned style do not touch
        // tmpStyle, so cells still using the original keep their look.
        HSSFCellStyle result = wb.createCellStyle();
        try {
            BeanInfo bean = Introspector.getBeanInfo(HSSFCellStyle.class);
            for (PropertyDescriptor pd : bean.getPropertyDescriptors()) {
                Method read = pd.getReadMethod();
                Method write = pd.getWriteMethod();
                if (read != null && write != null) {
                    Object value = read.invoke(tmpStyle);
                    write.invoke(result, value);
                }
            }
            return result;
        } catch (Exception e) {
            throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
        }
    }

    /**
     * Copies every readable and writable bean property from src onto the existing desc font by
     * reflection; failures are wrapped in a BOFException as in cloneStyle.
     */
    @SuppressWarnings("rawtypes")
    public static void cloneFont(HSSFFont src, HSSFFont desc) {
        try {
            BeanInfo bean = Introspector.getBeanInfo(HSSFFont.class);
            for (PropertyDescriptor pd : bean.getPropertyDescriptors()) {
                Method read = pd.getReadMethod();
                Method write = pd.getWriteMethod();
                if (read != null && write != null) {
                    Object value = read.invoke(src);
                    write.invoke(desc, value);
                }
            }
        } catch (Exception e) {
            throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
        }
    }

    /**
     * For each field, reads the style of the template cell at dataStartRow in that field's data
     * column; when that row or cell is missing the field maps to null and its data cells fall back
     * to the built-in styles.
     */
    private Map<ReportField, HSSFCellStyle> getFieldDataCellStyles(HSSFSheet sheet, ExcelTemplateDefine template, List<ReportField> fields, int dataStartRow) {
        Map<ReportField, HSSFCellStyle> rtn = new HashMap<ReportField, HSSFCellStyle>();
        for (ReportField field : fields) {
            HSSFRow tmpRow = sheet.getRow(dataStartRow);
            if (tmpRow == null) {
                rtn.put(field, null);
                continue;
            }
            short c = template.getDataColumn(field);
            HSSFCell tmpCell = tmpRow.getCell(c);
            if (tmpCell == null) {
                rtn.put(field, null);
                continue;
            }
            rtn.put(field, tmpCell.getCellStyle());
        }
        return rtn;
    }

    /**
     * Writes each item at startRow + item row − offsetRow; rows outside 0..65535 are logged and
     * skipped. Missing rows and cells are created, new cells as text. FQ_FORMULA items are run
     * through TemplateFunction with the report and their result is written; every other item is
     * written literally.
     */
    private void fillAddtionalDataToExcel(HSSFSheet sheet, int startRow, List<AdditionalData> dataList, SimpleReportBO report, int offsetRow) {
        for (int i = 0; i < dataList.size(); i++) {
            AdditionalData tmpData = dataList.get(i);
            int toRow = startRow + tmpData.row - offsetRow;
            if (toRow > 65535 || toRow < 0) {
                log.warn("Rows too large " + (startRow + tmpData.row - offsetRow) + ":" + tmpData.value);
                continue;
            }
            HSSFRow dataRow = sheet.getRow(toRow);
            if (dataRow == null) {
                dataRow = sheet.createRow(toRow);
            }
            HSSFCell dataCell = dataRow.getCell(tmpData.col);
            if (dataCell == null) {
                dataCell = dataRow.createCell(tmpData.col, 1); // 文本格式
            }
            if (tmpData.cellDataType == CellDataType.FQ_FORMULA) {// 执行模板函数
                TemplateFunction templateFunction = new TemplateFunction();
                templateFunction.setCurrentReport(report);
                String value = templateFunction.execute(tmpData.value);
                // Cell type 2 is CELL_TYPE_FORMULA; the cell is switched to a string before the
                // text goes in, so the template formula is replaced by the value.
                if (dataCell.getCellType() == 2) {
                    dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                }
                dataCell.setCellValue(new HSSFRichTextString(value));
            } else {
                if (dataCell.getCellType() == 2) {
                    dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                }
                dataCell.setCellValue(new HSSFRichTextString(tmpData.value));
            }
        }
    }

    /**
     * Generic layout from row 0: header text lines, parameter rows, one blank row, the column
     * header row and the data rows. Hidden fields are dropped and the rest packed to the left,
     * numbers get per-field formats and optional scaling, warning formats restyle matching cells,
     * and chartFormRow ends one row below the data. Rows stop at queryMaxRow, at index 65535, at
     * the end of the data or on interruption.
     */
    @SuppressWarnings("deprecation")
    private void exportGridDataToExcel(ExportStatus status, SimpleReportBO report, HSSFWorkbook wb, HSSFSheet sheet, String valueType, int queryMaxRow, String htmlHeader)
            throws IOException {
        status.setMessage(ExportMessage.GET_GRID_DATA.toString());
        DataFormatBO formater = new DataFormatBO();
        // Data comes from getGridDataFromDatabase here, while the template and document paths read
        // getGridData(0).
        GridData data = report.getGridDataFromDatabase();
        List<ReportField> headerFields = data.getHeaders();
        int totalColumnCount = headerFields.size();
       
        String clientConfig = report.getClientConfig();
        if (StringUtil.isNullOrEmpty(clientConfig)) {
            report.setClientConfig("{}");
        }
        JSONObject configObj = new JSONObject(report.getClientConfig());
        JSONObject gridProp = configObj.has("gridProp") ? configObj.getJSONObject("gridProp") : new JSONObject();
        JSONObject fieldProps = gridProp.has("fieldProps") ? gridProp.getJSONObject("fieldProps") : new JSONObject();
        // Hidden columns are keyed by their header index as a string, and the header and data
        // loops test the same keys.
        Map<String, String> hiddenFields = new HashMap<String, String>();
        for (int i = 0; i < totalColumnCount; i++) {
            String fieldId = headerFields.get(i).getId();
            if (fieldProps.has(fieldId)) {
                JSONObject propObj = fieldProps.getJSONObject(fieldId);
                String k = "visible";
                if (propObj.has(k) && !propObj.getBoolean(k)) { // 隐藏
                    hiddenFields.put(i + "", fieldId);
                }
            }
        }
        int hiddenColumnCount = hiddenFields.size();
        JumpStore jumpStore = report.getColJumpStore();

        int fromRow = 0;
        
        boolean[] shows = getShowValues(report);
        boolean showHead = shows[0];
        boolean showParam = shows[2];
        boolean showGrid = shows[3];
        
        // 加入excel导出表头信息
        if (showHead && !StringUtil.isNullOrEmpty(htmlHeader)) { // 导出表头数据HTML的时候,第1行开始
        	
			// Excel中 \r\n 才是换行
			String[] sArray = htmlHeader.split("\r\n");
			// Each CRLF-separated header piece takes its own row in column 0, starting at row 0;
			// fromRow ends just below the last piece.
			short ii = 0;
			for (int i = 0; i < sArray.length; i++) {
				HSSFRow titleRow = sheet.createRow(fromRow);
				HSSFCell titleCell = titleRow.createCell(ii, 1);
				titleCell.setCellValue(new HSSFRichTextString(sArray[i]));
				fromRow++;
			}
            
        }
        if (showParam) { // 导出参数栏的数据,有显示数据的部分才增加行号
            // 获取隐藏参数
            Set<String> needHiddenParamIds = new HashSet<String>();
            // Parameters not marked for display are collected first and then skipped in the
            // layout, just like EMPTY placeholders.
            for (ReportParameterBO param : report.getAllParams()) {
                if (!param.isDisplay()) {
                    needHiddenParamIds.add(param.getId());
                }
            }
            // paramLayout is a JSON array of rows, each an array of objects with an id; each shown
            // parameter takes three columns (name, value, one empty), so the second parameter in a
            // row starts at column 3.
            String paramLayout = report.getBusinessView().getParamLayout();
            JSONArray a = JSONArray.fromString(paramLayout);
            for (int i = 0; i < a.length(); i++) {// 行遍历
                JSONArray b = a.getJSONArray(i);
                int fromCol = 0;
                boolean found = false;
                HSSFRow paramRow = sheet.createRow(fromRow);
                for (int j = 0; j < b.length(); j++) {// 列遍历
                    JSONObject p = b.getJSONObject(j);
                    String id = p.getString("id");
                    if (!id.equals("EMPTY") && !needHiddenParamIds.contains(id)) {// 排除占位参数
                        // Ids not starting with APPARAM. come from the report; the others come
                        // from the parameter panel, whose value is read by reflection through
                        // getCurrentDisplayValue with getCurrentValue as fallback, and any
                        // reflection failure is reported as REPORT_PARAM_NOT_EXIST.
                        if (!id.startsWith("APPARAM.")) {
                            ReportParameterBO param = report.getParamById(id);
                            HSSFCell paramName = paramRow.createCell((short) fromCol, 1);
                            String alias = param.getAlias();
                            if (StringUtil.isNullOrEmpty(alias)) {
                                alias = param.getName();
                            }
                            paramName.setCellValue(new HSSFRichTextString(alias));
                            HSSFCell paramValue = paramRow.createCell((short) (fromCol + 1), 1);
                            // The display value wins; the raw value is the fallback when it is
                            // empty.
                            String value = param.getDisplayValue();
                            // 获取参数带出来的值
                            if (StringUtil.isNullOrEmpty(value)) {
                                value = param.getValue();
                            }
                            paramValue.setCellValue(new HSSFRichTextString(value));
                        } else {
                            IParameter param = report.getParameterPanel().getParams().get(id);
                            HSSFCell paramName = paramRow.createCell((short) fromCol, 1);
                            String alias = param.getAlias();
                            if (StringUtil.isNullOrEmpty(alias)) {
                                alias = param.getName();
                            }
                            paramName.setCellValue(new HSSFRichTextString(alias));
                            HSSFCell paramValue = paramRow.createCell((short) (fromCol + 1), 1);
                            String value = null;
                            try {
                                value = (String) param.getClass().getMethod("getCurrentDisplayValue").invoke(param);
                                if (StringUtil.isNullOrEmpty(value)) {
                                    value = (String) param.getClass().getMethod("getCurrentValue").invoke(param);
                                }
                            } catch (IllegalArgumentException e) {
                                throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (SecurityException e) {
                                throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (IllegalAccessException e) {
                                throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (InvocationTargetException e) {
                                throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (NoSuchMethodException e) {
                                throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            }
                            paramValue.setCellValue(new HSSFRichTextString(value));
                        }
                        if (!found) {
                            found = true;
                        }
                        fromCol += 3;
                    }

                }
                // fromRow advances only for layout rows that showed a parameter; a row with none
                // was still created, and the next layout row is created at the same index.
                if(found){
                	fromRow++;
                }
            }
        }
        if (!showGrid) { // 不显示表格数据
            // With the grid hidden, charts start two rows below the parameters and nothing else is
            // written.
            chartFormRow = fromRow+2;
            return;
        }

        // 填充数据
        // 创建单元格样式
        HSSFCellStyle stringCellStyle = wb.createCellStyle();
        stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); // 垂直居中
        HSSFCellStyle dateCellStyle = wb.createCellStyle();
        dateCellStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-m-d")); // 设置日期格式
        HSSFCellStyle timeCellStyle = wb.createCellStyle();
        timeCellStyle.setDataFormat(wb.createDataFormat().getFormat("h:mm:ss")); // 设置时间格式
        HSSFCellStyle datetimeCellStyle = wb.createCellStyle();
        datetimeCellStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-m-d h:mm")); // 设置日期时间格式
        // numericCellStyle has no format of its own; numbers use it unless their field has a
        // format style from getFieldDataCellStyles.
        HSSFCellStyle numericCellStyle = wb.createCellStyle();
        HSSFCellStyle cellStyleRight = wb.createCellStyle();
        cellStyleRight.setAlignment(HSSFCellStyle.ALIGN_RIGHT); // 水平居右
        cellStyleRight.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); // 垂直居中

        // Only DOUBLE and INTEGER fields get a style here; every other field maps to null, which
        // later selects the unscaled path.
        Map<ReportField, HSSFCellStyle> cellStyles = getFieldDataCellStyles(wb, data.getHeaders(), formater);

        // The border loop covers the six base styles and every per-field style; null entries are
        // passed too and setCellStyleBorder ignores them.
        List<HSSFCellStyle> allCellStyles = new ArrayList<HSSFCellStyle>();
        allCellStyles.add(stringCellStyle);
        allCellStyles.add(dateCellStyle);
        allCellStyles.add(timeCellStyle);
        allCellStyles.add(datetimeCellStyle);
        allCellStyles.add(numericCellStyle);
        allCellStyles.add(cellStyleRight);
        for (ReportField field : cellStyles.keySet()) {
            HSSFCellStyle cellStyle = cellStyles.get(field);
            allCellStyles.add(cellStyle);
        }

        // 给单元格设置边框
        short border = HSSFCellStyle.BORDER_THIN;
        // The first call allocates a palette slot for black; later calls find it in colorIndexMap.
        short color = getCustomColorIndex(wb, "#000000");
        for (HSSFCellStyle cellStyle : allCellStyles) {
            setCellStyleBorder(cellStyle, border, color);
        }

        // 填充表头
        HSSFRow headRow = sheet.createRow(fromRow + 1);
        // The header row sits at fromRow + 1, one row below the parameters; j counts only visible
        // headers so names line up with the packed data columns.
        for (short i = 0, j = 0; i < data.getHeaders().size(); i++) {
            if (hiddenFields.containsKey(i + "")) {
                continue;
            }
            ReportField head = data.getHeaders().get(i);
            HSSFCell cell = headRow.createCell(j++, 1);// 文本格式
            cell.setCellValue(new HSSFRichTextString(head.getAlias()));
            cell.setCellStyle(stringCellStyle);
        }
        // 增加横向扩展的数据
        if (jumpStore != null) {
            // Transmit aliases follow the visible columns, starting at totalColumnCount −
            // hiddenColumnCount.
            short i = (short) (totalColumnCount - hiddenColumnCount);
            for (String alias : jumpStore.getTransmitFieldAliasList()) {
                HSSFCell cell = headRow.createCell(i++, 1);
                cell.setCellValue(new HSSFRichTextString(alias));
                cell.setCellStyle(stringCellStyle);
            }
        }

        // Warnings are keyed by data row index, each value a comma-separated list of warning ids.
        Map<Integer, String> warnIdMap = data.getWarnings();
        BusinessViewBO bizView = report.getBusinessView();

        // minRow is the progress scale: the rows left below the data start.
        int minRow = 65535 - fromRow - 2;

        // Data starts two rows below fromRow; chartFormRow starts here and gains one per row,
        // ending one past the last data row.
        int rowB = fromRow + 2;
        chartFormRow = rowB;
        int rowE = 0;
        status.setMessage(ExportMessage.ADD_TO_FILE.toString());
        Iterator<List<CellData>> it = data.getData().iterator();
        for (int i = 0; i < queryMaxRow && it.hasNext() && fromRow + i + 2 <= 65535 && !status.isInterrupted(); i++) {
        	
        	chartFormRow ++;
            List<CellData> row = it.next();
            // A null row ends the method at once, so no merging is done for the rows already
            // written.
            if (row == null) {
                return;
            }

            // Progress grows with the logarithm of the row number, so it moves quickly early and
            // slows later. Example: fromRow 3 gives minRow 65530; at i = 255 the value is 0.90 ×
            // ln 256 / ln 65531 ≈ 0.90 × 5.545 / 11.090 ≈ 0.45.
            status.setProgress(0.90d * (Math.log(i + 1) / Math.log(minRow + 1)));
            String[] warnIds = new String[] {};
            if (warnIdMap.containsKey(i)) {
                warnIds = warnIdMap.get(i).split(",");
            }
            HSSFRow dataRow = sheet.createRow(fromRow + i + 2);
            // rowE tracks the last written data row and bounds the merge passes.
            rowE = fromRow + i + 2;
            for (short j = 0, c = 0; j < row.size(); j++) {
                if (hiddenFields.containsKey(j + "")) {
                    continue;
                }
                CellData cell = row.get(j);
                if (cell == null || cell.getType() == null) {
                    continue;
                }
                // The field id selects the warning formats that name this column.
                String fieldId = data.getHeaders().get(j).getId();
                HSSFCell dataCell = dataRow.createCell(c++);

                switch (cell.getType()) {
                case DATE:
                    dataCell.setCellStyle(getCellStyle(wb, dateCellStyle, bizView, warnIds, fieldId));
                    if (cell.getDateValue() != null) {
                        dataCell.setCellValue(cell.getDisplayValue());
                    } else {
                        dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                    }
                    break;
                case DATETIME:
                    dataCell.setCellStyle(getCellStyle(wb, datetimeCellStyle, bizView, warnIds, fieldId));
                    if (cell.getDateValue() != null) {
                        dataCell.setCellValue(cell.getDisplayValue());
                    } else {
                        dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                    }
                    break;
                case TIME:
                    dataCell.setCellStyle(getCellStyle(wb, timeCellStyle, bizView, warnIds, fieldId));
                    if (cell.getDateValue() != null) {
                        dataCell.setCellValue(cell.getDisplayValue());
                    } else {
                        dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                    }
                    break;
                case STRING:
                    dataCell.setCellStyle(getCellStyle(wb, stringCellStyle, bizView, warnIds, fieldId));
                    dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                    dataCell.setCellValue(new HSSFRichTextString(cell.getDisplayValue()));
                    break;
                case DOUBLE:
                    dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                    // 设置数据格式
                    dataCell.setCellStyle(getCellStyle(wb, numericCellStyle, bizView, warnIds, fieldId));
                    // With "displayValue" the text must parse as a double as it stands, with no
                    // comma stripping here. If the field has a format style, the cell gets that
                    // style and the raw double times the formatter's field scale; otherwise the
                    // parsed text value. Text that does not parse is stored as text and a null
                    // display value leaves the cell blank. Example: raw 0.256 with scale 100
                    // stores 25.6.
                    if (valueType != null && valueType.equalsIgnoreCase("displayValue")) {
                        String dblstr = cell.getDisplayValue();
                        if (dblstr != null) {// 判断dblStr是否number
                            try {
                                double value = Double.parseDouble(dblstr);
                                HSSFCellStyle tempdouble = null;
                                if (j < data.getHeaders().size()) {
                                    tempdouble = cellStyles.get(data.getHeaders().get(j));
                                }
                                if (tempdouble != null) {
                                    double doublevalue = cell.getDoubleValue();
                                    double scale = formater.getFieldScale(data.getHeaders().get(j));
                                    // 重新设置每一列的数据格式
                                    dataCell.setCellStyle(getCellStyle(wb, tempdouble, bizView, warnIds, fieldId));
                                    dataCell.setCellValue(doublevalue * scale);

                                } else {
                                    dataCell.setCellValue(value);
                                }
                            } catch (Exception e) {
                                dataCell.setCellValue(dblstr);
                            }
                        } else {
                            dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                        }
                    } else {
                        double doublevalue = cell.getDoubleValue();
                        dataCell.setCellValue(doublevalue);
                    }

                    break;
                case INTEGER:
                    dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                    // 设置数据格式
                    dataCell.setCellStyle(getCellStyle(wb, numericCellStyle, bizView, warnIds, fieldId));

                    // Same as DOUBLE with Integer.parseInt; the scaled value is the raw int times
                    // the field scale, stored as a double.
                    if (valueType != null && valueType.equalsIgnoreCase("displayValue")) {
                        String intstr = cell.getDisplayValue();
                        if (intstr != null) {
                            try {
                                int value = Integer.parseInt(intstr);
                                HSSFCellStyle tempint = null;
                                if (j < data.getHeaders().size()) {
                                    tempint = cellStyles.get(data.getHeaders().get(j));
                                }
                                if (tempint != null) {
                                    int intvalue = cell.getIntValue();
                                    // 引入数据格式化Scale
                                    double scale = formater.getFieldScale(data.getHeaders().get(j));
                                    // 重新设置每一列的数据格式
                                    dataCell.setCellStyle(getCellStyle(wb, tempint, bizView, warnIds, fieldId));
                                    dataCell.setCellValue(intvalue * scale);
                                } else {
                                    dataCell.setCellValue(value);
                                }
                            } catch (Exception e) {
                                dataCell.setCellValue(intstr);
                            }
                        } else {
                            dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                        }
                    } else {
                        dataCell.setCellValue(cell.getIntValue());
                    }

                    break;
                case LONG : {
                    dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                    dataCell.setCellStyle(getCellStyle(wb, numericCellStyle, bizView, warnIds, fieldId));
                    // LONG follows the INTEGER rule, but the scaled value uses getLongValue; the
                    // display text must still parse as an int to reach the scaled path.
                    if (valueType != null && valueType.equalsIgnoreCase("displayValue")) {
                        String intstr = cell.getDisplayValue();
                        if (intstr != null) {
                            try {
                                int value = Integer.parseInt(intstr);
                                HSSFCellStyle tempint = null;
                                if (j < data.getHeaders().size()) {
                                    tempint = cellStyles.get(data.getHeaders().get(j));
                                }
                                if (tempint != null) {
                                    long intvalue = cell.getLongValue();
                                    double scale = formater.getFieldScale(data.getHeaders().get(j));
                                    dataCell.setCellStyle(getCellStyle(wb, tempint, bizView, warnIds, fieldId));
                                    dataCell.setCellValue(intvalue * scale);
                                } else {
                                    dataCell.setCellValue(value);
                                }
                            } catch (Exception e) {
                                dataCell.setCellValue(intstr);
                            }
                        } else {
                            dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                        }
                    } else {
                        dataCell.setCellValue(cell.getLongValue());
                    }
                    break;
                }
                }
            }
            // 填充穿透的数据
            if (jumpStore != null && jumpStore.getTransmitFieldList().size() > 0) {
                // Key values are read from row by each field's index in report.getAllFields(). The
                // jump store's values are appended right after the visible columns, under their
                // headers.
                List<String> keyId = new ArrayList<String>();
                List<String> keyVal = new ArrayList<String>();
                List<ReportField> fields = report.getAllFields();
                for (int j = 0; j < fields.size(); j++) {
                    String tempId = fields.get(j).getId();
                    if (jumpStore.getRelatedFieldIdMap().values().contains(tempId)) {
                        keyId.add(tempId);
                        keyVal.add(row.get(j).getDisplayValue());
                    }
                }
                List<String> vals = jumpStore.getRowData(keyId, keyVal);
                if (vals != null) {
                    // Counting from the visible column count − 1 and incrementing before each
                    // write puts the first value at the visible count, under the first transmit
                    // alias.
                    short j = (short) (totalColumnCount - hiddenColumnCount - 1);
                    for (int k = 0; k < vals.size(); k++) {
                        j++;
                        String displayValue = vals.get(k);
                        HSSFCell dataCell = dataRow.createCell(j);
                        dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                        dataCell.setCellValue(new HSSFRichTextString(displayValue));
                    }
                }
            }
        }
        status.setMessage(ExportMessage.MERGE_REGION.toString());
        // Merging runs only when at least one data row was written and all three merge keys exist,
        // over packed columns 0..mergeMaxCol − 1.
        if (rowE >= rowB && gridProp.has("mergeMaxCol") && gridProp.has("mergeZ") && gridProp.has("mergeH")) {
            int mergeMaxCol = gridProp.getInt("mergeMaxCol");
            boolean mergeZ = gridProp.getBoolean("mergeZ");
            boolean mergeH = gridProp.getBoolean("mergeH");
            if (mergeZ) {// 竖向合并
                addMergedRegionRowForExcel(sheet, rowB, rowE, 0, mergeMaxCol - 1);
            }
            if (mergeH) {// 横向向合并
                addMergedRegionColForExcel(sheet, rowB, rowE, 0, mergeMaxCol - 1);
                addMergedRegionColGForExcel(sheet, rowB, rowE, 0, mergeMaxCol - 1);
            }
        }
    }

    /**
     * 获取包含预警单元格格式的样式
     * 
     * @param wb
     * @param baseStyle
     * @param bizView
     * @param warnIds
     * @param fieldId
     * @return
     */
    @SuppressWarnings("deprecation")
    private HSSFCellStyle getCellStyle(HSSFWorkbook wb, HSSFCellStyle baseStyle, BusinessViewBO bizView, String[] warnIds, String fieldId) {
        // Returns baseStyle unless a warning listed for this row formats the given field. Warning
        // ids are scanned from last to first and the first warning whose format columns name
        // fieldId wins, so a later id overrides earlier ones. Its background colour, font size,
        // font colour and font style build a new style on top of baseStyle's alignment and data
        // format, cached in cellStyleMap.
        HSSFCellStyle result = baseStyle;
        int len = warnIds.length;
        if (bizView.getWarnings().size() == 0 || len == 0) {
            return result;
        }
        JSONObject format = null;
        // 单元格样式键格式：背景色.字体大小.字体颜色.粗斜体
        for (int i = len - 1; i >= 0; i--) {
            // Unknown warning ids are skipped.
            WarningBO warning = bizView.getWarning(warnIds[i]);
            if (warning == null) {
                continue;
            }
            format = new JSONObject(warning.getFormat());
            JSONObject fmtCols = format.getJSONObject("columns");
            // A format without a columns object cannot match any field, so the scan moves on.
            if (fmtCols == null) {
                format = null;
                continue; // 继续循环
            }
            boolean found = false;
            for (Iterator<String> it = fmtCols.keys(); it.hasNext();) {
                String key = it.next();
                String id = fmtCols.getJSONObject(key).getString("id");
                if (fieldId.equals(id)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
            format = null;
        }
        if (format == null) {
            return result;
        }
        // Warning styles are cached by the key "background index.font size.font color index.font
        // style.base style index", e.g. "9.12.-1.bold.21", where -1 means no color. This keeps one
        // workbook style per distinct look and base style rather than one per cell.
        StringBuilder sb = new StringBuilder();
        short bg = -1;
        if (format.has("backColor") && !StringUtil.isNullOrEmpty(format.getString("backColor"))) {
            bg = getCustomColorIndex(wb, format.getString("backColor"));
        }
        sb.append(bg).append(".");

        // 12 points is the default and matches the size exportToExcel gives every existing
        // workbook font, so a size of 12 alone does not trigger a new font.
        short size = 12;
        if (format.has("fontSize") && !StringUtil.isNullOrEmpty(format.getString("fontSize"))) {
            size = (short) format.getInt("fontSize");
        }
        sb.append(size).append(".");

        short fg = -1;
        if (format.has("frontColor") && !StringUtil.isNullOrEmpty(format.getString("frontColor"))) {
            fg = getCustomColorIndex(wb, format.getString("frontColor"));
        }
        sb.append(fg).append(".");

        String style = "normal";
        if (format.has("fontStyle") && !StringUtil.isNullOrEmpty(format.getString("fontStyle"))) {
            style = format.getString("fontStyle");
        }
        sb.append(style);

        sb.append(".").append(baseStyle.getIndex());
        String key = sb.toString();
        if (cellStyleMap.containsKey(key)) {
            result = cellStyleMap.get(key);
        } else {
            result = wb.createCellStyle();
            result.setAlignment(baseStyle.getAlignment());
            result.setVerticalAlignment(baseStyle.getVerticalAlignment());
            result.setDataFormat(baseStyle.getDataFormat());
            if (bg != -1) {
                // The fill is solid only with a custom background; without one the new style has
                // no fill.
                result.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                result.setFillForegroundColor(bg);
            }
            // A font is created only when size, colour or style differs from the defaults; "bi"
            // sets both bold and italic, and any other unknown style leaves the font plain.
            if (size != 12 || fg != -1 || !"normal".equals(style)) {
                HSSFFont font = wb.createFont();
                // 设置字体（字体/字号/颜色等）
                font.setFontName("宋体");
                font.setFontHeightInPoints(size);
                if (fg != -1) {
                    font.setColor(fg);
                }
                if ("bold".equals(style)) {
                    font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
                } else if ("italic".equals(style)) {
                    font.setItalic(true);
                } else if ("bi".equals(style)) {
                    font.setItalic(true);
                    font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
                }
                result.setFont(font);
            }
            // 设置边框
            setCellStyleBorder(result, HSSFCellStyle.BORDER_THIN, getCustomColorIndex(wb, "#000000"));
            cellStyleMap.put(key, result);
        }
        return result;
    }

    /**
     * 应用边框样式
     * 
     * @param cellStyle
     * @param border
     * @param color
     */
    private void setCellStyleBorder(HSSFCellStyle cellStyle, short border, short color) {
        // Null is accepted because getFieldDataCellStyles maps non-numeric fields to null and
        // those entries reach here.
        if (cellStyle == null) {
            return;
        }
        cellStyle.setBorderBottom(border);
        cellStyle.setBottomBorderColor(color);
        cellStyle.setBorderLeft(border);
        cellStyle.setLeftBorderColor(color);
        cellStyle.setBorderRight(border);
        cellStyle.setRightBorderColor(color);
        cellStyle.setBorderTop(border);
        cellStyle.setTopBorderColor(color);
    }

    /**
     * @param wb
     * @param color
     * @return
     */
    private short getCustomColorIndex(HSSFWorkbook wb, String color) {
        // Maps a #RRGGBB string to a palette index, writing the colour into the workbook palette
        // on first use. A string not exactly seven characters long returns 10 without touching the
        // palette; non-hex digits make Integer.parseInt throw NumberFormatException. Example:
        // "#ff8000" is upper-cased to "#FF8000" and, if new, stored at the current slot, say 8, as
        // 255, 128, 0; the next new colour then gets 9.
        byte[] rgb = new byte[3];
        if (color == null || color.length() != 7) {
            return 10; // 不处理直接返回默认索引
        }
        color = color.toUpperCase();
        if (this.colorIndexMap.containsKey(color)) {
            return colorIndexMap.get(color);
        }

        rgb[0] = (byte) Integer.parseInt(color.substring(1, 3), 16);
        rgb[1] = (byte) Integer.parseInt(color.substring(3, 5), 16);
        rgb[2] = (byte) Integer.parseInt(color.substring(5, 7), 16);
        HSSFPalette palette = wb.getCustomPalette(); // class HSSFPalette ,this object is used to manage the palette for this workbook.
        palette.setColorAtIndex(colorIndex, rgb[0], rgb[1], rgb[2]);
        colorIndexMap.put(color, colorIndex);
        return colorIndex++;
    }

    /**
     * 按字段的数据格式设置数值单元格style
     * 
     * @param wb
     * @param headers
     * @param formater
     * @return
     */
    private Map<ReportField, HSSFCellStyle> getFieldDataCellStyles(HSSFWorkbook wb, List<ReportField> headers, DataFormatBO formater) {

        // Builds a bordered style for each DOUBLE or INTEGER field with the Excel number format
        // DataFormatBO makes for it; a null format leaves POI's general format. Other data types
        // map to null.
        Map<ReportField, HSSFCellStyle> rtn = new HashMap<ReportField, HSSFCellStyle>();
        for (ReportField field : headers) {
            switch (field.getDataType()) {
            case DOUBLE: {

                String doubleformatString = formater.makeExcelFormat(field);
                HSSFCellStyle doubleCellStyle = wb.createCellStyle();
                // 添加组成后的单元格format边框
                setCellStyleBorder(doubleCellStyle, HSSFCellStyle.BORDER_THIN, getCustomColorIndex(wb, "#000000"));
                if (doubleformatString != null) {
                    doubleCellStyle.setDataFormat(wb.createDataFormat().getFormat(doubleformatString));
                }
                rtn.put(field, doubleCellStyle);
                break;
            }
            case INTEGER: {
                String intformatString = formater.makeExcelFormat(field);
                HSSFCellStyle intCellStyle = wb.createCellStyle();
                // 添加组成后的单元格format边框
                setCellStyleBorder(intCellStyle, HSSFCellStyle.BORDER_THIN, getCustomColorIndex(wb, "#000000"));
                if (intformatString != null) {
                    intCellStyle.setDataFormat(wb.createDataFormat().getFormat(intformatString));
                }
                rtn.put(field, intCellStyle);
                break;
            }
            default: {
                rtn.put(field, null);
            }
            }
        }
        return rtn;
    }

    /**
     * 合并单元格<br>
     * 采用递归算法
     * 
     * @param sheet
     * @param rowB
     *            起始行
     * @param rowE
     *            结束行
     * @param colB
     *            起始列
     * @param colE
     *            结束列
     */
    private void addMergedRegionRowForExcel(HSSFSheet sheet, int rowB, int rowE, int colB, int colE) {
        // 如果起始列大于结束列则递归结束
        if (colB > colE) {
            return;
        }
        // In column colB, rows rowB..rowE are split into runs of equal text, compared
        // case-insensitively with missing cells read as empty. Each run of two or more rows is
        // merged and the next column is handled by recursion only inside that run, so a column
        // never merges across a boundary of the column to its left. Example: column 0 holds A, A,
        // B and column 1 holds x, x, x: rows 0–1 merge in column 0, then column 1 merges only rows
        // 0–1. Every row in the range must exist.
        int pB = rowB;
        HSSFRow row = sheet.getRow(rowB);
        HSSFCell cell = row.getCell((short) colB);
        String tempValueB = "";
        if (cell != null) {
            tempValueB = cell.toString();
        }
        int count = 0;
        for (int i = rowB + 1; i <= rowE; i++) {
            count = i;
            row = sheet.getRow(i);
            cell = row.getCell((short) colB);
            String tempValue = "";
            if (cell != null) {
                tempValue = cell.toString();
            }
            if (!tempValueB.equalsIgnoreCase(tempValue)) {
                if (i > pB + 1) {
                    mergedRegionRow(sheet, pB, i - 1, colB);
                    // 对选定的单元格进行列合并
                    addMergedRegionRowForExcel(sheet, pB, i - 1, colB + 1, colE);
                }
                pB = i;
                tempValueB = tempValue;
            }

        }
        // After the loop count is rowE, or 0 when the range has one row, so this closes the last
        // run only when it spans two or more rows.
        if (count >= pB + 1) {
            mergedRegionRow(sheet, pB, count, colB);
            // 对选定的单元格进行列合并
            addMergedRegionRowForExcel(sheet, pB, count, colB + 1, colE);
        }
    }

    /**
     * Adds one vertical region and records the span on the top cell and a covered mark on every
     * cell below it.
     */
    private void mergedRegionRow(HSSFSheet sheet, int rowB, int rowE, int col) {
        HSSFRow row = sheet.getRow(rowB);
        HSSFCell cell = row.getCell((short) col);
        int span = rowE - rowB + 1;
        sheet.addMergedRegion(new Region(rowB, (short) col, rowE, (short) col));
        cellProps.put(cell, new CellProp(span, true, false));
        for (int i = rowB + 1; i <= rowE; i++) {
            row = sheet.getRow(i);
            cell = row.getCell((short) col);
            cellProps.put(cell, new CellProp(1, false, true));
        }
    }

    /**
     * Per row, skips leading columns whose cells carry a merge mark, then merges runs of equal
     * text (case-insensitive) to the right; a marked cell or a text change ends a run, and runs of
     * two or more columns are merged. When the first unmarked column is at or past colE, that row
     * has nothing to merge.
     */
    private void addMergedRegionColForExcel(HSSFSheet sheet, int rowB, int rowE, int colB, int colE) {
        HSSFRow row = null;
        HSSFCell cell = null;
        CellProp cellProp = null;
        for (int i = rowB; i <= rowE; i++) {
            // 跳过已被纵向合并的单元格，找到横向合并的起点
            int tmpColB = 0;
            for (int k = colB; k <= colE; k++) {
                tmpColB = k;
                row = sheet.getRow(i);
                cell = row.getCell((short) k);
                cellProp = cellProps.get(cell);
                if (cellProp != null && (cellProp.hidder || cellProp.rowSpanChange)) {
                    continue;
                } else {
                    break;
                }
            }

            if (tmpColB >= colE) {
                continue;
            }
            int pB = tmpColB;
            row = sheet.getRow(i);
            cell = row.getCell((short) tmpColB);
            String tempValueB = "";
            if (cell != null) {
                tempValueB = cell.toString();
            }

            int count = 0;
            for (int j = tmpColB + 1; j <= colE; j++) {
                count = j;
                row = sheet.getRow(i);
                cell = row.getCell((short) j);
                String tempValue = "";
                if (cell != null) {
                    tempValue = cell.toString();
                }
                cellProp = cellProps.get(cell);
                if (!tempValueB.equalsIgnoreCase(tempValue) || (cellProp != null && (cellProp.hidder || cellProp.rowSpanChange))) {
                    if (j > pB + 1) {
                        mergedRegionCol(sheet, i, pB, j - 1);
                    }
                    pB = j;
                    tempValueB = tempValue;
                }
            }

            if (count >= pB + 1) {
                mergedRegionCol(sheet, i, pB, count);
            }
        }
    }

    /**
     * Second horizontal pass for cells that already carry a row span from the vertical pass. A
     * cell whose recorded span is 1 or less only moves the run start forward. Otherwise a run ends
     * when the span differs or when the values differ.
     * Runs of two or more columns are merged through mergedRegionCol.
     */
    private void addMergedRegionColGForExcel(HSSFSheet sheet, int rowB, int rowE, int colB, int colE) {
        HSSFRow row = null;
        HSSFCell cell = null;
        CellProp cellProp = null;
        // Example: cells A (span 2), A (span 2), B (span 1) in one row: the run opens at column 0,
        // column 1 matches in text and span, column 2 differs in span, so columns 0–1 are merged.
        // Only the top cell of a vertical merge has a span above 1, since covered cells are marked
        // with span 1.
        for (int i = rowB; i <= rowE; i++) {

            int tmpColB = colB;
            int pB = tmpColB;
            row = sheet.getRow(i);
            cell = row.getCell((short) tmpColB);
            String tempValueB = "";
            if (cell != null) {
                tempValueB = cell.toString();
            }
            cellProp = cellProps.get(cell);
            int rowSpanB = 1;
            if (cellProp != null) {
                rowSpanB = cellProp.span;
            }
            int count = 0;
            for (int j = tmpColB + 1; j <= colE; j++) {
                count = j;
                row = sheet.getRow(i);
                cell = row.getCell((short) j);
                cellProp = cellProps.get(cell);
                String tempValue = "";
                if (cell != null) {
                    tempValue = cell.toString();
                }
                int tempRowSpan = 1;
                if (cellProp != null) {
                    tempRowSpan = cellProp.span;
                }
                if (rowSpanB <= 1) {
                    pB = j;
                    tempValueB = tempValue;
                    rowSpanB = tempRowSpan;
                } else if (!tempValueB.equals(tempValue) || rowSpanB != tempRowSpan) {
                    if (j > pB + 1) {
                        mergedRegionCol(sheet, i, pB, j - 1);
                    }
                    pB = j;
                    tempValueB = tempValue;
                    rowSpanB = tempRowSpan;
                }
            }

            if (count >= pB + 1) {
                mergedRegionCol(sheet, i, pB, count);
            }
        }
    }

    /**
     * Adds a one-row region from colB to colE, gives the first cell span 1 with the head mark and
     * marks the rest as covered.
     */
    private void mergedRegionCol(HSSFSheet sheet, int rowIndex, int colB, int colE) {
        HSSFRow row = sheet.getRow(rowIndex);
        HSSFCell cell = row.getCell((short) colB);
        sheet.addMergedRegion(new Region(rowIndex, (short) colB, rowIndex, (short) colE));
        cellProps.put(cell, new CellProp(1, true, false));
        for (int i = colB + 1; i <= colE; i++) {
            row = sheet.getRow(rowIndex);
            cell = row.getCell((short) i);
            cellProps.put(cell, new CellProp(1, false, true));
        }
    }

    /**
     * Collects an image stream and size per chart, then anchors the images as pictures one below
     * another. With chartDataInfo from the client, entries are split on the literal separator, the
     * first min(charts, entries) are parsed, those with a known chartId go in report chart order
     * and the rest follow in arrival order; entries with empty data are skipped. Without it, each
     * chart is rendered on the server from grid data, and charts that fail to render are skipped.
     */
    private void generateChartsToExcel(SimpleReportBO report, String clientId, HSSFWorkbook workbook, HSSFSheet sheet, String chartDataInfo,String chartAlign) throws IOException {
        List<Chart> charts = report.getCharts();
        if (charts == null || charts.size() == 0) {
            return;
        }
        GridData gridData = report.getGridData(0);
        List<ByteArrayOutputStream> chartStreams = new ArrayList<ByteArrayOutputStream>();
        List<int[]> sizes = new ArrayList<int[]>();
        // The text "null" counts as absent, just like an empty string.
        if(!StringUtil.isNullOrEmpty(chartDataInfo)&&!"null".equals(chartDataInfo)){
            int len = charts.size();
            Map<String, Integer> chartIndex = new HashMap<String, Integer>();
            for (int i = 0; i < len; i++) {
                chartIndex.put(charts.get(i).getId(), i);
            }
            String[] dataInfos = chartDataInfo.split("!@#%&!@#%&");
            int count = Math.min(len, dataInfos.length);
            JSONObject[] jsonArrs = new JSONObject[len];
            List<JSONObject> noIdObjs = new ArrayList<JSONObject>();
            for (int i = 0; i < count; i++) {
                JSONObject json = new JSONObject(dataInfos[i]);
                String data = json.getString("data");
                if (StringUtil.isNullOrEmpty(data)) {
                    log.warn("missing chart data.");
                    continue;
                }
                String chartId = json.has("chartId") ? json.getString("chartId") : null;
                if (StringUtil.isNullOrEmpty(chartId) || !chartIndex.containsKey(chartId)) {
                    noIdObjs.add(json);// 不能确定位置的
                    continue;
                }
                int index = chartIndex.get(chartId);
                jsonArrs[index] = json;
            }
            List<JSONObject> jsonObjs = new ArrayList<JSONObject>();
            for (int i = 0; i < len; i++) {
                if (jsonArrs[i] != null) {
                    jsonObjs.add(jsonArrs[i]);
                }
            }
            jsonObjs.addAll(noIdObjs);
            for (JSONObject json : jsonObjs) {
                String data = json.getString("data");
                String bgcolor = json.getString("bgcolor");
                int width = json.getInt("width");
                int height = json.getInt("height");
                ByteArrayOutputStream baos = FusionChartUtil.chartDataToStream(data, bgcolor, width, height);
                sizes.add(new int[] {width, height });
                chartStreams.add(baos);
            }
            
        }else{
            for (Chart chart : charts) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                String fileName = chart.getDefine().getChartFile();
                // A missing width or height defaults to 300; a non-numeric one throws
                // NumberFormatException.
                int width = chart.getDefine().getWidth() == null ? 300 : Integer.parseInt(chart.getDefine().getWidth());
                int height = chart.getDefine().getHeight() == null ? 300 : Integer.parseInt(chart.getDefine().getHeight());
                String dataXML = null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    GetFusionChartXml fusionChartService = new GetFusionChartXml();
                    fusionChartService.writeXML(chart, report.getAllFields(), gridData, out);
                    // The XML buffer is decoded as UTF-16 before being handed to the chart
                    // service.
                    dataXML = out.toString("UTF-16");
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                boolean success = GaltaNorModule.getInstance().getChartService().simpleSaveAsImage(os, fileName, width, height, dataXML);
                os.close();
                if (!success) {
                    continue;
                }
                sizes.add(new int[] { width, height });
                chartStreams.add(os);
            }
        }
        
        if (chartStreams.size() == 0) {
            return;
        }
        returnStartRow = 0;
        int startRow = 0;
        // chartFormRow 0 means no grid step set it, so charts start two rows below the grid's row
        // count.
        if(chartFormRow==0){
        	 startRow = gridData.getRowsCount() + 2; // 图形起始行
        }else{
        	 startRow = chartFormRow;
        }
        // "bottom" puts charts in column 0 below the grid; any other value puts them from row 0 at
        // the column index equal to the report's field count, beside the grid. chartAlign must not
        // be null.
        int startCol = report.getAllFields().size(); // 图形起始列
        if(chartAlign.equals("bottom")){
        	startCol = 0    ;
        }else{
           startRow = 0 ;	
        }
        
        returnStartRow = startRow;
        
        HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
        for (int i = 0; i < chartStreams.size(); i++) {
            ByteArrayOutputStream stream = chartStreams.get(i);
            int width = sizes.get(i)[0];
            int height = sizes.get(i)[1];
            // Each picture spans ceil(height / 20) rows and ceil(width / 70) columns. Example: 300
            // × 300 gives exactly 15 rows and 300 / 70 = 4 with a remainder, so 5 columns; the
            // next picture starts 15 rows lower.
            int fixRow = (height % 20 == 0) ? 0 : 1; // 行偏移
            int fixCol = (width % 70 == 0) ? 0 : 1; // 列偏移
            int rowL = (height / 20) + fixRow; // 经验值
            int colL = (width / 70) + fixCol; // 经验值
            System.out.println("returnStartRow="+returnStartRow);
            // anchor格式： new HSSFClientAnchor(int dx1, int dy1, int dx2, int dy2, short col1, int row1, short col2, int row2)
            HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) (0 + startCol), returnStartRow, (short) (colL + startCol), returnStartRow + rowL);
            // Every stream is added with the JPEG picture type.
            patriarch.createPicture(anchor, workbook.addPicture(stream.toByteArray(), HSSFWorkbook.PICTURE_TYPE_JPEG));
            returnStartRow += rowL;
        }
    }

    /**
     * Lays the parameter layout out as a borderless table of "name：value" strings, one table row
     * per layout row that shows at least one parameter. Non-display parameter ids are added to
     * needHiddenParamIds, so a set passed by the caller is modified. Table width grows by 25
     * percent per column up to 100: one column gives 25, two 50, three 75, four or more 100.
     * Columns share the width equally and shorter rows are padded with empty cells.
     */
    private void exportParametersToDoc(Document doc, SimpleReportBO report, ExportStatus status, Set<String> needHiddenParamIds) throws IOException, DocumentException {
        List<ReportParameterBO> params = report.getAllParams();
        if (params == null || params.size() == 0) {
            return;
        }
        if (needHiddenParamIds == null) {
            needHiddenParamIds = new HashSet<String>();
        }
        for (ReportParameterBO param : params) {
            if (!param.isDisplay()) {
                needHiddenParamIds.add(param.getId());
            }
        }
        int colCount = 0;
        List<List<String>> datas = new ArrayList<List<String>>();
        String paramLayout = report.getBusinessView().getParamLayout();
        JSONArray a = JSONArray.fromString(paramLayout);
        for (int i = 0; i < a.length(); i++) {// 行遍历
            JSONArray b = a.getJSONArray(i);
            int cc = 0;
            List<String> data = new ArrayList<String>();
            for (int j = 0; j < b.length(); j++) {// 列遍历
                JSONObject p = b.getJSONObject(j);
                String id = p.getString("id");
                if (id.equals("EMPTY") || needHiddenParamIds.contains(id))
                    continue;// 排除占位参数
                if (!id.startsWith("APPARAM.")) {
                    ReportParameterBO param = report.getParamById(id);
                    String name = param.getAlias();
                    if (StringUtil.isNullOrEmpty(name)) {
                        name = param.getName();
                    }
                    String value = param.getDisplayValue();
                    if (StringUtil.isNullOrEmpty(value)) {
                        value = param.getValue();
                    }
                    data.add(name + "：" + value);
                } else {
                    // APPARAM. ids are read from the parameter panel by reflection, with the same
                    // fallback and error code as the Excel parameter rows.
                    IParameter param = report.getParameterPanel().getParams().get(id);
                    String name = param.getAlias();
                    if (StringUtil.isNullOrEmpty(name)) {
                        name = param.getName();
                    }
                    String value = null;
                    try {
                        value = (String) param.getClass().getMethod("getCurrentDisplayValue").invoke(param);
                        if (StringUtil.isNullOrEmpty(value)) {
                            value = (String) param.getClass().getMethod("getCurrentValue").invoke(param);
                        }
                    } catch (IllegalArgumentException e) {
                        throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                    } catch (SecurityException e) {
                        throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                    } catch (IllegalAccessException e) {
                        throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                    } catch (InvocationTargetException e) {
                        throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                    } catch (NoSuchMethodException e) {
                        throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
                    }
                    data.add(name + "：" + value);
                }
                cc++;
            }
            // Layout rows with nothing shown are dropped; colCount becomes the length of the
            // longest remaining row.
            if (cc == 0) {
                continue;
            }
            if (cc > colCount) {
                colCount = cc;
            }
            datas.add(data);
        }
        if (datas.size() > 0) {
            String clientConfig = report.getClientConfig();
            if (StringUtil.isNullOrEmpty(clientConfig)) {
                report.setClientConfig("{}");
            }
            JSONObject configObj = new JSONObject(report.getClientConfig());
            JSONObject gridProp = configObj.has("gridProp") ? configObj.getJSONObject("gridProp") : new JSONObject();
            int tableHAlign = gridProp.has("alignCenter") && gridProp.getBoolean("alignCenter") ? Element.ALIGN_CENTER : Element.ALIGN_LEFT;
            double normalWidth = 100d / colCount;
            int totalCols = colCount ;
            Table table = new Table(totalCols);
            table.setAlignment(tableHAlign);
            float[] widths = new float[totalCols];
            for (int i = 0; i < totalCols; i++) {
                double width;
                width = normalWidth;
                widths[i] = (float) width;
            }
            int cc = colCount;
            float tWidth = 0f;
            while (cc-- > 0 && tWidth < 100) {
                tWidth += 25f;
            }
            table.setWidth(tWidth);
            table.setWidths(widths);
            table.setBorderColor(Color.WHITE);
            for (int row = 0; row < datas.size(); row++) {
                List<String> data = datas.get(row);
                int len = data.size();
                for (int col = 0; col < totalCols; col++) {
                    // Interruption returns before the table is added, so no partial parameter
                    // table reaches the document.
                    if (status.isInterrupted()) {
                        return;
                    }
                    String text = col < len && data.get(col) != null ? data.get(col) : "";
                    ExportUtil.BofChunk chunk = ExportUtil.getInstance().new BofChunk(text);
                    Cell cell = new Cell(chunk);
                    cell.setBorderColor(Color.WHITE);
                    table.addCell(cell);
                }
            }
            doc.add(table);
            doc.add(ExportUtil.getInstance().new BofParagraph(" "));
        }
    }

    /**
     * Builds one iText table: a styled header row, then one row per data row with alternating
     * backgrounds, optional vertical and horizontal merges over the first mergeMaxCol columns, and
     * jump-store values after the visible columns. Colours, font sizes and styles come from
     * gridProp with fixed defaults, and pixel sizes are converted to points.
     */
    private void exportGridDataToDoc(Document doc, SimpleReportBO report, ExportStatus status) throws IOException, DocumentException {
        GridData gridData = report.getGridData(0);
        List<ReportField> headers = gridData.getHeaders();
        int totalColumnCount = headers.size();
        if (headers == null || totalColumnCount == 0) {
            return;
        }
        JumpStore jumpStore = report.getColJumpStore();

        String clientConfig = report.getClientConfig();
        if (StringUtil.isNullOrEmpty(clientConfig)) {
            report.setClientConfig("{}");
        }
        JSONObject configObj = new JSONObject(report.getClientConfig());
        JSONObject gridProp = configObj.has("gridProp") ? configObj.getJSONObject("gridProp") : new JSONObject();
        JSONObject fieldProps = gridProp.has("fieldProps") ? gridProp.getJSONObject("fieldProps") : new JSONObject();
        Map<String, String> hiddenFields = new HashMap<String, String>();
        for (int i = 0; i < totalColumnCount; i++) {
            String fieldId = headers.get(i).getId();
            if (fieldProps.has(fieldId)) {
                JSONObject propObj = fieldProps.getJSONObject(fieldId);
                String k = "visible";
                if (propObj.has(k) && !propObj.getBoolean(k)) { // 隐藏
                    hiddenFields.put(i + "", fieldId);
                }
            }
        }
        int hiddenColumnCount = hiddenFields.size();
        int colCount = totalColumnCount - hiddenColumnCount;
        int transCount = 0;
        if (jumpStore != null) {
            transCount = jumpStore.getTransmitFieldList().size();
        }
        colCount += transCount;

        // With every column hidden and no transmit fields, the export stops with
        // EXPORT_REPORT_COLUMN_NOT_FOUND.
        if (colCount <= 0) { // 一列数据都没有的情况
            throw new BOFException(GaltaNorErrorCode.EXPORT_REPORT_COLUMN_NOT_FOUND);
        }

        Table table = new Table(colCount);
        table.setPadding(4F);
        float[] columnWidth = new float[colCount];
        int[] columnAlign = new int[colCount]; // 列对齐方式
        float totalWidth = 0F;
        int j = 0;
        // j counts only visible columns so widths and alignments line up with table columns;
        // alignment "LEFT" or "RIGHT" maps directly, any other value centres, and columns without
        // props are left-aligned at width 80.
        for (int i = 0; i < totalColumnCount + transCount; i++) {
            if (hiddenFields.containsKey(i + "")) {
                continue;
            }
            boolean setted = false;
            if (i < totalColumnCount) {
                String outFieldId = headers.get(i).getId();
                if (fieldProps.has(outFieldId)) {
                    JSONObject propObj = fieldProps.getJSONObject(outFieldId);
                    columnWidth[j] = ExportUtil.getRelativeWidth(propObj.has("width") ? propObj.getInt("width") : 80F);
                    if (propObj.has("align")) {
                        String align = propObj.getString("align");
                        columnAlign[j] = "LEFT".equals(align) ? Element.ALIGN_LEFT : "RIGHT".equals(align) ? Element.ALIGN_RIGHT : Element.ALIGN_CENTER;
                    } else {
                        columnAlign[j] = Element.ALIGN_LEFT;
                    }
                    setted = true;
                }
            }
            if (!setted) { // 穿透栏目没有设置单元格属性
                columnWidth[j] = ExportUtil.getRelativeWidth(80F);
                columnAlign[j] = Element.ALIGN_LEFT;
            }
            totalWidth += columnWidth[j];
            j++;
        }
        // The table width is set only when the columns together reach the page width, letting wide
        // grids run past 100 percent. Example: a total of 900 on an 842-wide page gives about
        // 106.9 percent.
        float widthPercent = (totalWidth * 100 / doc.getPageSize().getWidth());
        if (widthPercent >= 100) {
            table.setWidth(widthPercent);
        }
        table.setWidths(columnWidth);

        int tableHAlign = gridProp.has("alignCenter") && gridProp.getBoolean("alignCenter") ? Element.ALIGN_CENTER : Element.ALIGN_LEFT;
        table.setAlignment(tableHAlign);

        // 表头属性
        String hbc = gridProp.has("headerBackgroundColor") ? gridProp.getString("headerBackgroundColor") : "#E6EBFF"; // 默认
        Color headerBgColor = StringUtil.parseToColor(hbc);
        String hfc = gridProp.has("headerFontColor") ? gridProp.getString("headerFontColor") : "#000000";
        Color headerFontColor = StringUtil.parseToColor(hfc);
        String headerFontSize = gridProp.has("headerFontSize") ? gridProp.getString("headerFontSize") : "12";
        float size = ExportUtil.getPointByPixel(Float.parseFloat(headerFontSize));
        String headerFontStyle = gridProp.has("headerFontStyle") ? gridProp.getString("headerFontStyle") : "normal"; // 默认
        // "bi" is bold italic, "bold" and "italic" map directly, anything else is normal.
        int style = "bi".equals(headerFontStyle) ? Font.BOLDITALIC : "bold".equals(headerFontStyle) ? Font.BOLD : "italic".equals(headerFontStyle) ? Font.ITALIC
                : Font.NORMAL;

        List<String> headerTexts = new ArrayList<String>();
        for (int i = 0; i < totalColumnCount; i++) {
            if (hiddenFields.containsKey(i + "")) {
                continue;
            }
            ReportField field = headers.get(i);
            String text = field.getAlias();
            headerTexts.add(text);
        }
        // 穿透部分表头数据
        if (transCount > 0) {
            for (String text : jumpStore.getTransmitFieldAliasList()) {
                headerTexts.add(text);
            }
        }
        // Header texts are padded so the header always has colCount cells, keeping the table grid
        // aligned.
        while (headerTexts.size() < colCount) { // 空字符串补齐列数目
            headerTexts.add("");
        }
        for (int i = 0; i < colCount; i++) {
            String headerText = headerTexts.get(i) == null ? "" : headerTexts.get(i);
            Cell cell = new Cell(ExportUtil.getInstance().new BofPhrase(headerText, size, style, headerFontColor));
            cell.setBackgroundColor(headerBgColor);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
        }

        // 单元格合并属性
        int mergeMaxCol = gridProp.has("mergeMaxCol") ? gridProp.getInt("mergeMaxCol") : 0;
        boolean mergeZ = gridProp.has("mergeZ") ? gridProp.getBoolean("mergeZ") : false;
        boolean mergeH = gridProp.has("mergeH") ? gridProp.getBoolean("mergeH") : false;
        // 未启用任何合并时不合并
        if (!mergeZ && !mergeH) {
            mergeMaxCol = 0;
        }

        // Merges cover data rows 0..size − 1 and columns 0..mergeMaxCol − 1; mergeMaxCol 0 gives
        // colE −1, which turns merging off.
        int rowB = 0;
        int rowE = gridData.getData().size() - 1;
        int colB = 0;
        int colE = mergeMaxCol - 1;
        int[] range = new int[] { rowB, colB, rowE, colE };
        List<List<CellDataWrapper>> wrappers = new ArrayList<List<CellDataWrapper>>();
        // cellDataToWrapper is skipped for an empty grid, leaving an empty row list and a
        // header-only table.
        if (gridData.getData().size() > 0) {
            wrappers = cellDataToWrapper(gridData.getData(), status, mergeMaxCol, mergeZ, mergeH, range);
        }

        // 数据属性
        String bgc = gridProp.has("bgColor") ? gridProp.getString("bgColor") : "#FCFAF6"; // 默认
        Color bgColor = StringUtil.parseToColor(bgc);
        String spc = gridProp.has("spColor") ? gridProp.getString("spColor") : "#E6EBFF"; // 默认
        Color spColor = StringUtil.parseToColor(spc);
        String dataFontSize = gridProp.has("fontSize") ? gridProp.getString("fontSize") : "12";
        float fontSize = ExportUtil.getPointByPixel(Float.parseFloat(dataFontSize));
        String gdc = gridProp.has("gridDataFontColor") ? gridProp.getString("gridDataFontColor") : "#000000";
        Color gridDataFontColor = StringUtil.parseToColor(gdc);
        // 导出进度
        int rowCount = wrappers.size();
        // Progress runs linearly from whatever the caller reached (0.05 in exportToDocument) to
        // 0.85 over the rows.
        double baseProgress = status.getProgress();
        double targetProgress = 0.85d;
        double deltaProgress = targetProgress - baseProgress;
        for (int i = 0; i < wrappers.size(); i++) {
            if (status.isInterrupted()) {
                break;
            }
            List<CellDataWrapper> cellWrappers = wrappers.get(i);
            status.setProgress(baseProgress + deltaProgress * i / rowCount);
            List<String> rowTexts = new ArrayList<String>();
            List<CellDataWrapper> shownWrappers = new ArrayList<CellDataWrapper>();
            for (int ii = 0; ii < cellWrappers.size(); ii++) {
                if (hiddenFields.containsKey(ii + "")) {
                    continue;
                }
                CellDataWrapper cellWrapper = cellWrappers.get(ii);
                shownWrappers.add(cellWrapper);
                String text = cellWrapper.getCellData().getDisplayValue();
                rowTexts.add(text);
            }
            // 穿透部分的数据
            if (transCount > 0) {
                // Key values are looked up by each related field's index in getAllFields on this
                // row's wrappers; the returned texts follow the visible cells.
                List<String> keyId = new ArrayList<String>();
                List<String> keyVal = new ArrayList<String>();
                List<ReportField> fields = report.getAllFields();
                for (int j1 = 0; j1 < fields.size(); j1++) {
                    String tempId = fields.get(j1).getId();
                    if (jumpStore.getRelatedFieldIdMap().values().contains(tempId)) {
                        keyId.add(tempId);
                        keyVal.add(cellWrappers.get(j1).getCellData().getDisplayValue());
                    }
                }
                List<String> texts = jumpStore.getRowData(keyId, keyVal);
                if (texts != null) {
                    rowTexts.addAll(texts);
                }
            }
            while (rowTexts.size() < colCount) { // 空字符串补齐列数目
                rowTexts.add("");
            }
            for (int j1 = 0; j1 < colCount; j1++) {
                String text = rowTexts.get(j1) == null ? "" : rowTexts.get(j1);
                Cell cell = new Cell(ExportUtil.getInstance().new BofPhrase(text, fontSize, -1, gridDataFontColor));
                // Merge columns use the header background; other cells alternate, even rows
                // bgColor and odd rows spColor.
                Color color = j1 < mergeMaxCol ? headerBgColor : (i % 2 == 0 ? bgColor : spColor); // 如果是合并列，使用表头背景色
                cell.setBackgroundColor(color);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                if (j1 < shownWrappers.size()) {
                    CellDataWrapper wrapper = shownWrappers.get(j1);
                    // A cell covered by a span is not added at all, because the spanning cell
                    // added earlier already takes its place in the table; its alignment is not set
                    // either.
                    if (!wrapper.isVisible()) { // 隐藏的单元格
                        continue;
                    }
                    if (wrapper.getRowSpan() > 1) {
                        cell.setRowspan(wrapper.getRowSpan());
                    }
                    if (wrapper.getColSpan() > 1) {
                        cell.setColspan(wrapper.getColSpan());
                    }
                }
                cell.setHorizontalAlignment(columnAlign[j1]);
                table.addCell(cell);
            }
        }
        doc.add(table);
        doc.add(ExportUtil.getInstance().new BofParagraph(" "));
    }

    /**
     * Renders chart images from client-sent chart data or on the server, then packs them into
     * rows, one borderless full-width table per row. Images go left to right, and a new row starts
     * when the next image's raw width would pass the page width; each image reserves its width
     * plus 5. Each image is scaled to its relative width, capped at page width minus 80 with the
     * aspect ratio kept, and short rows are padded with blank cells.
     */
    private void exportChartsToDoc(Document doc, SimpleReportBO report, ExportStatus status, String chartDataInfo) throws IOException, DocumentException {
        List<Chart> charts = report.getCharts();
        if (charts == null || charts.size() == 0) {
            return;
        }
        float docWidth = doc.getPageSize().getWidth();
        float offset = 80f; // 图表宽度相对页面宽度的预留边距
        List<Image> images = new ArrayList<Image>();

        if(!StringUtil.isNullOrEmpty(chartDataInfo)&&!"null".equals(chartDataInfo)){
            int len = charts.size();
            Map<String, Integer> chartIndex = new HashMap<String, Integer>();
            for (int i = 0; i < len; i++) {
                chartIndex.put(charts.get(i).getId(), i);
            }
            // Entries are matched to charts by chartId the same way as in generateChartsToExcel.
            String[] dataInfos = chartDataInfo.split("!@#%&!@#%&");
            int count = Math.min(len, dataInfos.length);
            JSONObject[] jsonArrs = new JSONObject[len];
            List<JSONObject> noIdObjs = new ArrayList<JSONObject>();
            for (int i = 0; i < count; i++) {
                JSONObject json = new JSONObject(dataInfos[i]);
                String data = json.getString("data");
                if (StringUtil.isNullOrEmpty(data)) {
                    log.warn("missing chart data.");
                    continue;
                }
                String chartId = json.has("chartId") ? json.getString("chartId") : null;
                if (StringUtil.isNullOrEmpty(chartId) || !chartIndex.containsKey(chartId)) {
                    noIdObjs.add(json);// 不能确定位置的
                    continue;
                }
                int index = chartIndex.get(chartId);
                jsonArrs[index] = json;
            }
            List<JSONObject> jsonObjs = new ArrayList<JSONObject>();
            for (int i = 0; i < count; i++) {
                if (jsonArrs[i] != null) {
                    jsonObjs.add(jsonArrs[i]);
                }
            }
            jsonObjs.addAll(noIdObjs);
            for (JSONObject json : jsonObjs) {
                if (status.isInterrupted()) {
                    return;
                }
                String data = json.getString("data");
                String bgcolor = json.getString("bgcolor");
                int width = json.getInt("width");
                int height = json.getInt("height");
                ByteArrayOutputStream baos = FusionChartUtil.chartDataToStream(data, bgcolor, width, height);
                Image image = streamToImage(baos, width, height);
                images.add(image);
            }
         
        }else{
            for (Chart chart : charts) {
                if (status.isInterrupted()) {
                    return;
                }
                ChartDefine chartDefine = chart.getDefine();
                String w = chartDefine.getWidth();
                int width = w == null ? 300 : Integer.parseInt(w);
                String h = chartDefine.getHeight();
                int height = h == null ? 300 : Integer.parseInt(h);
                // chartToStream returns null when the chart service cannot render, and that chart
                // is left out with a warning.
                ByteArrayOutputStream baos = chartToStream(report, chart, width, height);
                if (baos == null) {
                    log.warn("missing chart: " + chart.getDefine().getTitle());
                    continue;
                }
                Image image = streamToImage(baos, width, height);
                images.add(image);
            }
        }

        if (images.size() > 0) {
            float lastX = 0;
            int colCount = 0;
            float space = 5;
            float pageWidth = doc.getPageSize().getWidth();
            List<List<Image>> imgTable = new ArrayList<List<Image>>();
            List<Image> imgRow = new ArrayList<Image>();
            int len = images.size();
            for (int i = 0; i < len; i++) {
                Image img = images.get(i);
                float width = img.getWidth();
                if (lastX + width > pageWidth) { // 一页放不下，另起一行
                    int cc = imgRow.size();
                    if (cc > 0) {
                        imgTable.add(imgRow);
                        if (cc > colCount) {
                            colCount = cc;
                        }
                        imgRow = new ArrayList<Image>();
                        lastX = 0;
                    }
                }
                imgRow.add(img);
                lastX += width + space;
                // The last image always closes the current row; colCount is the widest row so
                // every row table has the same number of columns.
                if (i == len - 1) {
                    imgTable.add(imgRow);
                    if (imgRow.size() > colCount) {
                        colCount = imgRow.size();
                    }
                }
            }
            for (List<Image> imgs : imgTable) {
                Table table = new Table(colCount);
                table.setWidth(100F);
                table.setAlignment(Element.ALIGN_LEFT);
                table.setBorderColor(Color.WHITE);
                for (int i = 0; i < colCount; i++) {
                    if (status.isInterrupted()) {
                        return;
                    }
                    Cell cell = null;
                    if (i < imgs.size()) {
                        Image img = imgs.get(i);
                        float w = img.getWidth();
                        float newWidth = ExportUtil.getRelativeWidth(w);
                        if (newWidth > (docWidth - offset)) {
                            newWidth = docWidth - offset;
                        }
                        float h = img.getHeight();
                        // The height follows the width change. Example: on a 595-wide page the cap
                        // is 515, and a 600 × 400 image capped to 515 gets 400 × 515 / 600 ≈
                        // 343.3.
                        float newHeight = (float) (h * newWidth * 1d / w);
                        img.scaleToFit(newWidth, newHeight);
                        cell = new Cell(img);
                    } else { // 没有图表的话不要缺失内容
                        cell = new Cell(" ");
                    }
                    cell.setBorderColor(Color.WHITE);
                    table.addCell(cell);
                }
                doc.add(table);
            }
            doc.add(ExportUtil.getInstance().new BofParagraph(" "));
        }
    }

    /**
     * Wraps every cell in a CellDataWrapper, then marks spans and hidden cells over range {rowB,
     * colB, rowE, colE} when mergeMaxCol is positive. Vertical merging runs first because the
     * horizontal passes read the visibility and row spans it sets. A null data list returns null.
     */
    private List<List<CellDataWrapper>> cellDataToWrapper(List<List<CellData>> datas, ExportStatus status, int mergeMaxCol, boolean mergeZ, boolean mergeH, int[] range) {
        if (datas == null) {
            return null;
        }
        List<List<CellDataWrapper>> result = new ArrayList<List<CellDataWrapper>>();
        for (List<CellData> cellDatas : datas) {
            List<CellDataWrapper> wrappers = new ArrayList<CellDataWrapper>();
            for (CellData cellData : cellDatas) {
                wrappers.add(new CellDataWrapper(cellData));
            }
            result.add(wrappers);
        }
        if (mergeMaxCol > 0 && range.length > 3) {
            int rowB = range[0];
            int colB = range[1];
            int rowE = range[2];
            int colE = range[3];
            if (mergeZ) {// 竖向合并
                addMergedRegionRowForDoc(result, status, rowB, rowE, colB, colE);
            }
            if (mergeH) {// 横向向合并
                addMergedRegionColForDoc(result, status, rowB, rowE, colB, colE);
                addMergedRegionColGForDoc(result, status, rowB, rowE, colB, colE);
            }
        }
        return result;
    }

    /**
     * Replaces each call of the listed template functions in text with its TemplateFunction
     * result, keeping the call text where the result is null. The match runs non-greedily to the
     * first closing parenthesis, so arguments cannot contain ')'. Example: "By CurrentUserName()
     * at CurrentTime()" has both calls replaced. quoteReplacement keeps $ and \ in results
     * literal. Null or empty text comes back unchanged, and an interrupted export returns null.
     */
    private String replaceAllFunc(SimpleReportBO report, ExportStatus status, String text) {
        if (StringUtil.isNullOrEmpty(text)) {
            return text;
        }
        TemplateFunction tf = new TemplateFunction();
        tf.setCurrentReport(report);
        // 表头表尾可使用的函数
        String regex = "(CurrentUserAlias|CurrentUserName|CurrentReportName|CurrentUserGroupName|CurrentUserID|CurrentTime|GetParamValue|CurrentUserDefaultDepartmentName)\\(.*?\\)";
        StringBuffer sb = new StringBuffer();
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (status.isInterrupted()) {
                return null;
            }
            String formula = matcher.group();
            String ret = tf.execute(formula);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(ret == null ? formula : ret));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Same run-and-recurse scheme as addMergedRegionRowForExcel, on the wrappers, comparing
     * display values with StringUtil.equalsIgnoreCase; interruption is checked at every recursion
     * step.
     */
    private void addMergedRegionRowForDoc(List<List<CellDataWrapper>> wrappers, ExportStatus status, int rowB, int rowE, int colB, int colE) {
        if (status.isInterrupted()) {
            return;
        }
        if (colB > colE) {
            return;
        }
        int pB = rowB;
        String tempValueB = wrappers.get(rowB).get(colB).getCellData().getDisplayValue();
        int count = 0;
        for (int i = rowB + 1; i <= rowE; i++) {
            count = i;
            String tempValue = wrappers.get(i).get(colB).getCellData().getDisplayValue();
            if (!StringUtil.equalsIgnoreCase(tempValueB, tempValue)) {
                if (i > pB + 1) {
                    mergedRegionRow(wrappers, pB, i - 1, colB);
                    // 对选定的单元格进行列合并
                    addMergedRegionRowForDoc(wrappers, status, pB, i - 1, colB + 1, colE);
                }
                pB = i;
                tempValueB = tempValue;
            }
        }

        if (count >= pB + 1) {
            mergedRegionRow(wrappers, pB, count, colB);
            // 对选定的单元格进行列合并
            addMergedRegionRowForDoc(wrappers, status, pB, count, colB + 1, colE);
        }
    }

    /**
     * Sets the row span on the top wrapper and hides the wrappers below it in that column.
     */
    private void mergedRegionRow(List<List<CellDataWrapper>> wrappers, int rowB, int rowE, int col) {
        int rowSpan = rowE - rowB + 1;
        wrappers.get(rowB).get(col).setRowSpan(rowSpan);
        for (int i = rowB + 1; i <= rowE; i++) {
            wrappers.get(i).get(col).setVisible(false);
        }
    }

    /**
     * Per row, starts at the first column whose wrapper is visible and has no row span, then
     * merges runs of equal display value; a hidden wrapper, one with a row span above 1, or a
     * value change ends the run. Nothing happens when that start column is at or past colE.
     */
    private void addMergedRegionColForDoc(List<List<CellDataWrapper>> wrappers, ExportStatus status, int rowB, int rowE, int colB, int colE) {
        for (int i = rowB; i <= rowE; i++) {
            if (status.isInterrupted()) {
                return;
            }
            int tmpColB = 0;
            for (int k = colB; k <= colE; k++) {
                tmpColB = k;
                CellDataWrapper cellData = wrappers.get(i).get(k);
                if (cellData.isVisible() && cellData.getRowSpan() < 2) {
                    break;
                } else {
                    continue;
                }
            }

            if (tmpColB < colE) {
                int pB = tmpColB;
                String tempValueB = wrappers.get(i).get(tmpColB).getCellData().getDisplayValue();
                int count = 0;
                for (int j = tmpColB + 1; j <= colE; j++) {
                    count = j;
                    CellDataWrapper cellWrappers = wrappers.get(i).get(j);
                    String tempValue = cellWrappers.getCellData().getDisplayValue();
                    if (!StringUtil.equalsIgnoreCase(tempValueB, tempValue) || !cellWrappers.isVisible() || cellWrappers.getRowSpan() > 1) {
                        if (j > pB + 1) {
                            mergedRegionCol(wrappers, i, pB, j - 1);
                        }
                        pB = j;
                        tempValueB = tempValue;
                    }
                }
                if (count >= pB + 1) {
                    mergedRegionCol(wrappers, i, pB, count);
                }
            }
        }
    }

    /**
     * Same rules as addMergedRegionColGForExcel, using the wrappers' row spans; values are
     * compared with equals, and two nulls count as equal.
     */
    private void addMergedRegionColGForDoc(List<List<CellDataWrapper>> wrappers, ExportStatus status, int rowB, int rowE, int colB, int colE) {
        for (int i = rowB; i <= rowE; i++) {
            if (status.isInterrupted()) {
                return;
            }
            int tmpColB = colB;
            int pB = tmpColB;
            CellDataWrapper wrapper = wrappers.get(i).get(tmpColB);
            String tempValueB = wrapper.getCellData().getDisplayValue();
            int rowSpanB = wrapper.getRowSpan();

            int count = 0;
            for (int j = tmpColB + 1; j <= colE; j++) {
                count = j;
                wrapper = wrappers.get(i).get(j);
                String tempValue = wrapper.getCellData().getDisplayValue();
                int tempRowSpan = wrapper.getRowSpan();
                if (rowSpanB <= 1) {
                    pB = j;
                    tempValueB = tempValue;
                    rowSpanB = tempRowSpan;
                } else if (!(tempValueB == null ? tempValue == null : tempValueB.equals(tempValue)) || rowSpanB != tempRowSpan) {
                    if (j > pB + 1) {
                        mergedRegionCol(wrappers, i, pB, j - 1);
                    }
                    pB = j;
                    tempValueB = tempValue;
                    rowSpanB = tempRowSpan;
                }
            }
            if (count >= pB + 1) {
                mergedRegionCol(wrappers, i, pB, count);
            }
        }
    }

    /**
     * Sets the column span on the first wrapper and hides the rest of the run.
     */
    private void mergedRegionCol(List<List<CellDataWrapper>> wrappers, int rowIndex, int colB, int colE) {
        int colSpan = colE - colB + 1;
        wrappers.get(rowIndex).get(colB).setColSpan(colSpan);
        for (int i = colB + 1; i <= colE; i++) {
            wrappers.get(rowIndex).get(i).setVisible(false);
        }
    }

    /**
     * Writes the chart's XML from report fields and grid data, decodes it with Java's "Unicode"
     * charset and asks the chart service to render it at the given size. Returns the image stream
     * on success and null otherwise; closing a ByteArrayOutputStream has no effect, so the
     * returned stream still holds its bytes.
     */
    private ByteArrayOutputStream chartToStream(SimpleReportBO report, Chart chart, int width, int height) throws IOException {
        String dataXML = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            GetFusionChartXml fusionChartService = new GetFusionChartXml();
            fusionChartService.writeXML(chart, report.getAllFields(), report.getGridData(0), baos);
            dataXML = baos.toString("Unicode");
        } finally {
            baos.close();
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            String fileName = chart.getDefine().getChartFile();
            IChartService chartService = GaltaNorModule.getInstance().getChartService();
            boolean ok = chartService.simpleSaveAsImage(result, fileName, width, height, dataXML);
            if (ok) {
                return result;
            }
            return null;
        } finally {
            result.close();
        }
    }

    /**
     * Loads the bytes as an iText image, sizes it to width × height and left-aligns it; a
     * BadElementException is logged and rethrown as an IOException with the same message.
     */
    private Image streamToImage(ByteArrayOutputStream baos, int width, int height) throws IOException {
        Image result = null;
        try {
            result = Image.getInstance(baos.toByteArray());
            result.scaleAbsolute(width, height);
            result.scalePercent(100.0f);
            result.setAlignment(Element.ALIGN_LEFT);
        } catch (BadElementException e) {
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        return result;
    }

    /**
     * Returns the merge mark recorded for a cell, or null when no merge pass touched it.
     */
    private CellProp getCellProp(HSSFCell cell) {
        return cellProps.get(cell);
    }

}
