/*
 * Writes a report's rows as delimited text to an output stream by one of two paths. For a
 * Java-query business view it reformats the grid data the report has already built; otherwise it
 * runs the view's generated SQL, raw SQL or stored procedure again on a pooled connection and
 * formats each result-set row itself, optionally feeding rows through a subtotal pipe. Both paths
 * take the delimiter, value mode and row limit from request parameters, leave out columns marked
 * invisible in the report's client JSON config, and post messages and progress to an ExportStatus
 * kept in the session. The SQL path closes, commits and cleans up its database objects in a
 * finally block.
 */
package com.galtanor.export;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.PurviewType;
import bof.connectionpool.ConnectionPool;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.pool.DBSQLResultStoreKey;
import bof.pool.DBSQLResultStorePool;
import bof.util.DBType;
import bof.util.ExportType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.format.sql.SqlText;
import com.galtanor.GaltaNorErrorCode;
import com.galtanor.basicdata.JDBCTableType;
import com.galtanor.config.ConfigService;
import com.galtanor.expression.DateValue;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessAttributeBO;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.CalcFieldBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.ProcedureQuery;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.metadata.TransformRuleBO;
import com.galtanor.querydata.Calculator;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SubtotalCalculator;
import com.galtanor.querydata.calc.CalcExprLexer;
import com.galtanor.querydata.calc.CalcExprParser;
import com.galtanor.querydata.store.DBSQLResultStore;
import com.galtanor.report.BusinessViewState;
import com.galtanor.report.ReportField;
import com.galtanor.report.SimpleReportBO;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.FieldType;
import com.galtanor.util.SysParams;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * CSV exporter: export picks the path, and the private helpers below serve the SQL path
 * (result-set reading, procedure calls, raw-SQL column detection, row writing and cleanup);
 * createRawSqlReportField and closeDBObject are the only non-private helpers.
 */
public class CSVExport extends Export {

    @Override
    public ExportType getExportType() {
        return ExportType.CSV;
    }

