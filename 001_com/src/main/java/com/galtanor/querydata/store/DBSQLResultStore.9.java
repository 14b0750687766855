package com.galtanor.querydata.store;

import bof.BOFException;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.InnerParamProxy;
import com.galtanor.expression.ParamIgnoreAreaItem;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessAttributeBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.CalcFieldBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.ProcedureQuery;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.metadata.TransformRuleBO;
import com.galtanor.metadata.WarningBO;
import com.galtanor.querydata.Calculator;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SubtotalCalculator;
import com.galtanor.report.ReportField;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.QueryType;
import com.galtanor.util.SessionUUIDGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Builds grid pages by querying an in-memory HSQLDB copy of the data, and sets up that copy.
 */
public class DBSQLResultStore extends SQLResultStore {
    private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
    private static final Logger traceLog = Logger.getLogger("bof.trace");
    protected String dataTableId = "T" + SessionUUIDGenerator.generateShortId();
    private int startPage = -1;
    private int endPage = -1;
    private List<CellData> totalCell = new ArrayList<CellData>();
    private int currentTotalRowsCount;
    private GridData javaQuerySimpleGridData;

    @Override
    protected GridData getGridDataInternal(int pageNum) {
        // Totals from an earlier call are dropped, so a stale grand total is never inserted.
        if (totalCell != null && totalCell.size() > 0) {
            totalCell.clear();
        }

        try {
            if (viewState.getSubtotal() != null) {
                if (viewState.getSubtotal().isAllTotal()) {
                    totalCell = getAggregateData();
                }
            }
        } catch (SQLException e) {
            // A failure here only loses the grand total; the page is still built.
            e.printStackTrace();
        }

        // Reset so that a Java grid result from an earlier call is not returned. If the load sets
        // it, it is returned as-is and the memory-table query is skipped.
        javaQuerySimpleGridData = null;
        ensureGridDataInMemDB(pageNum);
        if (javaQuerySimpleGridData != null) {
            return javaQuerySimpleGridData;
        }
        GridData result = new GridData();
        result.setHeaders(viewState.getOutputFields());
        result.setOrderBys(viewState.getOrderBys());

        // The offset is counted from the first page held in the memory table, not from the start
        // of the data. For example, with 20 rows per page, startPage 2 and pageNum 3, reading
        // starts at row 20.
        int from = getRowsPerPage() * (pageNum - startPage);

        final StringBuilder sql = new StringBuilder();
        // In the HSQLDB form "select limit <offset> <count> ...", the offset and row count come
        // right after select and before the column list.
        sql.append("select ").append("limit ");
        sql.append(from).append(' ').append(getRowsPerPage()).append(' ');

        boolean isProcView = getView().isProcedureView();
        final boolean isRaw = getView().getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW;
        boolean useCalculator = false;
        if (isProcView) {
            for (int i = 0; i < viewState.getOutputFields().size(); i++) {
                ReportField field = viewState.getOutputFields().get(i);
                // Procedure views read the column named by the last segment of the field id, the
                // same name initDataTable gives it and buildWarningSQL uses.
                String colName = field.getId().substring(field.getId().lastIndexOf('.') + 1);
                sql.append(colName).append(" as F").append(i).append(',');
            }
        } else if (getView().getMainQuery().getQueryType() == QueryType.JAVA) {
            for (int i = 0; i < viewState.getOutputFields().size(); i++) {
                ReportField field = viewState.getOutputFields().get(i);
                String colName = field.getBusinessViewField().getReferencedField().getName();
                // A field whose referenced field has no name shows the literal 'Deleted' in place
                // of a column.
                if (colName == null) {
                    sql.append("'Deleted',");
                    continue;
                }
                // Java view columns are named "JAVA", the field index, "_", then the field name
                // with non-alphanumerics removed. For example, index 2 with "Sales Amt" gives
                // JAVA2_SalesAmt. buildWarningSQL must build the same name.
                colName = "JAVA" + i + "_" + colName.replaceAll("[^a-zA-Z0-9]", "");
                sql.append(colName).append(" as ").append(field.getTempId()).append(',');
            }
        } else if (isRaw) {
            sql.append(" * ");

        } else {
            for (ReportField field : viewState.getOutputFields()) {
                AbstractFieldBO innerField = field.getBusinessViewField().getReferencedField();
                // The flag only ever turns on. One output field not built into SQL is enough to
                // run the Calculator over the whole page.
                if (!useCalculator) {
                    if (innerField instanceof BusinessViewCalcFieldBO) {
                        useCalculator = !((BusinessViewCalcFieldBO) innerField).isBuildSql();
                    } else if (innerField instanceof CalcFieldBO) {
                        useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
                    } else if (innerField instanceof BusinessAttributeBO) {
                        useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
                    }
                }
                sql.append(field.getTempId()).append(',');
            }
        }

        List<WarningBO> warns = getView().getWarnings();

        List<IExpressionItem> expressionItems = new ArrayList<IExpressionItem>();
        for (int i = 0; i < warns.size(); i++) {
            WarningBO warn = warns.get(i);
            expressionItems.addAll(warn.getWarningExpr());
        }
        // Repeated uses of one parameter get distinct output IDs. The first keeps the plain name
        // and later ones add a counter from 0. For example, "x.y.region" used three times gives
        // region, region0 and region1.
        final Map<String, Integer> params = new LinkedHashMap<String, Integer>(); //参数ID -> 已出现次数
        final String refid = getView().getId();   // 用于生成预警输出参数ID

        for (IExpressionItem paramItem : expressionItems) {
            if (paramItem instanceof InnerParamProxy) {
                InnerParamProxy temp = (InnerParamProxy) paramItem;
                final String id = temp.getParamId();  // 获取参数ID
                final String paramname = id.substring(id.lastIndexOf(".") + 1); //参数ID最后一段作为参数名
                Parameter tmpParam = MetaDataRuntimeContext.getInstance().searchParameter(id); // 获得当前参数

                // Combined parameters get no output ID here.
                if (tmpParam != null && !tmpParam.checkCombinPara()) {
                    if (params.containsKey(id)) {
                        int number = params.get(id);
                        temp.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid, paramname + number));
                        number++;
                        params.put(id, number);
                    } else {
                        temp.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid, paramname));
                        params.put(id, 0);
                    }
                }
            }
        }


        for (int i = 0; i < warns.size(); i++) {

            WarningBO warn = warns.get(i);
            sql.append('(');
            List<IExpressionItem> items = warn.getWarningExpr();
            int len = sql.length();
            try {
                buildWarningSQL(sql, isProcView, getView().getMainQuery().getQueryType() == QueryType.JAVA, warn, items);
            } catch (BOFException e) {
                if (e.getErrorCode() != GaltaNorErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL) {
                    throw e;
                }
                // A warning whose referenced field cannot be resolved becomes an always-false
                // condition. It then flags no rows, and the rest of the query still runs. Any
                // other error is rethrown.
                sql.setLength(len);
                sql.append(" 1 <> 1 ");

                log.warn(e.toString());
            }
            // The alias "A" plus the warning id is what the read loop keys on. It strips the 'A'
            // to get the warning id back.
            sql.append(") as A").append(warn.getId()).append(',');

        }
        // Every column piece ends with a comma, and this drops the last one.
        sql.setLength(sql.length() - 1);
        sql.append(" from ").append(dataTableId).append(' ');
        // Drops the space after the table name.
        sql.setLength(sql.length() - 1);

        Connection memConn = getCurrentConnection();
        PreparedStatement memStat = null;
        ResultSet memRs = null;
        try {
            memStat = JdbcUtil.prepareStatement(memConn, sql.toString());
            runningStat = memStat;
            memRs = memStat.executeQuery();
            ResultSetMetaData meta = memRs.getMetaData();
            List<List<CellData>> data = new ArrayList<List<CellData>>();
            DataFormatBO format = new DataFormatBO();  // 构建格式化转换对象
            TransformRuleBO ruleBO = new TransformRuleBO();  //构建转换规则对象
            String ruleId = null;  // 规则ID
            ValueType[] dataTypes = new ValueType[viewState.getOutputFields().size()];
            String[] formats = new String[dataTypes.length];

            for (int i = 0; i < dataTypes.length; i++) {
                dataTypes[i] = viewState.getOutputFields().get(i).getDataType();
                formats[i] = viewState.getOutputFields().get(i).getDataFormat();
            }
            SimpleDateFormat dateFormat = null;
            while (memRs.next()) {
                List<CellData> row = new ArrayList<CellData>(viewState.getOutputFields().size());
                data.add(row);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String colName = meta.getColumnLabel(i);
                    if (StringUtil.isNullOrEmpty(colName)) {
                        colName = meta.getColumnName(i);
                    }
                    // 以 A 开头的列是预警结果
                    if (!isRaw && !StringUtil.isNullOrEmpty(colName) && colName.charAt(0) == 'A') {

                        // A positive number or true flags the current row. Column types not listed
                        // here never flag.
                        switch (meta.getColumnType(i)) {
                            case Types.INTEGER:
                            case Types.TINYINT:
                            case Types.SMALLINT:
                                if (memRs.getInt(i) > 0) {
                                    // data.size() - 1 is the index of the current row within this
                                    // page.
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.BIGINT:
                                if (memRs.getDouble(i) > 0) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.NUMERIC:
                            case Types.DOUBLE:
                            case Types.DECIMAL:
                            case Types.FLOAT:
                                if (memRs.getDouble(i) > 0) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.BOOLEAN:
                                if (memRs.getBoolean(i)) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.REAL:
                                if (memRs.getFloat(i) > 0) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                        }
                        continue;
                    }
                    CellData cell = new CellData();
                    // Data columns are indexed by output-field position. This holds because every
                    // warning column is appended after them and skipped above.
                    ValueType dataType = dataTypes[i - 1];
                    cell.setType(dataType);

                    switch (dataType) {
                        case INTEGER:

                            switch (meta.getColumnType(i)) {
                                case Types.VARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                    try {
                                        String str = memRs.getString(i);
                                        if (str != null) {
                                            cell.setIntValue(Integer.parseInt(memRs.getString(i)));
                                        }
                                    } catch (NumberFormatException ex) {
                                        throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + viewState.getOutputFields().get(i - 1).getAlias() + "' 从字符串型转换成整型");
                                    }
                                    break;
                                default:
                                    cell.setIntValue(memRs.getInt(i));
                                    break;
                            }

                            // wasNull reports on the last getter called for column i. For string
                            // columns that is the getString above, so a null string marks the cell
                            // null.
                            if (!memRs.wasNull()) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatInteger(cell.getIntValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        case DOUBLE:

                            switch (meta.getColumnType(i)) {
                                case Types.VARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                    try {
                                        String str = memRs.getString(i);
                                        if (str != null) {
                                            cell.setDoubleValue(Double.parseDouble(memRs.getString(i)));
                                        }
                                    } catch (NumberFormatException ex) {
                                        throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + viewState.getOutputFields().get(i - 1).getAlias() + "' 从字符串型转换成整型");
                                    }
                                    break;
                                case Types.FLOAT:
                                case Types.REAL:
                                    //set double value（float）
                                    float floatValue = memRs.getFloat(i);
                                    // Going through the float's decimal string keeps the value the
                                    // user sees. For example, 0.1f becomes 0.1 rather than
                                    // 0.10000000149011612.
                                    double doubleValue = Double.valueOf(Float.toString(floatValue));
                                    cell.setDoubleValue(doubleValue);
                                    break;
                                default:
                                    cell.setDoubleValue(memRs.getDouble(i));
                                    break;
                            }

                            if (!memRs.wasNull()) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), formats[i - 1]));

                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        case STRING:

                            switch (meta.getColumnType(i)) {
                                case Types.SMALLINT:
                                case Types.TINYINT:
                                case Types.INTEGER:
                                case Types.BIT:
                                    int intValue = memRs.getInt(i);
                                    if (memRs.wasNull()) {
                                        cell.setStringValue(null);
                                    } else {
                                        cell.setStringValue(Integer.toString(intValue));
                                    }
                                    break;
                                case Types.DECIMAL:
                                case Types.NUMERIC:
                                case Types.FLOAT:
                                case Types.DOUBLE:
                                case Types.BIGINT:
                                    double doubleValue = memRs.getDouble(i);
                                    if (memRs.wasNull()) {
                                        cell.setStringValue(null);
                                    } else {
                                        cell.setStringValue(Double.toString(doubleValue));
                                    }
                                    break;
                                case Types.REAL:
                                    float floatValue = memRs.getFloat(i);
                                    if (memRs.wasNull()) {
                                        cell.setStringValue(null);
                                    } else {
                                        cell.setStringValue(Float.toString(floatValue));
                                    }
                                    break;
                                default:
                                    cell.setStringValue(memRs.getString(i));
                                    break;
                            }


                            // A null string cell is still passed to the transform or formatter
                            // below to get its display value.
                            if (memRs.wasNull()) {
                                cell.setNull(true);
                            }


                            // 获取转换规则ID
                            ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                            if (ruleBO.hasTransformRule(ruleId)) {
                                cell.setDisplayValue(ruleBO.transformString(cell.getStringValue(), ruleId));
                            } else {
                                //把原始数据按format转换成格式化数据
                                cell.setDisplayValue(format.formatString(cell.getStringValue(), formats[i - 1]));
                            }
                            break;

                        case DATE:


                            // Numeric date columns are read as a yyyyMMdd integer. A DOUBLE column
                            // is read through getInt, so any fraction is dropped.
                            if (meta.getColumnType(i) == Types.INTEGER || meta.getColumnType(i) == Types.DOUBLE) {
                                if (dateFormat == null) {
                                    // Created once per page and reused for every row.
                                    dateFormat = new SimpleDateFormat("yyyyMMdd");
                                }
                                try {

                                    cell.setDateValue(ValueType.DATE, dateFormat.parse(Integer.toString(memRs.getInt(i))));

                                } catch (ParseException e) {
                                    throw new BOFException(GaltaNorErrorCode.DATE_FORMAT_ERROR, e);
                                }
                            } else {
                                cell.setDateValue(ValueType.DATE, memRs.getDate(i));
                            }

                            if (cell.getDateValue() != null) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();

                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformDate(cell.getDateValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatDate(cell.getDateValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }

                            break;
                        case TIME:


                            cell.setDateValue(ValueType.TIME, memRs.getTime(i));
                            if (cell.getDateValue() != null) {

                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();

                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformTime(cell.getDateValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatTime(cell.getDateValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        case DATETIME:

                            cell.setDateValue(ValueType.DATETIME, memRs.getTimestamp(i));
                            if (cell.getDateValue() != null) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();

                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        default:
                            // Unsupported types show the type's name in angle brackets with an
                            // empty value.
                            cell.setStringValue("");
                            cell.setDisplayValue("<" + viewState.getOutputFields().get(i - 1).getDataType().name() + ">");
                    }
                    row.add(cell);
                }
            }
            result.setData(data);
            // The row count comes from the last load into the memory table, not from the rows on
            // this page.
            result.setTotalRowsCount(currentTotalRowsCount);

            if (useCalculator) {
                // The Calculator must run before subtotals so that subtotals include the computed
                // values.
                new Calculator().calculate(this, pageNum, result);
            }

            // Subtotals are added only when the page has rows. totalCell supplies the grand-total
            // row, and it stays empty unless all-total is on.
            if (viewState.getSubtotal() != null && result.getData() != null && result.getData().size() > 0) {
                SubtotalCalculator calculator = new SubtotalCalculator(format, ruleBO, viewState.getSubtotal(), result);
                calculator.calculate();
                calculator.insertTotalAll(totalCell);
            }


            return result;
        } catch (SQLException e) {
            throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql.toString());
        } finally {
            // Only the result set and statement are closed. The connection holds the in-memory
            // database, and with shutdown=true, closing its last connection would discard the data
            // table.
            closeDBObject(memRs, memStat, null);
        }
    }

    private void buildWarningSQL(StringBuilder sql, boolean isProcView, boolean isJavaView, WarningBO warn, List<IExpressionItem> items) {
        for (IExpressionItem item : items) {
            // A null item raises the error that the caller turns into an always-false warning.
            if (item == null) {
                throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL).setDetail(warn.getName());
            }
            if (item instanceof BusinessViewOutputFieldBO) {
                BusinessViewOutputFieldBO field = (BusinessViewOutputFieldBO) item;
                String fieldId = field.getId();
                int index = -1;
                if (viewState.getOutputFields() != null && fieldId != null) {
                    // The field must be one of the current output fields, or the warning is
                    // treated as unresolved. The last match wins.
                    for (int i = 0; i < viewState.getOutputFields().size(); i++) {
                        ReportField f = viewState.getOutputFields().get(i);
                        if (fieldId.equals(f.getId())) {
                            index = i;
                        }
                    }
                }

                if (index >= 0) {
                    if (isProcView) {
                        sql.append(fieldId.substring(fieldId.lastIndexOf('.') + 1));
                    } else if (isJavaView) {
                        String colName = field.getReferencedField().getName();
                        colName = "JAVA" + index + "_" + colName.replaceAll("[^a-zA-Z0-9]", "");
                        sql.append(colName);
                    } else {
                        sql.append(SessionUUIDGenerator.buildFieldTempID(fieldId));
                    }
                } else {
                    throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL).setDetail(fieldId);
                }
            } else if (item instanceof InnerParamProxy) {
                // 设置参数值
                SQLBuilder.setParametersValue((InnerParamProxy) item, viewState);
                sql.append(item.getSQLPart().getSqlStr());
            } else if (item instanceof ParamIgnoreAreaItem) {
                SQLBuilder.setParametersValue((ParamIgnoreAreaItem) item, viewState);
                ParamIgnoreAreaItem ignore = (ParamIgnoreAreaItem) item;
                // If a parameter inside an ignorable area has no value, the whole area becomes an
                // always-true condition. The rest of the warning expression then still applies.
                int len = sql.length();
                try {
                    buildWarningSQL(sql, isProcView, isJavaView, warn, ignore.getExpression().getExpressionItems());
                } catch (BOFException e) {
                    if (e.getErrorCode() == GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE) {
                        sql.setLength(len);
                        sql.append(" 1 = 1 ");
                    } else {
                        throw e;
                    }
                }
            } else {
                sql.append(item.getSQLPart().getSqlStr());
            }
        }
    }

    private void ensureGridDataInMemDB(int pageNum) {
        // Pages in [startPage, endPage) are already loaded. With both at -1 the range is empty, so
        // the load always runs.
        if (pageNum >= startPage && pageNum < endPage) {
            return;
        }

        currentTotalRowsCount = executeInDatabase(pageNum);
    }

    /**
     * Each connection opens a new in-memory HSQLDB database under a unique name. shutdown=true
     * drops it when its last connection closes.
     */
    protected Connection createConnection() {
        try {
            Class.forName("org.hsqldb.jdbcDriver");
            Properties prop = new Properties();
            prop.setProperty("shutdown", "true");
            String id = UUIDGenerator.generate();
            return DriverManager.getConnection("jdbc:hsqldb:mem:" + id, prop);
        } catch (ClassNotFoundException e) {
            throw new BOFException(GaltaNorErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
        } catch (SQLException e) {
            throw new BOFException(GaltaNorErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
        }
    }

    /**
     * Recreates the data table from the procedure's declared fields. The main query must be a
     * ProcedureQuery, and column names are the field names.
     */
    private void initDataTable() throws SQLException {
        Connection conn = getCurrentConnection();
        Statement stat = conn.createStatement();
        stat.executeUpdate("drop table if exists " + dataTableId);
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        ProcedureQuery procQuery = (ProcedureQuery) getView().getMainQuery();
        BasicProcedure proc = (BasicProcedure) GaltaNorDAOFactory.getBasicProcedureDAO().load(procQuery.getProcedureId());
        for (BasicProcedureField field : proc.getFields()) {
            sql.append(field.getName());
            switch (field.getDataType()) {
                case INTEGER:
                    sql.append(" integer,");
                    break;
                case DOUBLE:
                    sql.append(" double,");
                    break;
                case STRING:
                    sql.append(" varchar(2048),");
                    break;
                case DATE:
                    sql.append(" date,");
                    break;
                case TIME:
                    sql.append(" time,");
                    break;
                case DATETIME:
                    sql.append(" timestamp,");
                    break;
                // Other data types are stored as varchar(2048).
                default:
                    sql.append(" varchar(2048),");
                    break;
            }
        }
        // This turns the final comma into the closing parenthesis, so the procedure needs at least
        // one field.
        sql.setCharAt(sql.length() - 1, ')');
        traceLog.debug("initDataTable:" + sql.toString());
        stat.executeUpdate("create table " + dataTableId + sql.toString());
        stat.close();
    }
}
