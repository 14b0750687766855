/*
 * Serves the union-data client: it lists catalog nodes for union data sources, temp-table
 * workspaces, schemas and tables, derives column definitions for a temp table from a base table or
 * a business view, builds the create statement through SQLHelper, and copies source rows into a
 * temp table. fillData drives the copy: it checks REF access, empties the table with clearTable,
 * then pages through the source and hands each page to insertDataGrid, which inserts it row by row
 * over its own pooled connection. For business-view sources, buildViewState prepares a report with
 * every output parameter at its default value so the view can be queried. One eagerly created
 * instance is shared through getInstance, and its paramvalues list is replaced on each
 * buildViewState call.
 */
package com.galtanor.client.uniondata;

import bof.BOFException;
import bof.catalogtree.CatalogElement;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.connectionpool.ConnectionPool;
import bof.framework.IModule;
import bof.oltp.GaltaNorModule;
import bof.pool.BusinessViewBOPool;
import bof.pool.DBSQLResultStoreKey;
import bof.pool.DBSQLResultStorePool;
import bof.util.DBType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.basicdata.MetaDataServiceImpl;
import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.simplereport.ClientReportView;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.store.SQLResultStore;
import com.galtanor.report.BusinessViewState;
import com.galtanor.report.SimpleReportBO;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.ResAudit;
import com.galtanor.repository.TempTable;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.uniondata.DBField;
import com.galtanor.uniondata.SQLHelper;
import com.galtanor.util.CatalogElementType;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class UnionDataService implements IModule {
	/**
	 * Created when the class loads, so getInstance needs no locking and always returns this one
	 * object.
	 */
	private static UnionDataService instance =new UnionDataService();
	private ArrayList<String> paramvalues=new ArrayList<String>();
	public static UnionDataService getInstance(){
		return instance;
	}
	@Override
	public void activate() {
	}
	
	public List<ICatalogElement> getUnionDatasourceElements() {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		List<? extends ICatalogElement> elements = GaltaNorModule
				.getInstance().getCatalogTreeModule()
				.getChildElements("DATASOURCES");
		// Keeps only the children of the DATASOURCES root whose type is UNIONDATASOURCE, in the
		// order the catalog returns them.
		for (ICatalogElement element : elements) {
			if (element.getType().equals("UNIONDATASOURCE")) {
				result.add(element);
			}
		}
		return result;
	}
	
	/**
	 * getTempTables:根据数据源ID和架构查询其下的所有临时表
	 * 
	 * @param dsId
	 *            数据源ID
	 * @param schema
	 *            架构
	 * @return TempTable 临时表列表
	 */
	public List<TempTable> getTempTables(String dsId, String schema){
		return GaltaNorDAOFactory.getTempTableDAO().getTempTablesByDsAndSchema(dsId, schema);
	}
	
	/**
	 * getTempTablesWithPurview:根据架构ID和权限类型查询其下的临时表节点，含权限
	 * 
	 * @param schema
	 *            架构ID
	 * @param type
	 *            权限类型
	 * @return List<ICatalogElement>返回临时表树节点
	 */
	public List<ICatalogElement> getTempTablesWithPurview(String schema, String type){
		
		List<? extends ICatalogElement> queryCatalogElement = new ArrayList<ICatalogElement>();
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		ICatalogTreeModule cataLogTreeModeule = GaltaNorModule.getInstance().getCatalogTreeModule();
		queryCatalogElement = cataLogTreeModeule
				.getChildElementsWithPurviewType(schema, type);
		for (ICatalogElement elementSchemas : queryCatalogElement) {
			// The catalog module applies the purview type; this loop only narrows the schema's
			// children to BASETABLE nodes.
			if (elementSchemas.getType().equals("BASETABLE")) {
				result.add(elementSchemas);
			}
		}
		return result;
	}
	
	/**
	 * getSchemasElementsWithPurviewType:根据数据源ID，获得其临时表空间下的架构，含权限
	 * 
	 * @param dsId
	 *            数据源ID
	 * @param type
	 *            权限类型
	 * @return List<ICatalogElement>返回架构树节点
	 */
	public List<ICatalogElement> getSchemasElementsWithPurviewType(
			String dsId, String type) {
		List<? extends ICatalogElement> schemasList = new ArrayList<ICatalogElement>();
		ICatalogTreeModule cataLogTreeModeule = GaltaNorModule.getInstance()
				.getCatalogTreeModule();
		List<? extends ICatalogElement> elements = cataLogTreeModeule
				.getChildElementsWithPurviewType(dsId, type);
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		// Walks two levels: data source -> TEMPTABLEWORKSPACE children -> their SCHEMA children,
		// so schemas from several workspaces end up in one list.
		for (ICatalogElement element : elements) {
			if (element.getType().equals("TEMPTABLEWORKSPACE")) {
				schemasList = cataLogTreeModeule
						.getChildElementsWithPurviewType(element.getId(), type);
				for (ICatalogElement elementSchemas : schemasList) {
					if (elementSchemas.getType().equals("SCHEMA")) {
						result.add(elementSchemas);
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * getTempTable:根据临时表ID查找到临时表对象
	 * 
	 * @param tempTableID
	 *            临时表ID
	 * @return TempTable 临时表对象
	 */
	public TempTable getTempTable(String tempTableID){
		return GaltaNorDAOFactory.getTempTableDAO().load(tempTableID);
	}
	
	/**
	 * createTempTable:根据临时表对象，新增临时表
	 * 
	 * @param table
	 *            临时表对象
	 * @return String 临时表ID
	 */
	public String createTempTable(TempTable table){
		return GaltaNorDAOFactory.getTempTableDAO().createTempTable(table);
	}
	
	/**
	 * getDBFields:根据资源ID和资源类型获取数据字段
	 * 
	 * @param resId
	 *            资源ID
	 * @param type
	 *            资源类型
	 * @return List<DBField> 数据字段列表
	 */
	public List<DBField> getDBFields(String resId, String type){
		// The four base-table and base-view types take the table path; every other type, including
		// an unknown one, is treated as a business view ID.
		if (type.equals("BASETABLE") || type.equals("BASEVIEW") || type.equals("BASETABLE_REF") || type.equals("BASEVIEW_REF")) {
			return getDBFieldsByBasicTable(resId);
		}
		return getDBFieldsByBusinessView(resId);
	}
	
	/**
	 * getDBFieldsByBusinessView:根据BV ID获取临时表元数据信息
	 * 
	 * @param bvId
	 *            资源ID
	 * @return List<DBField> 数据字段列表
	 */
	private List<DBField> getDBFieldsByBusinessView(String bvId){
		List<DBField> fields = new ArrayList<DBField>();
		BusinessViewBO bo = MetaDataRuntimeContext.getInstance().searchBusinessView(bvId);
		List<BusinessViewOutputFieldBO> outFields = null;
		List<OutputParameter> outParams = null;
		
		outFields = bo.getOutputFieldList();
		
		// Fields follow the order of the view's output field list.
		for (BusinessViewOutputFieldBO outField : outFields) {
			DBField field = new DBField();
			field.setName(outField.getName());
			field.setAlias(outField.getAlias());
			field.setDataType(outField.getDataType());
			// STRING columns get a fixed length of 255, while every other type gets -1 instead of
			// a length.
			if (field.getDataType() == ValueType.STRING){
				field.setLength(255);
			}else{
				field.setLength(-1);
			}

			fields.add(field);
		}
		
		return fields;
	}
	
	/**
	 * getDBFieldsByBasicTable:根据基本表ID获取临时表元数据信息
	 * 
	 * @param tableId
	 *            基本表ID
	 * @return List<DBField> 数据字段列表
	 */
	private List<DBField> getDBFieldsByBasicTable(String tableId){
		ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		// The table's catalog children set which fields are returned and in what order; a field
		// with no matching catalog child is left out, and an unknown table gives an empty list.
		List<CatalogElement> elements = catalogTreeModule.getChildElements(tableId);
		List<DBField> fields = new ArrayList<DBField>();
		BasicTable table = MetaDataServiceImpl.getInstance().getTable(tableId);
		
		if(table != null){
			for (CatalogElement element : elements) {
				for (BasicField basicField: table.getFields()) {
					if (element.getId().equals(basicField.getId())) {
						DBField field = new DBField();
						field.setName(basicField.getName());
						field.setAlias(basicField.getAlias());
						field.setDataType(basicField.getDataType());
						if (field.getDataType() == ValueType.STRING){
							field.setLength(255);
						}else{
							field.setLength(-1);
						}
						fields.add(field);	
					}
				}
			}
		}
		return fields;
	}
	
	/**
	 * buildSQL:根据数据字段组装建表SQL语句
	 * 
	 * @param dsId
	 *            数据源ID
	 * @param schema
	 *            架构
	 * @param tableName
	 *            表名
	 * @param fields
	 *            数据字段列表
	 * @return String SQL语句
	 */
	public String buildSQL(String dsId, String schema, String tableName, List<DBField> fields){
		DataSource ds = DataSourceService.getInstance().getDataSource(dsId);	
		// Returns null when dsId matches no data source, so callers must check the result before
		// running it.
		if (ds != null) {
			return SQLHelper.getCreateSQL(ds.getDriverType(), schema, tableName, fields);
		}
		return null;
	}
	
	/**
	 * fillData:根据临时表ID，用其来源资源的数据填充临时表
	 * 
	 * @param tempTableId
	 *            临时表id
	 */
	public void fillData(String tempTableId){
		// The same page size drives both paging loops and the business view's rows per page.
		int rowperpage=2000;
		int rowcount=0;
		int pagecount=0;
		
		ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		
		TempTable tempTable = GaltaNorDAOFactory.getTempTableDAO().load(tempTableId);
		if (tempTable == null) {
			throw new BOFException(GaltaNorErrorCode.TABLE_NOT_EXIST);
		}
		
		//根据ID取得临时表对应的基本表及其数据源
		BasicTable table = GaltaNorDAOFactory.getBasicTableDAO().load(tempTableId);
		if (table == null) {
			throw new BOFException(GaltaNorErrorCode.TABLE_NOT_EXIST);
		}
		DBType tempTableType = table.getDataSource().getDriverType();
	
		// Both REF checks run before clearTable, so refused access throws while the existing rows
		// are still in place; clearing first makes a repeated fill replace the data rather than
		// add to it.
		catalogTreeModule.assertAccessible(tempTableId, PurviewType.REF);
		catalogTreeModule.assertAccessible(tempTable.getResId(), PurviewType.REF);
		
		//清空临时表所有数据
		clearTable(tempTable);
		
		//如果所选的资源为基本表
		if (tempTable.getResType() == CatalogElementType.BASETABLE ||
				tempTable.getResType() == CatalogElementType.BASEVIEW ||
				tempTable.getResType() == CatalogElementType.BASETABLE_REF ||
				tempTable.getResType() == CatalogElementType.BASEVIEW_REF
				) {
		
			rowcount = MetaDataServiceImpl.getInstance()
					.getTableRowCount(tempTable.getResId());
			
			String tmpId=tempTable.getResId();
			BasicTable tmpTbl = GaltaNorDAOFactory.getBasicTableDAO().load(tmpId);
			if(tmpTbl == null) throw new BOFException(GaltaNorErrorCode.TABLE_NOT_EXIST);
		
			// An MSSQL source is read in one request, page 0 with Integer.MAX_VALUE rows, instead
			// of in pages.
			if(tmpTbl.getDataSource().getDriverType() == DBType.MSSQL){
				GridData tmpGridData = MetaDataServiceImpl.getInstance().getTableDataByPage(tmpId, 0, Integer.MAX_VALUE);
				insertDataGrid(tmpGridData, tempTable, null, tempTableType);
			}else{	
				
				if (rowcount != 0) {
					// Integer division: 4500 rows give pagecount 2, and the loop reads pages 0, 1
					// and 2 with 2000, 2000 and 500 rows.
					pagecount = rowcount / rowperpage;
				}
				
				// The bound is inclusive, so exactly 4000 rows also give a page 2; it is empty,
				// and an empty grid executes no insert.
				for (int i = 0; i <= pagecount; i++) {
		
					insertDataGrid(MetaDataServiceImpl.getInstance()
						.getTableDataByPage(tempTable.getResId(), i, rowperpage), tempTable, null,tempTableType);
				}
			}
		}else{//如果所选的资源为业务视图

			BusinessViewBO businessViewBO = null;
			// Borrowed from the pool; the finally below returns it even when the audit check or an
			// insert throws.
			businessViewBO = BusinessViewBOPool.getInstance().borrowObject(
					tempTable.getResId());
			
			try {
				ResAudit resAudit = GaltaNorDAOFactory.getAuditDAO()
						.getUnAuditResource(tempTable.getResId());
				// An unaudited view throws RESOURCE_NOT_AUDIT, and by then the temp table has
				// already been cleared.
				if (resAudit != null) {
					throw new BOFException(
							GaltaNorErrorCode.RESOURCE_NOT_AUDIT);
				}
				// 创建报表显示对应的默认视图状态
				BusinessViewState defaultState = buildViewState(businessViewBO);
				
				
				// Must match rowperpage so that the pagecount computed below lines up with the
				// store's pages.
				defaultState.setRowsPerPage(rowperpage);
				DBSQLResultStoreKey key = new DBSQLResultStoreKey(businessViewBO
						.getId(), defaultState);
				SQLResultStore store = DBSQLResultStorePool.getInstance()
						.borrowRequestObject(key);
				
				// The total row count is read from page 0, which also makes the store run the
				// query once before the loop.
				rowcount = store.getGridData(0).getTotalRowsCount();
								
				if (rowcount != 0) {
					pagecount = rowcount / rowperpage;
				}
							
				for(int i=0;i<=pagecount;i++){
					GridData griddata= store.getGridData(i);
					// Stops at the first missing or empty page even if pagecount promises more.
					if(griddata==null || griddata.getRowsCount()==0) break;
					insertDataGrid(griddata, tempTable, businessViewBO,tempTableType);
				}
					
			} finally {
				BusinessViewBOPool.getInstance().returnObject(
						tempTable.getResId(), businessViewBO);
			}
		}
	}
	
	/**
	 * clearTable:清空临时表数据
	 * 
	 * @param tempTable
	 *            临时表对象
	 */
	private void clearTable(TempTable tempTable){
		Connection tempTableConn = null;
		PreparedStatement tempTableStat = null;
		
		try{
			// Each call takes its own connection from the pool and closes it in the finally, so
			// clearing and inserting never share one.
			tempTableConn = ConnectionPool.getInstance().getConnection(tempTable.getDsId());
			StringBuilder deleteSQLStringBuilder = new StringBuilder(" delete ");
			deleteSQLStringBuilder.append(" from ");
			// With schema "tmp" and name "t1" this gives " delete  from tmp.t1"; a null or empty
			// schema leaves the bare table name.
			if (!StringUtil.isNullOrEmpty(tempTable.getSchema())) {
				deleteSQLStringBuilder.append(tempTable.getSchema()).append('.');
			}
			deleteSQLStringBuilder.append(tempTable.getName());
			tempTableStat = JdbcUtil.prepareStatement(tempTableConn,
					deleteSQLStringBuilder.toString());
			tempTableStat.execute();
			tempTableStat.close();
		}catch(Exception e){
			// Every failure, including a connection failure, surfaces as a BOFException with
			// SQL_ERROR; errors while closing are ignored.
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
		}finally{
			if (tempTableStat != null) {
				try {
					tempTableStat.close();
				} catch (Exception e) {
				}
			}
			if (tempTableConn != null) {
				try {
					tempTableConn.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private BusinessViewState buildViewState(BusinessViewBO businessViewBO) {
		// A new simple report is created only to turn the business view and its parameter defaults
		// into a view state.
		ClientReportView clientReportView = ClientReportService.getInstance()
				.createSimpleReport();
		String reportid = clientReportView.getClientId();

		BusinessViewState state = null;
		ClientReportService.getInstance().initFromBizView(reportid,
				businessViewBO.getId(), true);
		SimpleReportBO reportBO = ClientReportService.getInstance()
				.getReportObject(reportid);
		
		String parameterPanelId = reportBO.getParameterPanel().getClientId();
		
		List<OutputParameter> params = businessViewBO.getOutputParameters();
		// Replaced on each call, then filled with the first default value of each output
		// parameter, in parameter order.
		paramvalues=new ArrayList<String>();
		for (OutputParameter outputpara : params) {
			
			ClientReportService.getInstance().addNewParam(reportid,
					outputpara.getId(), outputpara.getAlias());
			
			// The default value list must hold at least two entries: index 0 and index 1 are both
			// passed to setParamValue.
			ArrayList<String> defaultvalue=ClientReportService.getInstance().getParameterPanelService().getParamDefaultValue(parameterPanelId, outputpara.getId());
			paramvalues.add(defaultvalue.get(0));
						
			ClientReportService.getInstance().setParamValue(reportid,outputpara.getId(), defaultvalue.get(0), defaultvalue.get(1));
		} 
		// Built only after every parameter has its value, so the state carries the defaults into
		// the query.
		state = reportBO.buildViewState();
		return state;
	}
	
	/**
	 * insertDataGrid:将表格数据逐行插入临时表
	 * 
	 * @param griddata
	 *            表格数据
	 * @param tempTable
	 *            临时表对象
	 */
	private void insertDataGrid(GridData griddata, TempTable tempTable, BusinessViewBO businessViewBO, DBType tempTableType){
		Connection tempTableConn = null;
		PreparedStatement tempTableStat = null;
		List<OutputParameter> params = null;
		if (businessViewBO != null){
			params = businessViewBO.getOutputParameters();
		}
		
		try{
			tempTableConn = ConnectionPool.getInstance().getConnection(tempTable.getDsId());
			StringBuilder insertSQLStringBuilder = new StringBuilder(" insert ");
			insertSQLStringBuilder.append(" into ");
			if (!StringUtil.isNullOrEmpty(tempTable.getSchema())) {
				insertSQLStringBuilder.append(tempTable.getSchema()).append('.');
			}
			insertSQLStringBuilder.append(tempTable.getName());
			insertSQLStringBuilder.append(" values(");
			// One placeholder per grid column: 3 columns give " values(?,?,?," and the next step
			// turns the last comma into ")".
			for (int i = 0; i < griddata.getColumnsCount(); i++) {
				insertSQLStringBuilder.append("?,");
			}
			insertSQLStringBuilder.setCharAt(insertSQLStringBuilder.length() - 1, ')');
			tempTableStat = JdbcUtil.prepareStatement(tempTableConn, insertSQLStringBuilder.toString());
			
			// Values are bound by position, so column j goes to parameter j+1 and the temp table's
			// columns must match the grid's count and order.
			for (int i = 0; i < griddata.getRowsCount(); i++) {
				for (int j = 0; j < griddata.getColumnsCount(); j++) {
					
					
					
						CellData tempCell = griddata.get(i, j);
						
						// INTEGER and DOUBLE cells are bound as numbers; DATE, TIME and DATETIME
						// cells are rebuilt from the date's millisecond value, and a null date
						// stays SQL NULL.
						if (tempCell.getType() == ValueType.INTEGER) {
							tempTableStat.setInt(j + 1, tempCell.getIntValue());
						}else if (tempCell.getType() == ValueType.DOUBLE) {
							tempTableStat.setDouble(j + 1, tempCell.getDoubleValue());
						}else if (tempCell.getType() == ValueType.UNKNOWN) {
							// A cell of UNKNOWN type is always written as SQL NULL, declared as
							// BIT.
							tempTableStat.setNull(j + 1, Types.BIT);
						}else if (tempCell.getType() == ValueType.DATE) {
							if (tempCell.getDateValue() == null) {
								tempTableStat.setDate(j + 1, null);
							}else {
								tempTableStat.setDate(j + 1, new java.sql.Date(tempCell.getDateValue()
										.getTime()));
							}
						}else if (tempCell.getType() == ValueType.TIME) {
							if (tempCell.getDateValue() == null) {
								tempTableStat.setTime(j + 1, null);
							}else {
								tempTableStat.setTime(j + 1, new Time(tempCell.getDateValue()
										.getTime()));
							}
						}else if (tempCell.getType() == ValueType.DATETIME) {
							if (tempCell.getDateValue() == null) {
								tempTableStat.setTimestamp(j + 1, null);
							}else {
								tempTableStat.setTimestamp(j + 1, new Timestamp(tempCell
										.getDateValue().getTime()));
							}
						}else {
							// Any other type, STRING included, is written as its display text.
							tempTableStat.setString(j + 1, tempCell.getDisplayValue());
						}
				}
				// Runs one update per row; there is no batching.
				tempTableStat.executeUpdate();
			}

			tempTableStat.close();
		}catch(Exception e){
			// Errors are wrapped as SQL_ERROR like in clearTable, and the statement and connection
			// are closed in the finally with their own errors ignored.
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
		}finally{
			if (tempTableStat != null) {
				try {
					tempTableStat.close();
				} catch (Exception e) {
				}
			}
			if (tempTableConn != null) {
				try {
					tempTableConn.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
}