    @Override
    public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
        if (report.getBusinessView().isJavaQuery()) {
            exportGridData(request, os, report);
        } else {
            // 重新执行sql下载
            exportDataFromSql(request, os, report);
        }
    }

    /**
     * Grid path: builds one page of grid data large enough for the export, writes the visible
     * headers and cells, and then puts the report's page size back. It expects an ExportStatus
     * already stored in the session; a null status would fail at the first setMessage call.
     */
    private void exportGridData(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
        String valueType = request.getParameter("valueType");
        String delimiter = request.getParameter("delimiter");
        
        ExportStatus status = (ExportStatus) GaltaNorModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        status.setMessage(ExportMessage.GET_GRID_DATA.toString());
        
        String requestMaxRow = request.getParameter("maxRow");
        // With no usable maxRow parameter the limit falls back to Integer.MAX_VALUE, so only the
        // user's query limit and the page cap below apply; a non-numeric value throws
        // NumberFormatException from parseInt.
        int maxRow = Integer.MAX_VALUE;        
        if (!StringUtil.isNullOrEmpty(requestMaxRow) && Integer.parseInt(requestMaxRow) > 0) {
            maxRow = Integer.parseInt(requestMaxRow);
        }
        
        // The report's current page size is kept so it can be restored after the export, since the
        // steps below change it both on the report and in its view state.
        int oldMaxRow = report.getRowsPerPage();
        
        // 按最大行数重新构造GridData
        int maxRowPerPage = 65535;
        int queryMaxRow = GaltaNorModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();        
        // The smallest of the user's query limit, the requested limit and the 65535 cap wins; e.g.
        // user limit 100000 with no maxRow parameter gives 65535, and a request of 500 gives 500.
        queryMaxRow = Math.min(Math.min(queryMaxRow, maxRow), maxRowPerPage);
        report.setRowsPerPage(queryMaxRow);
        report.setRowsPerPageToViewState(queryMaxRow);
        // Page 0 is built with the enlarged page size set just above, so it holds up to
        // queryMaxRow rows instead of one screen page.
        GridData data = report.getGridData(0);
        List<List<CellData>> cellDataList = data.getData();
        List<ReportField> headers = data.getHeaders();
        int totalColumnCount = headers.size();
        
        String config = report.getClientConfig();
        // An empty client config is stored back on the report as an empty JSON object, so the
        // parse on the next line always gets valid JSON and every column counts as visible.
        if (StringUtil.isNullOrEmpty(config)){
            report.setClientConfig("{}");
        }
        JSONObject clientConfig = new JSONObject(report.getClientConfig());
        JSONObject gridProps = clientConfig.has("gridProp")?clientConfig.getJSONObject("gridProp"):new JSONObject();
        JSONObject fieldProps = gridProps.has("fieldProps")?gridProps.getJSONObject("fieldProps"):new JSONObject();
        // Keys are column positions as strings and values are field ids; a column is hidden only
        // when its fieldProps entry has visible set to false, so a missing entry or missing flag
        // keeps it shown.
        Map<String, String> unVisibleCloums = new HashMap<String, String>();
        for(int i = 0; i < totalColumnCount; i ++){
             String columnName = headers.get(i).getId();
             if (fieldProps.has(columnName)) {
                 JSONObject columnProp = fieldProps.getJSONObject(columnName);
                 if (columnProp.has("visible") && !columnProp.getBoolean("visible")) {
                     unVisibleCloums.put(i + "", columnName);
                 }
             }
        }
        
        PrintWriter pw = new PrintWriter(os);

        // Headers print their aliases in grid order, skipping hidden positions; the delimiter
        // follows every printed header except the one at the last index.
        List<ReportField> reportFieldList = data.getHeaders();
        for (int i = 0; i < reportFieldList.size(); ++i) {
            if (unVisibleCloums.containsKey(i + "")) continue;
            pw.print(reportFieldList.get(i).getAlias());
            if (i != reportFieldList.size() - 1)
                pw.print(delimiter);
        }
        pw.println();
        
        status.setMessage(ExportMessage.ADD_TO_FILE.toString());
        // 写入CSV文件
        for (int i = 0; i < cellDataList.size(); ++i) {
            // Once the export is interrupted, every remaining iteration is skipped whole, so no
            // further rows, not even their line breaks, reach the output.
            if (status.isInterrupted() || i >= cellDataList.size()) continue;
            // Progress is the share of rows started, e.g. row index 50 of 200 reports 0.25.
            status.setProgress(1.0 * i / cellDataList.size());
            for (int j = 0; j < cellDataList.get(i).size(); ++j) {
                if (unVisibleCloums.containsKey(j + "")) continue;
                String value = "";
                // In display mode the cell's formatted display text is written; otherwise the raw
                // typed value is formatted below.
                if (valueType != null && valueType.equalsIgnoreCase("displayValue")) {
                    value = cellDataList.get(i).get(j).getDisplayValue();
                    if (value == null) {
                        // A null display value is written as the configured NULL_SHOW text, or as
                        // an empty field when that setting is absent.
                        String nullShow = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
                        if (nullShow == null)
                        	value = "";
                        else
                        	value = nullShow;
                    }
                    else {
                        // A value holding the delimiter is wrapped in quotes with every inner
                        // quote doubled, e.g. with delimiter "," the value a,"b" becomes
                        // "a,""b"""; a value holding only line breaks is wrapped without changing
                        // inner quotes.
                        if (value.indexOf(delimiter) >= 0 )
                            value = "\"" + value.replaceAll("\"", "\\\"\\\"") + "\"";
                        else if (value.indexOf("\n") >= 0 || value.indexOf("\r") >= 0) //包含回车和换行的，用双引号括起来
                            value = "\"" + value + "\"";
                        else {
                        	
                            // The tab prefix is added only to values that needed no quoting, and
                            // only when the request's mode parameter is excel.
                            String mode = request.getParameter("mode");
                            if (mode != null && mode.equalsIgnoreCase("excel")) {
                                value = "\t" + value; // excel模式下值前加制表符
                            }
                        }
                    }
                } else {
                    // In raw-value mode, numbers are quoted (a null one is an empty field), dates
                    // use fixed patterns, and any other type is written as an empty field.
                    ValueType dataType = cellDataList.get(i).get(j).getType();
                    switch (dataType) {
                        case INTEGER:
                            // A null numeric value leaves the field empty, so the quoting below
                            // applies only to real numbers, e.g. 12 is written as "12" and 1.5 as
                            // "1.5".
                            if (cellDataList.get(i).get(j).getValue() == null) break;
                            int intValue = cellDataList.get(i).get(j).getIntValue();
                            value = Integer.toString(intValue);
                            if (!StringUtil.isNullOrEmpty(value)) // 数字加双引号
                                value = "\"" + value + "\"";
                            break;
                        case DOUBLE:
                            if (cellDataList.get(i).get(j).getValue() == null) break;
                            double doubleValue = cellDataList.get(i).get(j).getDoubleValue();
                            value = Double.toString(doubleValue);
                            if (!StringUtil.isNullOrEmpty(value)) {
                                value = "\"" + value + "\"";
                            }
                            break;
                        case STRING:
                            // Strings follow the same null, quoting and excel rules as display
                            // values above.
                            value = cellDataList.get(i).get(j).getStringValue();
                            if (value == null) {
                                String nullShow = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
                                if (nullShow == null)
                                	value = "";
                                else
                                	value = nullShow;
                            }
                            else {
                                if (value.indexOf(delimiter) >= 0 )
                                    value = "\"" + value.replaceAll("\"", "\\\"\\\"") + "\"";
                                else if (value.indexOf("\n") >= 0 || value.indexOf("\r") >= 0) //包含回车和换行的，用双引号括起来
                                    value = "\"" + value + "\"";
                                else {
                                    String mode = request.getParameter("mode");
                                    if (mode != null && mode.equalsIgnoreCase("excel")) {
                                        value = "\t" + value; // excel模式下值前加制表符
                                    }
                                }
                            }
                            break;
                        case DATE:
                            // A new formatter is created for each cell; dates, times and datetimes
                            // use fixed patterns such as 2024-01-31, 13:05:00 and 2024-01-31
                            // 13:05:00 regardless of the field's own data format.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = cellDataList.get(i).get(j).getDateValue();
                            if (date != null) {
                                value = dateFormat.format(date);
                            }
                            break;
                        case TIME:
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                            Date time = cellDataList.get(i).get(j).getDateValue();
                            if (time != null) {
                                value = timeFormat.format(time);
                            }
                            break;
                        case DATETIME:
                            SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date dateTime = cellDataList.get(i).get(j).getDateValue();
                            if (dateTime != null) {
                                value = datetimeFormat.format(dateTime);
                            }
                            break;
                        default:
                    }
                }
                // The delimiter follows every cell except the one at the row's last index,
                // counting hidden cells too.
                pw.print(value);
                if (j != cellDataList.get(i).size() - 1)
                    pw.print(delimiter);
            }
            pw.println();
        }
        
        // The page size is set back on both the report and its view state so later page views see
        // the old value.
        report.setRowsPerPage(oldMaxRow);
        report.setRowsPerPageToViewState(oldMaxRow);

        status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
        // Only flushed, not closed, so the caller's output stream stays open.
        pw.flush();
    }

    /**
     * SQL path: runs the view's query again, reads each result-set row into CellData according to
     * the output field's type, formats it with transform rules or data formats, and writes it
     * either directly or through a subtotal pipe. The connection, statement and result set it
     * opens are released in the finally block.
     */
    private void exportDataFromSql(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
        String delimiter = request.getParameter("delimiter");
        String maxRowStr = request.getParameter("maxRow");
        String mode = request.getParameter("mode");
        String valueType = request.getParameter("valueType");
        // displayValue decides whether writeRow prints formatted display text or raw typed values;
        // valueType itself is also compared again per numeric cell below.
        boolean displayValue = "displayValue".equalsIgnoreCase(valueType);
        String exportType = request.getParameter("result");
        String headerText = request.getParameter("headerText");
        String tailText = request.getParameter("tailText");
        
        ExportStatus status = (ExportStatus) GaltaNorModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
        status.setMessage(ExportMessage.EXECUTE_REPORT.toString());
        
        // A missing or negative maxRow means no requested limit, and the user's query limit always
        // caps it; e.g. maxRow "-1" with a user limit of 1000 gives 1000, and "500" gives 500.
        int maxRow = Integer.MAX_VALUE;
        if (!StringUtil.isNullOrEmpty(maxRowStr)) {
            maxRow = Integer.parseInt(maxRowStr);
        }
        if(maxRow < 0) {
        	maxRow = Integer.MAX_VALUE;
        }
        int queryMaxRow = GaltaNorModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
        if (queryMaxRow < maxRow) maxRow = queryMaxRow;

        List<ReportField> headers = report.getAllFields();
        int totalColumnCount = headers.size();
        
        String config = report.getClientConfig();
        if (StringUtil.isNullOrEmpty(config)){
            report.setClientConfig("{}");
        }
        JSONObject clientConfig = new JSONObject(report.getClientConfig());
        JSONObject gridProps = clientConfig.has("gridProp")?clientConfig.getJSONObject("gridProp"):new JSONObject();
        JSONObject fieldProps = gridProps.has("fieldProps")?gridProps.getJSONObject("fieldProps"):new JSONObject();
        // Keys are positions in getAllFields, but every later check uses containsValue with a
        // field id, so a field is hidden by id wherever it appears in the view state's output
        // fields.
        Map<String, String> unVisibleCloums = new HashMap<String, String>();
        for(int i = 0; i < totalColumnCount; i ++){
             String columnName = headers.get(i).getId();
             if (fieldProps.has(columnName)) {
                 JSONObject columnProp = fieldProps.getJSONObject(columnName);
                 if (columnProp.has("visible") && !columnProp.getBoolean("visible")) {
                     unVisibleCloums.put(i + "", columnName);
                 }
             }
        }
        
        // The view state carries the parameter values, output fields, sort order, subtotal
        // settings, database type and the charset used to convert string columns.
        BusinessViewState viewState = report.buildViewState();
        String charset = viewState.getCharset();

        Connection dbConn = null;
        Statement dbStat = null;
        ResultSet dbRs = null;
        
        boolean isProcedureView = report.getBusinessView().isProcedureView();
        boolean isRawSqlView = report.getBusinessView().isRawSqlView();
        // The result store is borrowed from a pool under a key built from the business view id and
        // view state; it runs the multi-SQL prepare and post statements and feeds the calculator.
        DBSQLResultStoreKey key = new DBSQLResultStoreKey(report.getBusinessViewId(),viewState);
        DBSQLResultStore store = DBSQLResultStorePool.getInstance().borrowRequestObject(key);
        String sql = null;
        Expression expr = null ;
        Expression tableExpr = null;
        // Parameter values are applied to the top-level table expression before any sub-item is
        // picked, and tableExpr keeps that top-level expression for the post SQL run in the
        // finally block.
        if (!isProcedureView) {
            expr = tableExpr = report.getBusinessView().getTableExpression();
            SQLBuilder.setParametersValue(expr, viewState);
        }
        try {
            dbConn = ConnectionPool.getInstance().getConnection(report.getBusinessView().getDataSourceID());
            // Auto-commit is turned off only when the database supports transactions and the data
            // source sets an isolation level; closeDBObject commits and turns it back on before
            // closing.
            if (dbConn.getMetaData().supportsTransactions() && report.getBusinessView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE) {
                dbConn.setAutoCommit(false);
            }
            if(!isProcedureView){
                // For a multi-statement expression the item at getOutputSql is the query whose
                // rows are exported; item 0 runs first as preparation when the output item is not
                // the first. E.g. with three items and output index 1, item 0 runs before, item 1
                // is queried and item 2 runs in the finally block.
                if(expr.isMutilSql()){
                    if(expr.getOutputSql() > 0){
                        String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
                        store.runPrepareSQL(dbConn,prepareSQL.split(SqlText.STATEMENT_END));
                    }
                    expr =    (Expression)expr.getExpressionItems().get(expr.getOutputSql());
                }
                if(!isRawSqlView){
                    sql = SQLBuilder.getSQL(expr, viewState);
                    // For Informix the SQL is split on semicolons; every piece but the last is
                    // executed and any result set it returns is closed, and the last piece is the
                    // query, e.g. "a;b;c" executes a and b and reads rows from c.
                    if (viewState.getDbType() != DBType.INFORMIX) {
                        dbStat = dbConn.createStatement();
                        dbRs = dbStat.executeQuery(sql);
                    } else {
                        PreparedStatement dbPrep = null;
                        List<String> str = StringUtil.split(sql, ";");
                        int len = str.size()-1;
                        for( int i = 0; i < len; i++ ) {
                            dbPrep =  JdbcUtil.prepareStatement(dbConn, str.get(i));
                            boolean hasRs = dbPrep.execute();
                            if (hasRs) {
                                ResultSet tmpRs = dbPrep.getResultSet();
                                tmpRs.close();
                            }
                            dbPrep.close();
                        }
                        dbPrep =  JdbcUtil.prepareStatement(dbConn, str.get(str.size()-1));
                        dbStat = dbPrep;
                        dbRs = dbPrep.executeQuery();
                    }
                }else {
                    // Raw SQL views have no fixed field list, so the output fields are rebuilt
                    // from the result set's own columns right after the query and before headers
                    // and cells are read from the view state.
                    sql = SQLBuilder.getRawSQL(expr, viewState);
                    dbStat = dbConn.createStatement();
                    dbRs = dbStat.executeQuery(sql);
                    
                    resetDetectOutputFields(report, dbRs, viewState);
                }
            } else {
                // The procedure call returns an open result set; its statement is taken from it so
                // that closeDBObject closes both.
                dbRs = runProcedure(viewState, report.getBusinessView(), dbConn, viewState.getDbType());
                dbStat = dbRs.getStatement();
            }

            ResultSetMetaData rsMeta = dbRs.getMetaData();
            PrintWriter pw = new PrintWriter(os);

            //设置标题行
            ExportType csvType = this.getExportType();
            // Optional text from the headerText request parameter goes on its own line before the
            // column headers.
            if(!StringUtil.isNullOrEmpty(headerText)
               && csvType.equals(ExportType.CSV)){
                pw.print(headerText);
                pw.println();
            }

            // Header aliases come from the view state's output fields, skipping hidden ids; the
            // delimiter is printed whenever more fields follow, hidden or not.
            Iterator<ReportField> it = viewState.getOutputFields().iterator();
            while(it.hasNext()) {
            	ReportField field = it.next();			
            	if(unVisibleCloums.containsValue(field.getId()))continue;
            	pw.print(field.getAlias());
            	if(it.hasNext()) pw.print(delimiter);
            }
            pw.println();

            int columnCount = rsMeta.getColumnCount();
            
            List<Integer> outputIndex = null;
            // For procedure views outputIndex maps each report field, in order, to the position of
            // the procedure field it refers to; e.g. procedure fields x, y, z with report fields
            // referring to z then x give [2, 0].
            if (isProcedureView) {
                outputIndex = new ArrayList<Integer>();
                ProcedureQuery query = (ProcedureQuery) report.getBusinessView().getMainQuery();
                BasicProcedure proc = GaltaNorDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
                List<BasicProcedureField> procFields = proc.getFields();
                for (ReportField outputField : report.getAllFields()) {
                    for (int i = 0; i < procFields.size(); ++i) {
                        BasicProcedureField procField = procFields.get(i);
                        if (procField.getId().equals(outputField.getRefId()))
                            outputIndex.add(i);
                    }
                }
            }
            
            // One formatter and one rule helper serve every cell of the export; ruleId is reset
            // per cell before use.
            DataFormatBO format = new DataFormatBO();
            TransformRuleBO ruleBO = new TransformRuleBO();
            String ruleId = null;

            // The calculator reads values from the borrowed result store, and its row is advanced
            // per result row below so calculated fields see the current row.
            Calculator calculator = new Calculator();
            calculator.setResultStore(store);
            
            GridData result = new GridData();            
            List<ReportField> allHeaders = viewState.getOutputFields();
            List<ReportField> fheaders = new ArrayList<ReportField>();
            // Only visible fields become headers of the GridData handed to the subtotal
            // calculator, matching the cells collected per row.
            if(allHeaders != null) {
                for(ReportField field : allHeaders) {
                    if(!unVisibleCloums.containsValue(field.getId())) {
                        fheaders.add(field);
                    }
                }
            }
            result.setHeaders(fheaders);
            
            result.setOrderBys(viewState.getOrderBys());
            SubtotalCalculator.IPipe subtotalPipe = null;
            boolean isAllTotal = false;
            // The all-total flag is saved and switched off while the subtotal pipe runs, then
            // restored after the last row; the pipe is created with an empty int array.
            if (viewState.getSubtotal() != null) {
                isAllTotal	= viewState.getSubtotal().isAllTotal();
                viewState.getSubtotal().setAllTotal(false);
                subtotalPipe = new SubtotalCalculator(format, ruleBO, viewState.getSubtotal(), result).createPipe(new int[0]);
            }
            
            // Admins see every field; for others a field in the catalog needs REF access, a field
            // that is only a resource node needs REF access by its own id, and a field known to
            // neither is accessible.
            boolean[] accessibleList = new boolean[viewState.getOutputFields().size()];
            boolean isAdmin = GaltaNorModule.getInstance().getUserManagerModule().isAdmin(GaltaNorModule
                    .getInstance().getStateModule().getCurrentUser().getId());
            if (!isAdmin) {
                for (int i = 0; i < viewState.getOutputFields().size(); ++i) {
                    ReportField field = viewState.getOutputFields().get(i);
                    ICatalogElement element = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(field.getId());
                    boolean isAccessible = false;
                    if (element != null) {
                        isAccessible = GaltaNorModule.getInstance().getCatalogTreeModule().isAccessible(element.getId(), PurviewType.REF);
                    } else {
                        if (GaltaNorModule.getInstance().getCatalogTreeModule().getResourceNodeById(field.getId()) == null) {
                            isAccessible = true;
                        } else {
                            isAccessible = GaltaNorModule.getInstance().getCatalogTreeModule().isAccessible(field.getId(), PurviewType.REF);
                        }
                    }
                    accessibleList[i] = isAccessible;
                }
            } else {
                Arrays.fill(accessibleList, true);
            }
            // 行中只有显示的列，权限按显示的列排列
            boolean[] shownAccessible = new boolean[fheaders.size()];
            // Compacts the access flags to visible fields only, because rows hold cells for
            // visible fields only; e.g. fields A, B, C with B hidden and flags [false, true, true]
            // give [false, true].
            for (int i = 0, k = 0; i < accessibleList.length; i++) {
                if (!unVisibleCloums.containsValue(viewState.getOutputFields().get(i).getId()))
                    shownAccessible[k++] = accessibleList[i];
            }
            accessibleList = shownAccessible;
            
            status.setMessage(ExportMessage.ADD_TO_FILE.toString());

            int count = 0;
            String nullShow = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
            while (dbRs.next()) {
                // The requested limit stops the loop only when the result parameter is part, since
                // && binds tighter than ||; an interrupted export stops at the next row in either
                // case.
                if (status.isInterrupted() || "part".equals(exportType) && count >= maxRow) break;
                count++;
                List<CellData> rowCellData = new ArrayList<CellData>(viewState.getOutputFields().size());
                // The calculator row index is zero-based while count has already been incremented,
                // so the first row is row 0.
                calculator.setRow(count - 1);
                status.setProgress(1.0 * count / maxRow);
                // Output is flushed every 1000 rows so large exports reach the stream while they
                // run.
                if (count % 1000 == 0)
                    pw.flush();
                // For procedure views only the fields mapped in outputIndex are read, so the loop
                // runs once per mapped field rather than once per result-set column.
                if (isProcedureView)
                    columnCount = outputIndex.size();
                for (int i = 1; i <= columnCount; i++) {
                    ReportField field = viewState.getOutputFields().get(i - 1);
                    if (unVisibleCloums.containsValue(field.getId())) continue;
                    // A calculated field, calculated view field or business attribute whose SQL is
                    // not built into the query is evaluated by the calculator, and that result
                    // replaces the value read from the result set.
                    AbstractFieldBO innerField = field.getBusinessViewField() != null ? field.getBusinessViewField().getReferencedField() : null;
                    boolean useCalculator = false;
                    if (!useCalculator && innerField != null) {
                        if (innerField instanceof BusinessViewCalcFieldBO)
                            useCalculator = !((BusinessViewCalcFieldBO) innerField).isBuildSql();
                        else if (innerField instanceof CalcFieldBO)
                            useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
                        else if (innerField instanceof BusinessAttributeBO)
                            useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
                    }
                    String value = "";
                    ValueType dataType = viewState.getOutputFields().get(i - 1).getDataType();
                    CellData cell = new CellData();
                    cell.setType(dataType);
                    // 如果是存储过程查询，那么应该从这儿过滤不需要查询的字段
                    int rspoint = i;
                    // JDBC columns are 1-based, so for procedure views the mapped position is
                    // shifted by one; e.g. outputIndex [2, 0] reads columns 3 then 1.
                    if (isProcedureView)
                        rspoint = outputIndex.get(i - 1) + 1;
                    switch (dataType) {
                        case INTEGER:
                            int tmpInt = 0;
                            // Integer fields stored in character columns are parsed from text; an
                            // empty string leaves 0, and text that is not a number raises
                            // SQL_TYPE_ERROR naming the field alias.
                            switch (rsMeta.getColumnType(rspoint)) {
                                case Types.VARCHAR:
                                case Types.CHAR:
                                case Types.LONGVARCHAR:
                                    try {
                                        String str = dbRs.getString(rspoint);
                                        if (!StringUtil.isNullOrEmpty(str))
                                            tmpInt = Integer.parseInt(dbRs.getString(rspoint));
                                        break;
                                    } catch (NumberFormatException ex) {
                                        throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + viewState.getOutputFields().get(i - 1).getAlias() + "' 从字符串型转换成整型");
                                    }
                                default:
                                    tmpInt = dbRs.getInt(rspoint);
                            }
                            // wasNull reports on the last column read; a null marks the cell null
                            // with an empty display value, otherwise the value is formatted by
                            // transform rule, data format or plain toString depending on the value
                            // mode.
                            if (!dbRs.wasNull()) {
                                if ("displayValue".equalsIgnoreCase(valueType)) {
                                    ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId)) {
                                        // 有转换规则时按规则转换
                                        value = ruleBO.transformInteger(tmpInt, ruleId);
                                    } else {
                                        // 否则按数据格式格式化
                                        value = format.formatInteger(tmpInt, viewState.getOutputFields().get(i - 1).getDataFormat());
                                    }
                                } else
                                    value = Integer.toString(tmpInt);
                                // Numbers are wrapped in double quotes, e.g. 1234 is written as
                                // "1234".
                                if (!StringUtil.isNullOrEmpty(value)) // 数字加双引号
                                    value = "\"" + value + "\"";
                                if (useCalculator) {
                                    value = calculate(field, calculator);
                                }
                            } else
                                cell.setNull(true);
                            cell.setIntValue(tmpInt);
                            cell.setDisplayValue(value);
                            break;
                        case DOUBLE:
                            double tmpDouble = 0.0;
                            // Double fields follow the same rules as integers, with text parsed by
                            // Double.parseDouble and failures reported with the same detail
                            // message.
                            switch (rsMeta.getColumnType(rspoint)) {
                                case Types.VARCHAR:
                                case Types.CHAR:
                                case Types.LONGVARCHAR:
                                    try {
                                        String str = dbRs.getString(rspoint);
                                        if (!StringUtil.isNullOrEmpty(str))
                                            tmpDouble = Double.parseDouble(dbRs.getString(rspoint));
                                        break;
                                    } catch (NumberFormatException ex) {
                                        throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + viewState.getOutputFields().get(i - 1).getAlias() + "' 从字符串型转换成整型");
                                    }
                                default:
                                    tmpDouble = dbRs.getDouble(rspoint);
                            }
                            if (!dbRs.wasNull()) {
                                if ("displayValue".equalsIgnoreCase(valueType)) {
                                    ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId)) {
                                        value = ruleBO.transformDouble(tmpDouble, ruleId);
                                    } else {
                                        value = format.formatDouble(tmpDouble, viewState.getOutputFields().get(i - 1).getDataFormat());
                                    }
                                } else
                                    value = Double.toString(tmpDouble);
                                if (!StringUtil.isNullOrEmpty(value)) { // 数字加双引号
                                    value = "\"" + value + "\"";
                                }
                            } else
                                cell.setNull(true);
                            if (useCalculator) {
                                value = calculate(field, calculator);
                            }
                            cell.setDoubleValue(tmpDouble);
                            cell.setDisplayValue(value);
                            break;
                        case STRING:
                            // Strings are converted from the view's charset, then transformed by
                            // rule or formatted by data format, and finally quoted or tab-prefixed
                            // with the same rules as the grid path; a null becomes the NULL_SHOW
                            // text or an empty field.
                            value = dbRs.getString(rspoint);
                            // 将库的字符编码转为系统字符编码
                            value = StringUtil.changeCharsetFrom(value, charset);
                            ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                            if (ruleBO.hasTransformRule(ruleId)) {
                                // 有转换规则时按规则转换
                                value = ruleBO.transformString(value, ruleId);
                            } else if(value != null) {
                                // 否则按数据格式格式化
                                value = format.formatString(value, viewState.getOutputFields().get(i - 1).getDataFormat());
                            }

                            if ( value == null ) {
                            	if(nullShow == null)
                            		value = "";
                            	else
                            		value = nullShow;
                            }
                            else {
                                // Inner quotes are doubled only when the value holds the
                                // delimiter; a value with line breaks alone is wrapped as it is.
                                if (value.indexOf(delimiter) >= 0)
                                    value = "\"" + value.replaceAll("\"", "\\\"\\\"") + "\"";
                                else if (value.indexOf("\n") >= 0 || value.indexOf("\r") >= 0) //包含回车和换行的，用双引号括起来
                                    value = "\"" + value + "\"";
                                else if ("excel".equalsIgnoreCase(mode))
                                    value = "\t" + value; // excel模式下值前加制表符
                            }
                            if (useCalculator) {
                                value = calculate(field, calculator);
                            }
                            cell.setStringValue(value);
                            cell.setDisplayValue(value);
                            break;
                        case DATE:
                            // Date, time and datetime cells stay empty when the column is null;
                            // otherwise a transform rule takes precedence over the field's data
                            // format.
                            java.sql.Date d = dbRs.getDate(rspoint);
                            if ( d != null ) {
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                if (ruleBO.hasTransformRule(ruleId)) {
                                    value = ruleBO.transformDate(d, ruleId);
                                } else {
                                    value = format.formatDate(d, viewState.getOutputFields().get(i - 1).getDataFormat());
                                }
                            }
                            if (useCalculator) {
                                value = calculate(field, calculator);
                            }
                            cell.setStringValue(value);
                            cell.setDisplayValue(value);
                            break;
                        case TIME:
                            Time t = dbRs.getTime(rspoint);
                            if (t != null) {
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                if (ruleBO.hasTransformRule(ruleId)) {
                                    value = ruleBO.transformTime(t, ruleId);
                                } else {
                                    value = format.formatTime(t, viewState.getOutputFields().get(i - 1).getDataFormat());
                                }
                            }
                            if (useCalculator) {
                                value = calculate(field, calculator);
                            }
                            cell.setStringValue(value);
                            cell.setDisplayValue(value);
                            break;
                        case DATETIME:
                            Timestamp ts = dbRs.getTimestamp(rspoint);
                            if (ts != null) {
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                if (ruleBO.hasTransformRule(ruleId)) {
                                    value = ruleBO.transformTimestamp(ts, ruleId);
                                } else {
                                    value = format.formatTimestamp(ts, viewState.getOutputFields().get(i - 1).getDataFormat());
                                }
                                if (useCalculator) {
                                    value = calculate(field, calculator);
                                }
                            }
                            cell.setStringValue(value);
                            cell.setDisplayValue(value);
                            break;
                    }
                    // Only visible fields add a cell, so each row lines up with fheaders and with
                    // the compacted access flags.
                    rowCellData.add(cell);
                }
                
                // Without subtotals each row is written at once; with subtotals the row goes into
                // the pipe and whatever rows the pipe has ready are written.
                if (subtotalPipe == null) {//不是小计的
                    writeRow(rowCellData, accessibleList, pw, displayValue, delimiter);
                } else {//小计的
                    subtotalPipe.write(rowCellData);
                    writeRowFromPipe(accessibleList, subtotalPipe, pw, displayValue, delimiter);
                    
                }
            }
            
            if (subtotalPipe != null) {
                // Writing null marks the end of input, so the pipe can release its remaining rows
                // and totals, which are written next.
                subtotalPipe.write(null);//最后一个输出null，并把结果全部写入文件
                writeRowFromPipe(accessibleList, subtotalPipe, pw, displayValue, delimiter);
            }
            
            if (viewState.getSubtotal() != null)
                viewState.getSubtotal().setAllTotal(isAllTotal);

            // 在结果的末尾自定义添加字符串
            if(!StringUtil.isNullOrEmpty(tailText)
                    && csvType.equals(ExportType.CSV)){
                pw.print(tailText);
            }

            status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
            pw.flush();

        } catch (Exception e) {
            // Any failure, including one already of type BOFException, is wrapped as SQL_ERROR
            // with the SQL text as detail; for procedure views that text is still null.
            throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql);
        } finally {
            // The result set and statement close first while the connection stays open, because
            // the post SQL of a multi-statement expression and the temporary-table cleanup still
            // run on it; the connection is committed and closed last.
            closeDBObject(dbRs, dbStat, null);
            if (tableExpr != null && tableExpr.isMutilSql()) {
                // Post SQL runs only when an item follows the output item; its SQLException is
                // ignored so that cleanup and closing still happen.
                if (tableExpr.getOutputSql() < tableExpr.getExpressionItems().size()-1) {
                    String prepareSQL = tableExpr.getExpressionItems().get(tableExpr.getOutputSql() + 1).getSQLPart().getSqlStr();
                    try {
                        store.runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));
                    } catch (SQLException e) {
                    }
                }
            }
            cleanup(report, viewState, dbConn);
            closeDBObject(null, null, dbConn);
        }
    }
    
    /**
     * Drains every row the subtotal pipe has ready and writes each one. For columns with an
     * aggregate method other than NULL, numeric display values are wrapped in quotes unless they
     * already start with one, so a value is never wrapped twice.
     */
    private void writeRowFromPipe(boolean[] accessibleList, SubtotalCalculator.IPipe pipe, PrintWriter pw, boolean displayValue, String delimiter) {
        List<CellData> rowCellData = null;
        AggregateMethod[] methods = pipe.getAggregateMethods();
        while ((rowCellData = pipe.read()) != null) {//将所有结果含分类小计结构的输出
            for (int i = 0; i < methods.length; i++) {
                AggregateMethod method = methods[i];
                if (method != null && method != AggregateMethod.NULL) {
                    CellData cell = rowCellData.get(i);
                    if (cell.getType() == ValueType.INTEGER || cell.getType() == ValueType.DOUBLE) {//数字加双引号
                        if (!StringUtil.isNullOrEmpty(cell.getDisplayValue()) && !cell.getDisplayValue().startsWith("\"")) {
                            cell.setDisplayValue("\"" + cell.getDisplayValue() + "\"");
                        }
                    }
                }
            }
            writeRow(rowCellData, accessibleList, pw, displayValue, delimiter);
        }
    }
    
    /**
     * Writes one row, limited to the shorter of the row and the access flags. Cells the user may
     * not access print "--" in place of their value.
     */
    private void writeRow(List<CellData> rowData, boolean[] accessibleList, PrintWriter pw, boolean displayValue, String delimiter) {
        int len = Math.min(rowData.size(), accessibleList.length);
        for(int j = 0; j < len; j++) {
            CellData cell = rowData.get(j);
            if(accessibleList[j]) {
                // A null is written as an empty field. Otherwise, with displayValue the display value
                // is written; else only INTEGER and DOUBLE use their typed value, and every other
                // type writes its string value.
                if (displayValue) {
                    if (cell.getDisplayValue() == null)
                        pw.print("");
                    else
                        pw.print(cell.getDisplayValue());
                } else if (cell.getValue() == null) {
                    pw.print("");
                } else {
                    switch (cell.getType()) {
                        case INTEGER:
                            pw.print(cell.getIntValue());
                            break;
                        case DOUBLE:
                            pw.print(cell.getDoubleValue());
                            break;
                        default:
                            pw.print(cell.getStringValue());
                            break;
                    }
                }
            } else {
                pw.print("--");
            }
            // The delimiter check uses the row's size, not len, so a row longer than the access
            // flags still ends each written cell with a delimiter.
            if (j != rowData.size() - 1)
                pw.print(delimiter);
        }
        pw.println();
    }
    
    /**
     * Rebuilds the view state's output fields from the raw SQL result set's columns: names come
     * from column labels, falling back to column names, and types come from the JDBC type codes.
     * Fields matching an existing output field or business view field by name keep their type,
     * format, rule, alias and id. Any failure is rethrown as SQL_ERROR.
     */
    private void resetDetectOutputFields(SimpleReportBO report,ResultSet dbRs,BusinessViewState viewState) {
        ResultSetMetaData rsmd = null;
        List<String> lst = new ArrayList<String>();
        List<ValueType> tLst = new ArrayList<ValueType>();
        try {
            rsmd = dbRs.getMetaData();
            int cLen = rsmd.getColumnCount();
            for(int i = 1; i <= cLen; ++i){
                String cName = rsmd.getColumnLabel(i);
                if(StringUtil.isNullOrEmpty(cName)){
                    cName = rsmd.getColumnName(i);
                }
                // Repeated column names get the smallest free numeric suffix, e.g. columns A, A, A
                // become A, A1, A2.
                if(lst.contains(cName)){
                    int suffix = 0;
                    while(lst.contains(cName+ (++suffix)));
                    cName += suffix;
                }
                lst.add(cName);
                ValueType cType = ValueType.UNKNOWN;
                switch(rsmd.getColumnType(i)){
                case Types.SMALLINT:
                case Types.INTEGER:    cType = ValueType.INTEGER;    break;
                case Types.BIGINT:
                case Types.DOUBLE:  
                case Types.FLOAT:
                case Types.REAL:        cType = ValueType.DOUBLE;    break;
                case Types.NUMERIC:
                // Exact numerics with scale 0 and precision below 10 become integers, anything
                // else doubles; e.g. NUMERIC(9,0) is INTEGER, NUMERIC(10,0) and DECIMAL(9,2) are
                // DOUBLE.
                case Types.DECIMAL:        cType = rsmd.getScale(i) == 0 && rsmd.getPrecision(i) < 10 ?ValueType.INTEGER : ValueType.DOUBLE;break;
                case Types.DATE:        cType = ValueType.DATE;        break;
                case Types.TIME:        cType = ValueType.TIME;        break;
                case Types.TIMESTAMP:    cType = ValueType.DATETIME;    break;
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.LONGVARCHAR:    cType = ValueType.STRING;    break;
                case Types.BINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    cType = ValueType.BINARY;    break;
                case Types.CLOB:        cType = ValueType.ASCII;    break;
                default:                cType = ValueType.UNKNOWN;    break;
                }
                tLst.add(cType);
            }
            
            List<ReportField> reportFields = new ArrayList<ReportField>();
            List<ReportField> bvReportFields = viewState.getOutputFields();
            for (int i = 0; i < lst.size(); i++) {                    
                String fieldName = lst.get(i);
                ValueType fieldType = tLst.get(i);                
                ReportField rField = createRawSqlReportField(fieldName,fieldType);
                // When several existing output fields share the name, the last match wins for data
                // type, format and transform rule.
                for (ReportField reportField : bvReportFields) {                    
                    if (reportField.getName().equals(rField.getName())) {
                        rField.setDataType(reportField.getDataType());
                        rField.setFormat(reportField.getDataFormat());
                        rField.setTransformRule(reportField.getTransformRule());
                    }
                }
                reportFields.add(rField);
            }
            
            // 根据业务域字段为rawsql报表的outField找alias
            List<BusinessViewOutputFieldBO> veiwFields = report.getBusinessView()
                    .getOutputFieldList();
            // Alias and id are taken from the business view output field with the same name, so
            // fields outside the view keep the column name as alias and their TEXT_FIELD id.
            for (BusinessViewOutputFieldBO viewField : veiwFields) {
                String viewFieldName = viewField.getName();
                for (ReportField reportField : reportFields) {
                    String reportFieldName = reportField.getName();
                    if (StringUtil.equals(viewFieldName,
                            reportFieldName)) {
                        reportField.setAlias(viewField.getAlias());
                        reportField.setId(viewField.getId());
                    }
                }
            }
            // The list is refilled in place rather than replaced, so code already holding the view
            // state's output field list sees the detected columns.
            viewState.getOutputFields().clear();
            for (ReportField reportField : reportFields) {
                viewState.getOutputFields().add(reportField);
            }
        } catch (Exception e) {
            throw new BOFException(GaltaNorErrorCode.SQL_ERROR,e);
        }
    }
    
    /**
     * Builds a field for one raw SQL column on a fresh XML field element, with name and alias set
     * to the column name and an id of TEXT_FIELD followed by a dot and the name, e.g.
     * TEXT_FIELD.AMOUNT.
     */
    public ReportField createRawSqlReportField(String fieldName,ValueType fieldType){
        ReportField ret = new ReportField(XmlUtility.newDocument()
                .createElement("field"));
        String fieldId = FieldType.TEXT_FIELD.name() + "." + fieldName;
        ret.setRawSqlFieldId(fieldId);
        ret.setName(fieldName);
        ret.setAlias(fieldName);
        ret.setDataType(fieldType);
        return ret;
    }

    /**
     * Drops the temporary table used by Informix or SQL Server queries; procedure views and view
     * states without a database type need nothing. SQL errors, such as the table not existing, are
     * ignored, and the statement is closed even when the drop fails.
     */
    private void cleanup(SimpleReportBO report, BusinessViewState viewState, Connection dbConn) {
        try {
            if (report.getBusinessView().isProcedureView())
                return;

            if (viewState.getDbType() == null) {
                return;
            }

            Statement stat;
            switch (viewState.getDbType()) {
                case INFORMIX:
                    stat = dbConn.createStatement();
                    try {
                        //删除临时表
                        stat.executeUpdate("drop table FQIfxTemp");
                    } finally {
                        stat.close();
                    }
                    break;
                case MSSQL:
                    stat = dbConn.createStatement();
                    try {
                        //删除临时表
                        stat.executeUpdate("drop table #tb");
                    } finally {
                        stat.close();
                    }
                    break;
                default:
                    break;
            }
        } catch (SQLException e) {
        }
    }
    
    /**
     * Loads the procedure definition, builds a call or EXEC statement, registers the result out
     * parameter, binds parameter values and executes. It returns an open result set and leaves its
     * statement open for the caller; a missing procedure raises META_PROC_NOT_EXISTS.
     */
    private ResultSet runProcedure(BusinessViewState viewState, BusinessViewBO view
            , Connection dbConn, DBType dbType) throws SQLException,
            ParseException {
        ProcedureQuery query = (ProcedureQuery) view.getMainQuery();
        BasicProcedure proc = 
            GaltaNorDAOFactory
            .getBasicProcedureDAO().load(query.getProcedureId());
        if (proc == null)
            throw new BOFException(GaltaNorErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());

        boolean isPgSQL = (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM);
        String sql = "";
        if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
            sql = getExecableSQL(proc, dbType);
        } else {
            sql = getCallableSQL(proc, dbType);
        }
        CallableStatement call = dbConn.prepareCall(sql);
        boolean returned = false;
        try {
        // On PostgreSQL and Greenplum the leading "? =" placeholder is the result, so it is always
        // parameter 1; other databases use the procedure's own result index, and 0 or less
        // registers nothing.
        int resultIndex = isPgSQL ? 1 : proc.getResultIndex();
        if (resultIndex > 0) {
            int resultSetType = getResultSetType(dbType);
            call.registerOutParameter(resultIndex, resultSetType);
        }

        setProcedureParams(viewState, query, proc, call);

        ResultSet rs = null;
        // Macro procedures run with executeQuery and then step through further result sets, so the
        // last one returned is the one exported.
        if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
            rs = call.executeQuery();
            while (call.getMoreResults()) {
                rs = call.getResultSet();
            }
        } else {
            boolean hasResultSet = call.execute();
            // Oracle and PostgreSQL-style procedures return a cursor through the registered out
            // parameter; other databases must return a result set from execute or SQL_ERROR with
            // "No ResultSet" is raised.
            if ((dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI || isPgSQL) && resultIndex > 0) {
                rs = (ResultSet) call.getObject(resultIndex);
            } else if (hasResultSet) {
                rs = call.getResultSet();
            } else {
                throw new BOFException(GaltaNorErrorCode.SQL_ERROR).setDetail("No ResultSet");
            }
        }
        returned = true;
        return rs;
        } finally {
            // On failure the callable statement is closed here; on success it stays open because
            // the returned result set belongs to it.
            if (!returned) {
                try {
                    call.close();
                } catch (SQLException e) {
                    // ignore exceptions
                }
            }
        }
    }
    
    /**
     * Builds JDBC call syntax with one placeholder per parameter plus one for the result when the
     * result index is positive. E.g. schema s, name pkg.p, two parameters and a result on SQL
     * Server give "{ call s.p( ?,?,?) }"; PostgreSQL adds "? = " after the brace.
     */
    private String getCallableSQL(BasicProcedure proc, DBType dbType) {
        StringBuilder buff = new StringBuilder();
        buff.append("{ ");
        if (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM)
            buff.append("? = ");
        buff.append("call ");
        if (!StringUtil.isNullOrEmpty(proc.getSchema()))
            buff.append(proc.getSchema()).append('.');
        // Outside Oracle only the part after the first dot of the procedure name is kept, e.g.
        // pkg.p becomes p; Oracle keeps the full dotted name.
        if (dbType != DBType.ORACLE && dbType != DBType.ORACLE_OCI) {
            int index = proc.getName().indexOf('.');
            if (index < 0)
                buff.append(proc.getName());
            else
                buff.append(proc.getName().substring(index + 1));
        } else
            buff.append(proc.getName());
        buff.append("( ");
        for (int i = 0; i < proc.getParams().size(); ++i)
            buff.append("?,");
        if (proc.getResultIndex() > 0)
            buff.append("?,");
        // The last character, a trailing comma or the space after "( " when there are no
        // placeholders, becomes the closing parenthesis, e.g. no parameters give "{ call p() }".
        buff.setCharAt(buff.length() - 1, ')');
        buff.append(" }");
        return buff.toString();
    }
    
    /**
     * Builds an EXEC statement for macro procedures, e.g. "{ EXEC s.p( ?,?)}" with two parameters.
     * Without parameters it ends "()" except on Teradata, where the name stands alone.
     */
    private String getExecableSQL(BasicProcedure proc, DBType dbType) {
        StringBuilder buff = new StringBuilder();
        buff.append("{ EXEC ");
        if (!StringUtil.isNullOrEmpty(proc.getSchema()))
            buff.append(proc.getSchema()).append('.');
        if (dbType != DBType.ORACLE && dbType != DBType.ORACLE_OCI) {
            int index = proc.getName().indexOf('.');
            if (index < 0)
                buff.append(proc.getName());
            else
                buff.append(proc.getName().substring(index + 1));
        } else
            buff.append(proc.getName());
        if (proc.getParams().size() > 0) {
            buff.append("( ");
            for (int i = 0; i < proc.getParams().size(); ++i)
                buff.append("?,");
            if (proc.getResultIndex() > 0)
                buff.append("?,");
            buff.setCharAt(buff.length() - 1, ')');
        }
        else if (dbType != DBType.TERADATA && dbType != DBType.TERADATA_V12) {
            buff.append("()");
        }
        buff.append("}");
        // For Teradata V12 the first and last characters are cut off, removing the braces, e.g. "{
        // EXEC p}" becomes " EXEC p".
        if (dbType == DBType.TERADATA_V12) {
            return buff.substring(1, buff.length() - 1);
        }
        return buff.toString();
    }
    
    /**
     * Chooses the SQL type registered for the procedure result out parameter: Oracle drivers get a
     * cursor type code, every other database Types.OTHER.
     */
    private int getResultSetType(DBType dbType) {
        switch (dbType) {
            case ORACLE :
            case ORACLE_OCI :
                return -10; // OracleTypes.CURSOR
            default :
                return Types.OTHER;
        }
    }

    /**
     * Binds each output parameter's value to every procedure parameter it maps to through its
     * child parameter ids. The value's class (string, number or date) and the procedure
     * parameter's data type together choose the setter; data types a branch does not list are left
     * unbound, and any other value class raises PARAM_TYPE_ERROR.
     */
    private void setProcedureParams(BusinessViewState viewState, ProcedureQuery query, 
            BasicProcedure proc, CallableStatement call) throws SQLException,
            ParseException {
        Map<String,BasicProcedureParam> paramIdToProcParam = new HashMap<String, BasicProcedureParam>();
        for (BasicProcedureParam param : proc.getParams())
            paramIdToProcParam.put(param.getId(), param);
        DBType dbType = proc.getDataSource().getDriverType();
        boolean isPgSQL = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM;
        // The PostgreSQL-style "? =" result placeholder takes position 1, so every parameter index
        // moves up by one; the database type comes from the procedure's own data source here.
        int paramIndexOffset = isPgSQL ? 1 : 0;
        Map<String, ParamValue> paramValues = viewState.getParamValues();
        
        SimpleDateFormat dateFormat = null;
        SimpleDateFormat timeFormat = null;
        SimpleDateFormat shortTimeFormat = null;
        SimpleDateFormat datetimeFormat = null;
        
        for (OutputParameter outputParam : viewState.getOutputParameters()) {
            ParamValue paramValue = paramValues.get(outputParam.getId());
            for (String paramId : outputParam.getChildren()) {
                for (String basicProcParamId : query.getBasicProcParamIdByParamId(paramId)) {
                    BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
                    int index = param.getIndex() + paramIndexOffset;
                    if (paramValue instanceof StrValue) {
                        String value = ((StrValue) paramValue).getValue();
                        // A value in single quotes loses them, e.g. 'abc' becomes abc; empty or
                        // null values bind SQL NULL for numeric and date types, while strings are
                        // bound as they are.
                        if (value != null && value.length() > 0 && value.charAt(0) == '\'')
                            value = value.substring(1, value.lastIndexOf('\''));
                        switch (param.getDataType()) {
                            case INTEGER:
                                if (StringUtil.isNullOrEmpty(value))
                                    call.setNull(index, Types.INTEGER);
                                else
                                    call.setInt(index, Integer.parseInt(value));
                                break;
                            case DOUBLE:
                                if (StringUtil.isNullOrEmpty(value))
                                    call.setNull(index, Types.DOUBLE);
                                else
                                    call.setDouble(index, Double.parseDouble(value));
                                break;
                            case STRING:
                                call.setString(index, value);
                                break;
                            case DATE:
                                if (StringUtil.isNullOrEmpty(value))
                                call.setNull(index, Types.DATE);
                                else {
                                    if (dateFormat == null)
                                        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
                                }
                                break;
                            case TIME:
                                if (StringUtil.isNullOrEmpty(value))
                                    call.setNull(index, Types.TIME);
                                else {
                                    if (timeFormat == null)
                                        timeFormat = new SimpleDateFormat("HH:mm:ss");
                                    call.setTime(index, new Time(timeFormat.parse(value).getTime()));
                                }
                                break;
                            case DATETIME:
                                if (StringUtil.isNullOrEmpty(value))
                                    call.setNull(index, Types.TIMESTAMP);
                                else {
                                    if (datetimeFormat == null)
                                        datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
                                }
                                break;
                        }
                    } else if (paramValue instanceof NumValue) {
                        switch (param.getDataType()) {
                            case INTEGER:
                                // Numbers are cast to int for integer parameters, dropping any
                                // fraction, e.g. 3.9 binds 3.
                                call.setInt(index, (int) ((NumValue) paramValue)
                                        .getNumber());
                                break;
                            case DOUBLE:
                                call.setDouble(index, ((NumValue) paramValue)
                                        .getNumber());
                                break;
                            case STRING:
                                // String parameters receive Double.toString of the number, e.g. 5
                                // binds "5.0".
                                call.setString(index, Double
                                        .toString(((NumValue) paramValue)
                                                .getNumber()));
                                break;
                        }
                    } else if (paramValue instanceof DateValue) {
                        // Date values use pattern yyyy-MM-dd for dates, HH:mm for times and
                        // yyyy-MM-dd HH:mm for datetimes, e.g. "14:30" binds a time of 14:30; a
                        // parse failure throws ParseException to the caller.
                        String value = ((DateValue) paramValue).getValue();
                        switch (param.getDataType()) {
                            case DATE:
                                if (StringUtil.isNullOrEmpty(value))
                                call.setNull(index, Types.DATE);
                                else {
                                    if (dateFormat == null)
                                        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
                                }
                                break;
                            case TIME:
                                if (StringUtil.isNullOrEmpty(value))
                                    call.setNull(index, Types.TIME);
                                else {
                                    // The date and datetime format objects are shared with the string branch above.
                                    // Whichever branch creates one first fixes its pattern for the
                                    // rest of this call.
                                    if (shortTimeFormat == null)
                                        shortTimeFormat = new SimpleDateFormat("HH:mm");
                                    call.setTime(index, new Time(shortTimeFormat.parse(value).getTime()));
                                }
                                break;
                            case DATETIME:
                                if (StringUtil.isNullOrEmpty(value))
                                    call.setNull(index, Types.TIMESTAMP);
                                else {
                                    if (datetimeFormat == null)
                                        datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
                                }
                                break;
                        }
                    } else
                        throw new BOFException(GaltaNorErrorCode.PARAM_TYPE_ERROR)
                                .setDetail(paramValue.getClass().getName());
                }
            }
        }
    }

    /**
     * Evaluates the expression of a calculated field, calculated view field or business attribute
     * through CalcExprParser bound to the shared calculator, whose result store and row were set
     * before. Any other field kind, a parse error or a null result gives an empty string, and
     * parse errors are only printed.
     */
    private String calculate(ReportField field,Calculator calculator) throws SQLException {
        String exp = "";
        BusinessViewOutputFieldBO output = field.getBusinessViewField();
        Object value = null;
        if(output.getReferencedField() instanceof BusinessViewCalcFieldBO ||  output.getReferencedField() instanceof CalcFieldBO || output.getReferencedField() instanceof BusinessAttributeBO ){
            if  (output.getReferencedField() instanceof BusinessViewCalcFieldBO) {
                BusinessViewCalcFieldBO  calcField = (BusinessViewCalcFieldBO) output.getReferencedField();
                exp = calcField.getExpression().getPreviewText();
            } else if (output.getReferencedField() instanceof CalcFieldBO) {
                CalcFieldBO calcField = (CalcFieldBO) output.getReferencedField();
                exp = calcField.getExpression().getPreviewText();
            } else if (output.getReferencedField() instanceof BusinessAttributeBO) {
                BusinessAttributeBO attField = (BusinessAttributeBO) output.getReferencedField();
                exp = attField.getExpression().getPreviewText();
            }
            // The preview text is trimmed before lexing, and the same trimmed text is handed to
            // the parser with setExpr.
            exp = exp.trim();
            CalcExprLexer lexer = new CalcExprLexer(new StringReader(exp));
            CalcExprParser parser = new CalcExprParser(lexer);
            parser.setCalculator(calculator);
            parser.setExpr(exp);
            try {
                value = parser.expr();
            } catch (RecognitionException e) {
                e.printStackTrace();
            } catch (TokenStreamException e) {
                e.printStackTrace();
            }
        } 
        return value == null ? "" : value.toString();
    }

    /**
     * Closes the result set, then the statement, then the connection, ignoring SQL errors at each
     * step so a later step still runs; any argument may be null.
     */
    protected void closeDBObject( ResultSet rs, Statement stat
            , Connection dbConn ) {
        try {
            if ( rs != null )
                rs.close();
        } catch ( SQLException e ) {
            // ignore exceptions
        }

        try {
            if ( stat != null )
                stat.close();
        } catch ( SQLException e ) {
            // ignore exceptions
        }
        
        try {
            if ( dbConn != null )
                if ( dbConn.getMetaData().supportsTransactions() && !dbConn.getAutoCommit() ) {
                    dbConn.commit();
                    dbConn.setAutoCommit(true);
                }
        } catch ( SQLException e ) {
            // ignore exceptions
        } finally {
            try {
                if ( dbConn != null )
                    dbConn.close();
            } catch ( SQLException e ) {
                // ignore exceptions
            }
        }
    }
    
}
