package com.galtanor.querydata.store;

import bof.BOFException;
import bof.config.ISystemConfig;
import net.sf.json.JSONArray;
import bof.oltp.GaltaNorModule;
import bof.util.JdbcUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.DateValue;
import com.galtanor.expression.Expression;
import com.galtanor.expression.MemberSetValue;
import com.galtanor.expression.MemberValue;
import com.galtanor.expression.MultiValue;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.IJavaQueryData;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.metadata.JavaQueryOutputField;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.SimpleJavaQueryDataCalcFieldEvaluator;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.OrderBy;
import com.galtanor.report.OrderByType;
import com.galtanor.report.ReportField;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.SessionUUIDGenerator;
import com.galtanor.util.SysParams;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBSQLResultStore extends SQLResultStore {

    protected String dataTableId = "T"+SessionUUIDGenerator.generateShortId();
	private int startPage = -1;
	private int endPage = -1;
	private GridData javaQuerySimpleGridData;
	
	/**
	 * Runs the main Java query for one page and returns a row count. Simple-data sources keep
	 * their grid in memory. Other sources copy up to maxRows rows, starting at the page, into the
	 * memory table dataTableId and record the pages that table covers.
	 */
	private int executeInJavaQuery(int pageNum) {
		JavaQuery javaQuery = (JavaQuery) getView().getMainQuery();
		IJavaQueryData javaQueryData = null;
		
		Connection memConn=null;
		PreparedStatement memStat = null;
		try {
			javaQuery.initJavaQueryData();
			javaQueryData = javaQuery.getJavaQueryData();
			
			//ICalculateFieldSupport与ISimpleCalculateFieldSupport不能同时实现
			if(javaQueryData instanceof IJavaQueryData.ICalculateFieldSupport){
				if(javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport){
					// Any BOFException thrown here is caught below and rethrown wrapped as
					// JAVA_QUERY_DEFINE_CLASS_ERROR.
					throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_DUPLICATE_CALC_FIELD_SUPPORT);
				}
				for(ReportField field: viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO) field.getBusinessViewField();
					if(bvField==null){
						continue;
					}
					AbstractFieldBO refField = bvField.getReferencedField();
					if(refField instanceof BusinessViewCalcFieldBO){
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						
						((IJavaQueryData.ICalculateFieldSupport)javaQueryData).addCalcField(refField.getName(), exp);
					}
				}
			}
			
			if(javaQueryData instanceof IJavaQueryData.IWhereSupport){
				((IJavaQueryData.IWhereSupport)javaQueryData).setWhereExpression(javaQuery.getTheWhere());
			}
			
			if(javaQueryData instanceof IJavaQueryData.IOrderSupport){
				// LinkedHashMap keeps the view's sort priority. Sorts whose field is not among the
				// output fields are dropped.
				Map<String,OrderByType> orderBys = new LinkedHashMap<String, OrderByType>();
				for(OrderBy orderBy: viewState.getOrderBys()) {
					for(ReportField field: viewState.getOutputFields()) {
						BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO) field.getBusinessViewField();
						if(bvField==null){
							continue;
						}
						if(!bvField.getId().equals(orderBy.getFieldId())){
							continue;
						}
						AbstractFieldBO refField = bvField.getReferencedField();
						orderBys.put(refField.getName(), orderBy.getOrderByType());
						break;
					}
				}
				((IJavaQueryData.IOrderSupport)javaQueryData).setOrderBy(orderBys);
			}
			
			if(javaQueryData instanceof IJavaQueryData.IAggregateSupport){
				Map<String,AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();
				// Starts with every source output field; those the view shows are removed below.
				Set<String> fields = new HashSet<String>();
				for(JavaQueryOutputField f : ((IJavaQueryData)javaQueryData).getOutputFields()){
					fields.add(f.getName());
				}
				for(ReportField field: viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO) field.getBusinessViewField();
					if(bvField==null){
						continue;
					}
					AbstractFieldBO refField = bvField.getReferencedField();
					fields.remove(refField.getName());
					if(field.getAggregateMethod()!=AggregateMethod.NULL) {
						aggregate.put(refField.getName(), field.getAggregateMethod());
					}
				}
				// Once any view field is aggregated, each source field the view does not show is
				// counted, so it is not left unaggregated.
				if(aggregate.size()>0){
					for(String f: fields){
						aggregate.put(f, AggregateMethod.COUNT);
					}			
				}
				((IJavaQueryData.IAggregateSupport)javaQueryData).setAggregate(aggregate);
			}
			
			JavaQuery query = (JavaQuery) getView().getMainQuery();
			for(OutputParameter outputParam : viewState.getOutputParameters()) {
				String key = (String) outputParam.getChildren().get(0);
				List<String> ids = query.getJavaQueryDefineParamIdByParamId(key);
				if(ids.size()==0){
					continue;
				}
				String id = ids.get(0);
				// Values of non-APPARAM parameters are stored under the output parameter's own id,
				// not the first child key.
				if(!key.startsWith("APPARAM.")) {
					key = outputParam.getId();
				}
				// Values of any other type, including null, are not passed to the source.
				ParamValue pv = (ParamValue) viewState.getParamValues().get(key);
				if(pv instanceof StrValue) {
					String str = ((StrValue) pv).getValue();
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof DateValue) {
					String str = ((DateValue) pv).getValue();
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof NumValue) {
					String str = String.valueOf(((NumValue) pv).getValue());
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof MemberValue){
					String str = ((MemberValue)pv).getValue();
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof MemberSetValue){
					@SuppressWarnings("unchecked")
					List<String> list = ((MemberSetValue)pv).getValue();
					// A member set is passed as JSON array text.
					String value = JSONArray.fromCollection(list).toString();
					javaQueryData.setParameterValue(id, value, value);
				}
				else if(pv instanceof MultiValue){
					String value = ((MultiValue)pv).getValue();
					javaQueryData.setParameterValue(id, value, value);
				}
			}

			int maxRows = 0;
			int fromRow = pageNum*viewState.getRowsPerPage();
			// Simple data is fetched whole from row 0; recalculateGridData then takes the page
			// slice by offset.
			if(javaQueryData instanceof IJavaQueryData.ISimpleData){
				maxRows = Integer.MAX_VALUE;
				fromRow = 0;
			}else{	
				ISystemConfig config = (ISystemConfig)GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
				// With no MEMDB_MAXROW setting the table holds 1000 rows, raised to rowsPerPage
				// below.
				maxRows = (config==null) ? 1000 : Integer.parseInt(config.getValue());
			}
			maxRows = Math.max(maxRows, viewState.getRowsPerPage()); //要求内存数据表最少要能装得下viewState.getRowsPerPage()
			GridData gridData = javaQueryData.getGridData(fromRow,maxRows);
			if(javaQueryData instanceof IJavaQueryData.ISimpleData){
				recalculateGridData(gridData, javaQuery, (IJavaQueryData)javaQueryData, pageNum*viewState.getRowsPerPage(), viewState.getRowsPerPage());
				gridData.setOrderBys(viewState.getOrderBys());
				gridData.setHeaders(null);
				List<String> headers = new ArrayList<String>();
				for(ReportField f : viewState.getOutputFields()){
					headers.add(f.getName());
				}
				gridData.setStringHeaders(headers);//used by DBSQLResultStore
				// The total stays unknown for simple data, so MAX_VALUE is reported.
				gridData.setTotalRowsCount(Integer.MAX_VALUE);
			}
			if(javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport){
				for(ReportField field: viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO) field.getBusinessViewField();
					if(bvField==null){
						continue;
					}
					AbstractFieldBO refField = bvField.getReferencedField();
					if(refField instanceof BusinessViewCalcFieldBO){
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						// The header is added before evaluating, so the evaluator finds the new
						// column by name.
						List<String> headers = gridData.getStringHeaders();
						headers.add(refField.getName());
						for(List<CellData> row: gridData.getData()){
							SimpleJavaQueryDataCalcFieldEvaluator.evaluate(headers, row, exp);
						}
					}
				}
			}
			
			if(javaQueryData instanceof IJavaQueryData.ISimpleData){
				javaQuerySimpleGridData = gridData;
				return gridData.getRowsCount();
			}
			
			List<ReportField> fields = viewState.getOutputFields();
			initDataTable(fields);
		    
		    // A field with no matching header keeps index 0.
		    int[] colIndexs = new int[fields.size()];
			List<String> stringHeaders = gridData.getStringHeaders();
	    	for(int j=0;j<fields.size();j++){
				ReportField f = fields.get(j);
				for(int z=0;z<stringHeaders.size();z++){
					if(f.getBusinessViewField()==null) continue;
					if(f.getBusinessViewField().getName().equals(stringHeaders.get(z))){
						colIndexs[j] = z;
						break;
					}
				}	    		
	    	}	  
			
			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(dataTableId).append(" values(");
		    
		    for (int i = 0; i < fields.size(); i++) {
		    	if(fields.get(i).getBusinessViewField()==null){
					continue;
				}
		    	memSQL.append("?,");
		    }
		    // Turns the trailing comma into the closing parenthesis.
		    memSQL.setCharAt(memSQL.length()-1, ')');
			memConn = getCurrentConnection();
		    memStat = JdbcUtil.prepareStatement(memConn, memSQL.toString());
		    rowsCount = 0;
			int gridRowCount = gridData.getRowsCount();
			boolean addBatch = false;
			for(int i = 0; i < gridRowCount; i++) {
				// Flushes the batch every rowsPerPage rows so the batch does not grow with the
				// whole grid.
				if(getRowsPerPage()!=1 && (++rowsCount)%getRowsPerPage()==0 && getBatchSize()>0){
					memStat.executeBatch();
				}
				List<CellData> cell = (List<CellData>) gridData.getData().get(i);
				for(int j = 0; j < colIndexs.length; j++) {
					switch(fields.get(j).getDataType()) {
					case INTEGER:
						memStat.setInt(j+1, cell.get(colIndexs[j]).getIntValue());
						break;
					case DOUBLE:
						double v = cell.get(colIndexs[j]).getDoubleValue();
						// NaN is stored as SQL NULL.
						if(Double.isNaN(v)){
							memStat.setNull(j+1, Types.DOUBLE);
						}else{	
							memStat.setDouble(j+1, v);
						}						
						break;
					case STRING:
						memStat.setString(j+1, cell.get(colIndexs[j]).getStringValue());
						break;
					case DATE:
						memStat.setDate(j+1, new Date(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case TIME:
						memStat.setTime(j+1, new Time(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case DATETIME:
						memStat.setTimestamp(j+1, new Timestamp(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					default:
						// Unlisted types are stored as an empty string.
						memStat.setString(j+1, "");
						break;
					}
				}
				if(getBatchSize()>0){
					memStat.addBatch();
					addBatch = true;
				}else{
					memStat.executeUpdate();
				}	
			}
			// Sends rows added since the last periodic flush.
			if(addBatch && getBatchSize()>0){
				memStat.executeBatch();
			}
			
			// Example with rowsPerPage 20 and maxRows 1000. From page 3, a full 1000-row fetch
			// gives endPage 53. A 45-row fetch did reach the end, so endPage is 3 + 2 + 1 = 6,
			// which covers the partial last page.
			startPage = pageNum;//pageNum从0开始
			endPage = startPage + gridRowCount / viewState.getRowsPerPage();
			if(gridRowCount < maxRows) endPage++;
			// The range always spans at least one page.
			if(endPage==startPage){
				endPage++;
			}
			// A short first page means the table already holds the whole result, so its size is
			// the exact total.
			if(pageNum==0 && gridRowCount < maxRows){
				return gridRowCount;
			}
			boolean needCount = true;
			int retrieveCount = getRetrieveCountSettingValue();
			// A negative setting defers to QUERY_RETRIEVECOUNT. If that config is absent, counting
			// still happens. A setting of 0 turns counting off.
			if(retrieveCount<0){
				String id = SysParams.QUERY_RETRIEVECOUNT.name();
				ISystemConfig retrieve = (ISystemConfig) GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(id);
				if(retrieve!=null && !Boolean.parseBoolean(retrieve.getValue())){
					needCount = false;
				}
			}else if(retrieveCount==0){
				needCount = false;
			}
			if(!needCount){
				// MAX_VALUE stands for an unknown total.
				return Integer.MAX_VALUE;
			}
			return javaQueryData.getRowCount();
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}finally{
			// Only the statement is closed here. The connection comes from getCurrentConnection
			// and is left open.
			closeDBObject(null, memStat, null);
		}
	}

}
