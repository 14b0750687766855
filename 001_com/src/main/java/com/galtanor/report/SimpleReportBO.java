/*
 * Holds one simple report as a parsed XML document and runs its queries against the bound business
 * view. The report element tree is the working copy that saveAs and overwrite serialize into the
 * report record, and the field, parameter, order-by, filter, chart and subtotal objects are built
 * from its child elements. Each query first snapshots fields, sorting, filter, paging, parameter
 * values and data-source settings into a BusinessViewState through buildViewState. getStore then
 * either reuses a per-report result store keyed on view and state, or borrows one from the shared
 * pool when the view enables caching. The store in use is kept in runningStore so cancelQuery can
 * reach it, and the query wrappers reset it in finally blocks.
 */
package com.galtanor.report;

import bof.BOFException;
import bof.catalogtree.PurviewType;
import bof.config.ISystemConfig;
import bof.config.ISystemConfigService;
import bof.connectionpool.ConnectionPool;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.pool.BusinessViewBOPool;
import bof.pool.DBSQLResultStoreKey;
import bof.pool.DBSQLResultStorePool;
import bof.state.IStateModule;
import bof.util.JSONFields;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.catalogtree.GaltaNorCatalogTreeHelper;
import com.galtanor.client.simplereport.IFutureHolder;
import com.galtanor.client.simplereport.IParameterProxy;
import com.galtanor.client.simplereport.TempTablePool;
import com.galtanor.config.ConfigService;
import com.galtanor.config.ResAuditBO;
import com.galtanor.export.ExcelTemplateDefine;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.ParamValue;
import com.galtanor.extension.ISDKGridDataFilter;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.SQLPart;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.store.DBSQLResultStore;
import com.galtanor.querydata.store.SQLResultStore;
import com.galtanor.querydata.store.ScheduledResultStore;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.Report;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.ComponentType;
import com.galtanor.util.ConditionGroupType;
import com.galtanor.util.QueryType;
import com.galtanor.util.ReportDumpHelper;
import com.galtanor.util.SQLPartType;
import com.galtanor.util.SysParams;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements HttpSessionBindingListener so the servlet container calls valueUnbound when this
 * report leaves the session, and IFutureHolder through putResult and takeResult at the end of the
 * class.
 */
@JSONFields(fields = { "id", "alias", "businessViewId", "allParams", "parameterPanel" })
public class SimpleReportBO implements HttpSessionBindingListener, Serializable, IFutureHolder
{
	private static final Logger log = Logger.getLogger(SimpleReportBO.class);
	// loadFromXmlNode uses these names to find each section, taking the first matching descendant
	// in document order.
	public final static String EL_REPORT = "report";
	public final static String EL_ORDERBYS = "orderbys";
	public final static String EL_ORDERBY = "orderby";
	public final static String EL_BUSINESSVIEW = "businessview";
	public final static String EL_OUTPUT_FIELDS = "output-fields";
	public final static String EL_SIMPLE_FILTER = "simple-filter";
	public final static String EL_CONDITION_GROUP = "condition-group";
	public final static String EL_CONDITION = "condition";
	public final static String EL_FILTERS = "filters";
	public final static String EL_FILTER = "filter";
	public final static String EL_PARAMS = "params";
	public final static String EL_PARAM = "param";
	public final static String EL_CHARTS = "charts";
	public final static String EL_CHART="chart";
	public final static String EL_TOP = "top";
	public final static String EL_CLIENT_CONFIG = "client-config";
	
	// Attribute names read and written on the report root and its child elements; most setters
	// write them straight into the DOM.
	public final static String ATTR_NAME = "name";
	public final static String EL_FIELD = "field";
	public final static String ATTR_ID = "id";
	public final static String ATTR_ALIAS = "alias";
	public final static String ATTR_DESC="desc";
	public final static String ATTR_TYPE="type";
	public final static String ATTR_AUTO_REFRESH="auto-refresh";
	public final static String ATTR_LAYOUT="layout";
	public final static String ATTR_ROWS_PER_PAGE = "rowsPerPage";
	// Looked up by tag name anywhere in the document; only the first match becomes the
	// SubtotalSetting.
	private final static String EL_SUBTOTALS = "subtotals";
	public final static String ATTR_RETRIEVE_COUNT="retrieveCount";
	

	// loadFromXmlNode rebuilds these from the section elements each time it runs; it does not
	// update them.
	private ReportFieldList outputFields;
	private ReportParamList params;
	private OrderByList orderBys;
	private SimpleFilter simpleFilter;
	// DOM references cached by loadFromXmlNode; setters such as setRowsPerPage write attributes on
	// root directly, so saveToXml picks them up without a separate sync step.
	private Document doc;
	private Element root;
	private Element bizViewElem;
	private Element outputFieldsElem;
	private Element paramsElem;
	private Element orderbysElem;
	private Element simplefilterElem;
	private Element filtersElem;
	private Element topElem;
	// Null when the loaded XML has no charts element; createChart creates and appends one on first
	// use.
	private Element chartsElement;
	
	
	// A value of -1 means not resolved yet; getRowsPerPage then tries the root attribute and falls
	// back to defaultRowsPerPage, which caches the system setting once it has been read.
	private int rowsPerPage = -1;
	private int defaultRowsPerPage = -1;
	
	// Persistent record that carries id, name, alias, description, type and XML content; getId,
	// getAlias and getDesc all read through it.
	private Report report;
	// Decides in saveAs whether the id made by the default constructor is kept (new report) or
	// replaced by a fresh one (save as copy).
	private boolean isNewReport;
	private String parentNodeId;
	private List<Chart> charts = new ArrayList<Chart>();
	private boolean autoCloseAfterExported = false;
	// Column-jump data; mergeColJumpData adds extra columns to each page only when this is
	// non-null.
	private JumpStore colJumpStore;
	private String transmitPrepareSql  = null;
	private ReportField transmitRelatedField =null;
	private String transmitTempTableName;
	// Grid produced by the most recent getGridData or getGridDataFromDatabase call.
	private GridData lastgrid;
	// Set to true by every mutator that changes the query; in this class only setNeedRefresh can
	// turn it back to false.
	private boolean needRefresh =true;
	// When non-null, overwrite copies the current values of app-level parameters into the XML, and
	// close closes it.
	private IParameterProxy paramProxy;
	// Skeleton with every section that loadFromXmlNode casts without null checks; the businessview
	// element has no id attribute, so setBusinessViewId returns early on load.
	final String emptyShellXml="<?xml version=\"1.0\" encoding=\"utf-8\"?><report><businessviews><businessview/></businessviews><output-fields/>" +
	"<params/><orderbys/><simple-filter/><filters/><top/><charts/></report>";
	// Null unless the XML has a subtotals element or setSubtotalSetting is called.
	private SubtotalSetting subtotalSetting;
	// Must be set through setParameterPanel before any query, because buildViewState reads
	// parameter values from it without a null check.
	private IParameterPanel parameterPanel;
	// Parameters created by the latest getAllParams call; cleared at the start of each call.
	private List<ReportParameterBO> newReportParameters = new ArrayList<ReportParameterBO>();
	// Stays at -1 unless the retrieveCount attribute or the setter supplies a value; passed to
	// every view state.
	private int retrieveCountSettingValue = -1;

	// Serializes the live DOM, so the output includes attributes written by setters such as
	// setRowsPerPage, setLayout and setAutoRefresh.
	public String saveToXml()
	{
		return XmlUtility.save(doc);
	}
	
	// loadFromXml never assigns report, so a fresh Report is always created here; its generated id
	// stays the id of the report when it is first saved through saveAs.
	public SimpleReportBO()
	{
		this.loadFromXml(this.emptyShellXml);
		if(this.report == null)
		{
			this.report = new Report();
		}
		this.report.setId(UUIDGenerator.generate());
		this.isNewReport = true;
	}

	// Store owned by this report, used for stored reports and for views without caching;
	// clearSQLResultStore and close close it.
	private SQLResultStore store = null;
	private SQLResultStore runningStore = null;//用以cancel当前store,只会在finally{}中重置
	// Key the current non-cached store was built for; compared with the key of each new state to
	// decide whether that store can be reused.
	private DBSQLResultStoreKey runningKey = null;
	//报表数据过滤器链
	private List<ISDKGridDataFilter> gridDataFilterChain;
	
	// Closes and drops the store but keeps runningKey, so the next getStore with an equal key
	// takes the branch that rebuilds a store for that same key.
	public void clearSQLResultStore()
	{
		if(store != null)
		{
			store.close();
			store = null;
		}
	}
	
	// Builds a new state from the current settings on each call, so settings changed since the
	// last query lead to a new key.
	public SQLResultStore getStore()
	{
		return this.getStore(buildViewState());
	}
	
	public synchronized SQLResultStore getStore(BusinessViewState state)
	{
		//已存储的报表使用ScheduledResultStore
		if(report!=null && "STORED_REPORT".equals(report.getType()))
		{
			// Stored reports keep one ScheduledResultStore for the life of this object; the state
			// is used only when it is created, so later changes do not replace it unless
			// clearSQLResultStore runs first.
			if(this.store == null)
			{
				this.store = new ScheduledResultStore(this.getBusinessViewId(),state,this.getId());
			}
			return this.store;
		}
		
		//直接创建Key
		DBSQLResultStoreKey key = new DBSQLResultStoreKey(this.getBusinessViewId(),state);
		
		
		// Without view caching the report owns its store: an open store is reused only when the
		// new key equals runningKey; otherwise any old store is closed and a new one is built.
		if(!this.getBusinessView().isEnabledCache()){		
			
			//Key相同但Store为空，创建新的Store
			if(key.equals(this.runningKey) && this.store == null)
			{
				// Same key as before, but the store was cleared, so a new store is built for the
				// same key.
				this.runningKey = key;
				this.store = new DBSQLResultStore(this.getBusinessViewId(),state);
			}
			//相等判断
			else if (key.equals(this.runningKey) && this.store != null)
			{
				//沿用现有Store
			}
			
			//不相等判断
			else if (!key.equals(this.runningKey) && this.store == null)
			{
				// First query, or the key changed while no store was open.
				this.runningKey = key;
				this.store = new DBSQLResultStore(this.getBusinessViewId(),state);
			}
			else if(!key.equals(this.runningKey) && this.store != null)
			{
				// Key changed: the old store is closed before it is replaced, so its resources are
				// not left open.
				this.store.close();
				this.runningKey = key;
				this.store = new DBSQLResultStore(this.getBusinessViewId(),state);
			}
			
			// Recorded so cancelQuery can reach this store until the calling wrapper resets
			// runningStore in its finally block.
			this.runningStore = this.store;
			return this.store;
		}
		else{
			// With caching, a store is borrowed from the shared pool for each request; this.store
			// and runningKey are left untouched, so clearSQLResultStore and close do not affect
			// pooled stores.
			this.runningStore = DBSQLResultStorePool.getInstance().borrowRequestObject(key);
			return runningStore;	
		}
	}
	
	// Loads an existing report: it throws REPORT_NOT_EXIST for an unknown id, checks REF access
	// before parsing, then parses the stored content and asserts the business view's audit.
	// isNewReport is false, so a later saveAs creates a copy with a new id.
	public SimpleReportBO(String reportID)
	{
		report = GaltaNorDAOFactory.getReportDAO().load(reportID);
		if(report == null)
			throw new BOFException(GaltaNorErrorCode.REPORT_NOT_EXIST).setDetail("报表不存在,ID:" + reportID);
			
		GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(reportID, PurviewType.REF);
		this.loadFromXml(report.getContent());
		this.getBusinessView().assertAudit();
		this.isNewReport = false;
	}
	
	
	// Parses the string and rebinds the section references and wrapper objects to the new DOM.
	public void loadFromXml(String xmlStr)
	{
		Document doc = XmlUtility.parse(xmlStr);
		this.loadFromXmlNode(doc);
	}
	
	private void loadFromXmlNode(Document doc)
	{
		this.doc = doc;
		// Each section is taken as item(0) and cast without a null check, so the XML must contain
		// report, businessview, output-fields, params, orderbys, simple-filter, filters and top;
		// only charts and subtotals are optional.
		root = (Element)this.doc.getElementsByTagName(EL_REPORT).item(0);
		bizViewElem = (Element)root.getElementsByTagName(EL_BUSINESSVIEW).item(0);
		outputFieldsElem = (Element)root.getElementsByTagName(EL_OUTPUT_FIELDS).item(0);
		paramsElem = (Element)root.getElementsByTagName(EL_PARAMS).item(0);
		orderbysElem = (Element)root.getElementsByTagName(EL_ORDERBYS).item(0);
		simplefilterElem = (Element)root.getElementsByTagName(EL_SIMPLE_FILTER).item(0);
		filtersElem = (Element)root.getElementsByTagName(EL_FILTERS).item(0);
		topElem = (Element)root.getElementsByTagName(EL_TOP).item(0);
		
		outputFields = new ReportFieldList(outputFieldsElem);
		params = new ReportParamList(paramsElem,this);
		
		orderBys = new OrderByList(orderbysElem);
		simpleFilter = new SimpleFilter(simplefilterElem);
		
		// Writing back the id just read runs the audit and REF access checks on the view each time
		// a report loads.
		this.setBusinessViewId(bizViewElem.getAttribute(ATTR_ID));

		// Each chart element becomes a Chart added to the charts list, in document order.
		NodeList nodeList = doc.getElementsByTagName(EL_CHARTS);
		if(nodeList.getLength() != 0){
			chartsElement = (Element)nodeList.item(0);
			nodeList = chartsElement.getElementsByTagName(EL_CHART);
			for(int i = 0; i < nodeList.getLength() ; i++){
				charts.add(new Chart((Element)nodeList.item(i)));
			}
		}
		
		nodeList = doc.getElementsByTagName(EL_SUBTOTALS);
		if(null != nodeList && nodeList.getLength() > 0){
		    Element subtotalsElem = (Element)nodeList.item(0);
		    subtotalSetting = new SubtotalSetting(subtotalsElem);
		}
		
		boolean useSysDefRowsPerPage = true;
		// getClientConfig appends an empty client-config element when none exists, so loading a
		// report always leaves that element in the DOM.
		String clientConfig = getClientConfig();
		if(StringUtil.isNullOrEmpty(clientConfig)){
			clientConfig = "{}";
		}
		
		// The system default row count applies unless gridProp exists and its defaultRow is
		// missing or false. Example: gridProp {"defaultRow":false} with rowsPerPage="50" gives 50,
		// while no gridProp at all gives the QUERY_DEFAULT_ROWS setting.
		JSONObject configObj = new JSONObject(clientConfig);
		if(configObj.has("gridProp")){
			JSONObject gridProp = configObj.getJSONObject("gridProp");
			if(gridProp.has("defaultRow") && gridProp.getBoolean("defaultRow")){
				useSysDefRowsPerPage = true;
			}else{
				useSysDefRowsPerPage = false;
			}
		}
		
		if(useSysDefRowsPerPage){
			ISystemConfigService configService = GaltaNorModule.getInstance().getSystemConfigService();
			String defRowsPerPage = configService.getValue(SysParams.QUERY_DEFAULT_ROWS.name());
			// A missing setting gives 100 rows per page; a value that is not a number makes
			// Integer.parseInt throw and the load fails.
			int rowsPerPage = defRowsPerPage == null ? 100 : Integer.parseInt(defRowsPerPage);
			this.rowsPerPage = rowsPerPage;
		}else{
			// An empty attribute leaves rowsPerPage at its current value, which is -1 on a new
			// object, so getRowsPerPage resolves it later.
			String rowsPerPage = root.getAttribute(ATTR_ROWS_PER_PAGE);
			if(!StringUtil.isNullOrEmpty(rowsPerPage)){
				this.rowsPerPage = Integer.parseInt(rowsPerPage);
			}
		}
		
		// Absent attribute keeps -1; a value that is not a number makes the load throw.
		String retrieveCount=root.getAttribute(ATTR_RETRIEVE_COUNT);
		if(!StringUtil.isNullOrEmpty(retrieveCount)){
			this.retrieveCountSettingValue=Integer.parseInt(retrieveCount);
		}
	}
	
	// Read from the XML on every call; a missing id attribute comes back as an empty string, as
	// DOM getAttribute does.
	public String getBusinessViewId()
	{
		return bizViewElem.getAttribute(ATTR_ID);
	}
	
	// The audit assertion runs before the blank check, so it runs even for blank ids, which then
	// leave the element unchanged. The REF access check runs after the attribute is written, so
	// when it throws the new id is already in the XML.
	public void setBusinessViewId(String id)
	{
		ResAuditBO.getInstance().assertAudit(id);
		if(id == null || "".equals(id.trim()))
			return;
		
		bizViewElem.setAttribute(ATTR_ID,id);
		GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.REF);
	}

	public ReportParameterBO createReportParam()
	{
		return params.createReportParam();
	}
	
	//根据参数id查找业务视图参数对应的报表参数
	public ReportParameterBO getParamById(String paramId) {
		List<OutputParameter> bizViewParams = getBusinessView().getOutputParameters();
		for (OutputParameter outputParam : bizViewParams)
		{
			//报表参数id与业务视图参数id相同
			String outputParamId = outputParam.getId();
			boolean isAp = false;
			String origId = null;
			// Only the first child decides whether the view parameter stands for an app-level
			// parameter.
			if (outputParam.getChildren().size() > 0){
				origId = outputParam.getChildren().get(0);
				isAp = origId.startsWith("APPARAM.");
			}
			if (isAp){
				outputParamId = origId;
			} else if(outputParamId.contains(".APPARAM.")) {
				// Example: a.b.APPARAM.p1 has .APPARAM. at index 3, so substring(4) gives
				// APPARAM.p1.
				outputParamId = outputParamId.substring(outputParamId.indexOf(".APPARAM.") +1);
			}
			if(outputParamId.equals(paramId))
			{
				ReportParameterBO bo = params.getReportParam(outputParam.getId());
				if (bo == null && isAp) {//业务视图参数为应用中的过滤器，对应的报表参数id有变化
					String viewParamId = outputParam.getId();
					// Keeps the text before the second dot. Example: v.f.x with child APPARAM.p1
					// gives v.f.APPARAM.p1. The id needs at least two dots; with fewer, index is
					// -1 and substring throws.
					int index = viewParamId.indexOf('.', viewParamId.indexOf('.')+1);
					String id = viewParamId.substring(0, index) + "." + origId;
					//兼容老过滤器参数id
					bo = params.getReportParam(id);
					if(bo == null) {
						bo = params.getReportParam(origId);
					}
				}
				return bo;
			}
		}
		return null;
	}
	
	// Returns one report parameter per business-view parameter, in view order, reusing any report
	// parameter that references that view parameter and creating the rest. Created ones are also
	// listed in newReportParameters, which is cleared at the start of each call, so
	// getNewReportParameters reflects only the latest call.
	public List<ReportParameterBO> getAllParams() {
		List<ReportParameterBO> rtn = new ArrayList<ReportParameterBO>();
		List<OutputParameter> bizViewParams = this.getBusinessView().getOutputParameters();
		List<ReportParameterBO> reportParams = params.toList();
		newReportParameters.clear();
		for (OutputParameter outputParam : bizViewParams) {
			//报表参数id与业务视图参数id相同
			String id = outputParam.getId();
			boolean ap = false;
			if (outputParam.getChildren().size() > 0
					&& outputParam.getChildren().get(0).startsWith("APPARAM.")) {
			//报表参数与业务视图参数为独立的过滤器
				ap = true;
				// Same id rewrite as in getParamById: the text before the second dot plus the
				// child id, e.g. v.f.x with child APPARAM.p1 becomes v.f.APPARAM.p1.
				int index = id.indexOf('.');
				index = id.indexOf('.', index+1);
				id = id.substring(0, index) + "." + outputParam.getChildren().get(0);
			}
				
			ReportParameterBO tmpReportParam = this.getReportParamByReferencedParam(reportParams, outputParam);
			if (tmpReportParam == null) {
				tmpReportParam = createReportParam();
				if (!ap) {
					tmpReportParam.setId(id);
					tmpReportParam.setAlias(outputParam.getAlias());
				} else {
					//修改参数值为id转换
					tmpReportParam.setFixedId(id, outputParam.getId());
					ReportParameterBO rbo = params.getReportParam(outputParam.getChildren().get(0));
					if (rbo != null) {
						tmpReportParam.setValue(rbo.getValue());
						tmpReportParam.setDisplayValue(rbo.getDisplayValue());
					}
					//移除无效的报表参数
					tmpReportParam.elem.getParentNode().removeChild(tmpReportParam.elem);
				}
				newReportParameters.add(tmpReportParam);
			}
			rtn.add(tmpReportParam);
		}
		return rtn;
	}
	
	//获取新增报表参数对象列表
	public List<ReportParameterBO> getNewReportParameters(){
		return this.newReportParameters;
	}
	
	/**
	 * 根据业务视图参数,获取引用该参数的报表参数
	 */
	private ReportParameterBO getReportParamByReferencedParam(List<ReportParameterBO> reportParams, OutputParameter outputParam) {
		for (ReportParameterBO reportParameterBO : reportParams) {
			if (outputParam.equals(reportParameterBO.getReferencedParameter())) {
				return reportParameterBO;
			}
		}
		return null;
	}

	// Builds an output field from the view's definition: access is checked first, and any existing
	// field with this id is removed so the id is never listed twice. The alias falls back to the
	// field name when blank, and format and aggregate method are copied. The field id must resolve
	// both in the runtime metadata and among the view's output fields, since both results are used
	// without checks. The closing setOrderBy applies the view's default sort and marks the report
	// for refresh.
	public ReportField createReportField(String fieldId)
	{
		//fieldId是否在阅读权限内
		GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(fieldId, PurviewType.REF);
		this.outputFields.removeReportField(fieldId);
		ReportField ret = outputFields.createReportField();
		AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		ret.setId(fieldId);
		String tmpAlias = field.getAlias();
		if(tmpAlias == null || tmpAlias.trim().equals(""))
		{
			tmpAlias = field.getName();
		}
		ret.setAlias(tmpAlias);
		ret.setFormat(field.getDataFormat());
		ret.setAggregateMethod(this.getBusinessView().getOutputFieldById(fieldId).getAggregateMethod());
		
		if(isRawSqlReport()){
			ret.setAliasFromRawQuery(getBusinessView().getOutputFieldById(fieldId).getAlias());
		}
		
		this.setOrderBy(fieldId, this.getBusinessView().getOutputFieldById(fieldId).getOrderby());
		return ret;
	}
	
	// Filled after getGridData or getGridDataFromDatabase for raw-SQL reports, from the output
	// fields of the store's view state.
	private List<ReportField> rawSqlOutputFields = new ArrayList<ReportField>();
	//报表输出的原始字段数据集
	public List<ReportField> getRawSqlOutputFields(){
		return rawSqlOutputFields;
	}
	
	/**获取报表的所有输出字段**/
	public List<ReportField> getAllFields(){
		return this.outputFields.toList();
	}
	
	
	public ReportField getReportFieldById(String id)
	{
		return this.outputFields.getReportField(id);
	}
	
	// The sort entry is cleared before the field is removed, so no order-by remains for a field
	// that is no longer shown.
	public void removeReportFieldById(String id )
	{
		this.setOrderBy(id, OrderByType.NONE);
		this.outputFields.removeReportField(id);
	}

	 // Raw-SQL reports first rebuild their fields from the view, so the serialized content
	 // reflects the current columns. An existing report gets a new id and is saved as a copy that
	 // keeps its type; a new report keeps its constructor id and is typed SIMPLE_REPORT. The
	 // record is then saved, placed under parentNodeId in the catalog tree, and report listeners
	 // are told its id.
	 public void saveAs(String parentNodeId,String name,String alias,String desc)
	 {
	 	if(this.isRawSqlReport()){
	 		this.resetOutputFields();
	    }
		if(!this.isNewReport)
			this.report.setId(UUIDGenerator.generate());
		else{
			isNewReport=false;
			this.report.setType(CatalogElementType.SIMPLE_REPORT.name());			
		}
		this.report.setAlias(alias);
		this.report.setName(name);
		this.report.setDesc(desc);
		this.report.setContent(this.saveToXml());
		GaltaNorDAOFactory.getReportDAO().save(this.report);
		GaltaNorCatalogTreeHelper.getInstance().createSimpleReport(parentNodeId,report);
		for(IReportListener listener : GaltaNorModule.getInstance().getReportListeners()){
			listener.onReportSaved(this.report.getId());
		}
	}
	 
	 //覆盖保存报表，同时写入应用级参数的当前值
	 public void overwrite(String replacedReportId) {
		if(this.isRawSqlReport()){
			this.resetOutputFields();    
		}
		
		if(this.paramProxy != null){
			Map<String,IParameter> map = this.getParameterPanel().getParams();
			Iterator<Map.Entry<String, IParameter>> iter = map.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String,IParameter>  entry = iter.next();
				String id = entry.getKey();
				if(id.startsWith("APPARAM.")){
					IParameter p = entry.getValue();
					ReportParameterBO bo = params.getReportParam(id);
					//加入新增的应用级参数
					if (bo == null) {
						bo = this.createReportParam();
						bo.setId(id);
					}
					String value= null;
					String displayValue = null;
					try {
						// Looked up by name on the runtime class of the parameter; a missing
						// method or an exception thrown inside it becomes REPORT_PARAM_NOT_EXIST.
						value = (String) p.getClass().getMethod("getCurrentValue").invoke(p);
						displayValue = (String) p.getClass().getMethod("getCurrentDisplayValue").invoke(p);
						// An empty display value falls back to the raw value, so the saved
						// parameter always shows something when a value exists.
						if(StringUtil.isNullOrEmpty(displayValue)){
							displayValue = value;
						}
					} catch (IllegalArgumentException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST,e);
					} catch (SecurityException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST,e);
					} catch (IllegalAccessException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST,e);
					} catch (InvocationTargetException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST,e);
					} catch (NoSuchMethodException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST,e);
					}
					bo.setValue(value);
					bo.setDisplayValue(displayValue);
				}
			}
		}
	 	
	 	// The WRITE check comes after the parameter values were written into this object's DOM, so
	 	// when it throws those edits remain in memory.
	 	GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(replacedReportId, PurviewType.WRITE);
		String tmpContent = this.saveToXml();
		String desc = this.getDesc();
		// From here this object stands for the replaced report: getId returns replacedReportId and
		// later saves go to that record.
		this.report = GaltaNorDAOFactory.getReportDAO().load(replacedReportId);
		this.report.setDesc(desc);
		this.report.setContent(tmpContent);
		this.isNewReport = false;
		GaltaNorDAOFactory.getReportDAO().update(this.report);
		ResAuditBO.getInstance().removeAudit(replacedReportId);
		this.isNewReport = false;
	}
	 
	public boolean isNewReport()
	{
		return this.isNewReport;
	}
	
	// Throws NullPointerException when no parameter panel has been set.
	private Map<String, ParamValue> getParamValues()
	{
		return parameterPanel.getParamValues();
	}

		
	// Snapshot of each view output field's aggregate method keyed by field id, taken before a
	// query so it can be restored afterwards.
	private Map<String,AggregateMethod> getBizViewBOFieldAggrgateMethod(BusinessViewBO bizView){
		Map<String, AggregateMethod>  ret = new HashMap<String, AggregateMethod>();
		List<BusinessViewOutputFieldBO> outputFieldList = bizView.getOutputFieldList();
		for(BusinessViewOutputFieldBO f : outputFieldList){
			ret.put(f.getId(), f.getAggregateMethod());
		}
		
		return ret;
	}
	
	// Restores the snapshot; a field missing from the map, such as one added during the query, is
	// set to AggregateMethod.NULL.
	private void setBizViewBOFieldAggregateMethod(BusinessViewBO bizView, Map<String,AggregateMethod> aggregateInfo){
		List<BusinessViewOutputFieldBO> outputFieldList = bizView.getOutputFieldList();
		for(BusinessViewOutputFieldBO f : outputFieldList){
			AggregateMethod aggregateMethod = aggregateInfo.get(f.getId());
			if(aggregateMethod == null){
				aggregateMethod = AggregateMethod.NULL;
			}
			f.setAggregateMethod(aggregateMethod);
		}
	}
	
	
	// Replaces the report's fields with one per view output field, in view order; each
	// createReportField call also resets that field's sort to the view default.
	private void resetOutputFields(){
		List<BusinessViewOutputFieldBO> fields = this.getBusinessView().getOutputFieldList();
		this.outputFields.removeAllFields();
		for(BusinessViewOutputFieldBO field : fields){
			ReportField rField = this.createReportField(field.getId());
			this.outputFields.addReportField(rField);
		}
	}
	
	
	// Runs the SQL to get a name-to-type map, offers the names to the view, and updates the types
	// only when the view accepts them. Names and types are paired by position, using keySet and
	// values of the same map.
	public boolean autoDetectOutputFields() {
		Map<String,ValueType>  fields = getFieldsBySql();
		Set<String> fieldNameLst = fields.keySet();
		List<ValueType> fieldTypeLst = new ArrayList<ValueType>();
		fieldTypeLst.addAll(fields.values());
		boolean ret = this.getBusinessView().setOutputFields(fieldNameLst);
		if(ret){
			this.getBusinessView().setOutputFieldsType(fieldTypeLst);
		}
		return ret;
	}
	
	/**
	 * 仅更新类型，用于自定义SQL的报表
	 */
	public void autoDetectOutputFieldsType(){
		List<ValueType> fieldTypeLst = getFieldTypesBySql();
		//更新业务视图输出项类型
		this.getBusinessView().setOutputFieldsType(fieldTypeLst);
	}
	
	// Listeners whose class lacks onBeforeGetTotalRows raise AbstractMethodError, which is
	// swallowed so they still work. Only a DBSQLResultStore gives a real count; any other store,
	// such as ScheduledResultStore, yields Integer.MAX_VALUE.
	public int getTotalRows()
	{
		BusinessViewState state = this.buildViewState();
		
		//报表查询开始之前调用回调函数
		for(IReportListener listener : GaltaNorModule.getInstance().getReportListeners()){
			try{
				listener.onBeforeGetTotalRows(GaltaNorModule.getInstance().getStateModule().getCurrentUser(), this.getId(), state);
			}catch(AbstractMethodError e){
				//兼容没有onBeforeGetTotalRows的报表监听器
			}
		}			
		SQLResultStore tmpStore = this.getStore(state);
		if(tmpStore instanceof DBSQLResultStore){
			try {
				return ((DBSQLResultStore)tmpStore).getDataRows(true); 
			} finally {
				this.runningStore = null;
			}
		}
		return Integer.MAX_VALUE;
	}
	
	
	public GridData explain() {
		try {
			return this.getStore().explain();
		} finally {
			this.runningStore = null;
		}
	}
	
	// For raw-SQL main queries, replaces the report's fields with the view's raw output fields, so
	// the next getStore builds its state from that column list.
	private void rebuildRawSqlOutputFields(){
		if(this.getBusinessView().getMainQuery() != null && this.getBusinessView().getMainQuery().getQueryType() == QueryType.RAWSQL ){
    		List<BusinessViewOutputFieldBO> fields = this.getBusinessView().getRawOutputFieldIdList();
    		BusinessViewState state = this.buildViewState();
    		List<ReportField> rfLst = new ArrayList<ReportField>();
    		this.outputFields.removeAllFields();
    		for(BusinessViewOutputFieldBO field : fields){
    			ReportField rField = this.createReportField(field.getId());
    			rfLst.add(rField);
    			this.outputFields.addReportField(rField);
    		}
    		state.setOutputFields(rfLst);
    	}
	}
	
	
	// Rebuilding first means the getStore call below sees the raw column list; the changed fields
	// can lead to a new key and a new store.
	public Set<String> getFieldNamesBySql() {
		//重建输出项
		rebuildRawSqlOutputFields();
		try {
			return this.getStore().getFieldNamesBySql();
		} finally {
			this.runningStore = null;
		}
	}
	
	public List<ValueType> getFieldTypesBySql()
	{
		//重建输出项
		rebuildRawSqlOutputFields();
		try {
			return this.getStore().getFieldTypesBySql();
		} finally {
			this.runningStore = null;
		}
	}

	public Map<String,ValueType> getFieldsBySql()
	{
		//重建输出项
    	rebuildRawSqlOutputFields();
		try {
			return this.getStore().getFieldsBySql();
		} finally {
			this.runningStore = null;
		}
	}
	
	/**
	 * 根据SimpleReportBO中的各个对象生成ViewState对象
	 */
	public BusinessViewState buildViewState()
	{
		BusinessViewState state = new BusinessViewState();
		
		state.setRawSQL(this.isRawSqlReport());
		state.setOrderBys(this.orderBys.toList());
		state.setOutputFields(this.outputFields.toList());
		state.setRowsPerPage(this.getRowsPerPage());
		state.setSimpleFilter(this.simpleFilter);
		state.setParamValues(this.getParamValues());
		state.setOutputParameters(this.getBusinessView().getOutputParameters());
		// For these two view ids the database type comes from the repository of the DAO module,
		// not from a data source, and no charset is set.
		if(getBusinessView().getId().equals("I2c94902b163282dd0116328ec4d90037") || 
				getBusinessView().getId().equals("SYSTEM资源审核查询")){
			state.setDbType(GaltaNorModule.getInstance().getDaoModule().getRepository().getDatabaseType());
		}else{
		    // A view without a data source leaves dbType and charset unset in the state.
		    if(this.getBusinessView().getDataSource()!=null){
				state.setDbType(this.getBusinessView().getDataSource().getDriverType());
				state.setCharset(this.getBusinessView().getDataSource().getDbCharset());
			}
		}
		state.setSubtotal(this.subtotalSetting);
		state.setTransmitRelatedField(this.transmitRelatedField);
		state.setTransmitTempTableName(transmitTempTableName);
		state.setRetrieveCountSettingValue(getRetrieveCountSettingValue());
		return state;
	}
	
	// Synchronized with getStore, so one report object serves one page at a time. The page is
	// fetched through the store with listener callbacks, the view's aggregate methods are
	// restored, the user's row limit is checked, configured grid filters run, and column-jump data
	// is appended. onBeforeExecute is not guarded against AbstractMethodError, unlike
	// onAfterExecute.
	public synchronized GridData getGridData(int pageNum)
	{				
		BusinessViewBO bo = this.getBusinessView();
		Map<String,AggregateMethod> backupAggregateInfo = getBizViewBOFieldAggrgateMethod(bo);//备份业务视图对象字段输出聚合方式(业务视图对象作缓存,其所有操作都不可以对缓存起干扰作用)
		BusinessViewState viewState = this.buildViewState();
		try {
			IStateModule stateModule = GaltaNorModule.getInstance().getStateModule();
			//获得报表数据之前调用回调函数
			for(IReportListener listener : GaltaNorModule.getInstance().getReportListeners()){
				listener.onBeforeExecute(stateModule.getCurrentUser(), this.getId(), viewState);
			}						
			// The same viewState is passed here and below, so both getStore calls are made with
			// the same state.
			this.lastgrid = this.getStore(viewState).getGridData(pageNum);	
		} finally {
			this.runningStore = null;
		}
		
		//为原始sql的数据，获取一份原始字段数据集
		if(isRawSqlReport()){
			try {
				rawSqlOutputFields = this.getStore(viewState).getViewState().getOutputFields();
			} finally {
				this.runningStore = null;
			}
		}
		
		setBizViewBOFieldAggregateMethod(this.getBusinessView(), backupAggregateInfo);//还原业务视图对象字段输出聚合方式
		
		//校验最大可查询数
		int queryMaxRow = GaltaNorModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
		// Example: 100 rows per page, page 3 with 40 rows gives startIndex 300; 300 + 40 = 340
		// exceeds a limit of 320, so the call throws even though the page was already fetched.
		int startIndex = pageNum * this.getRowsPerPage()	;
		if (queryMaxRow != Integer.MAX_VALUE && startIndex + lastgrid.getData().size() > queryMaxRow) {
			throw new BOFException(GaltaNorErrorCode.EXCEED_QUERY_MAX_ROW).setDetail("当前用户可查询最大行数为" + queryMaxRow);
		}
		
		// Grid filters run only for views that have a data source.
		if(this.getBusinessView().getDataSource() != null){
			doFilter(this.lastgrid, this.getBusinessView().getDataSourceID(),
					this.getBusinessViewId(), this.getId(), this.getAlias());
		}	
		//合并传值字段数据
		GridData gdata=mergeColJumpData(this,this.lastgrid);
		
		for(IReportListener listener : GaltaNorModule.getInstance().getReportListeners()){
			try{
				listener.onAfterExecute(GaltaNorModule.getInstance().getStateModule().getCurrentUser(), this.getId(), viewState);
			}catch(AbstractMethodError e){
				//兼容老接口
			}
		}
		return gdata;
	}

	// The filter chain is built once per report object from the configured class names, each
	// needing a public no-argument constructor; a class that fails to load or construct is logged
	// and skipped. Each filter that accepts this data source, view and report then changes the
	// grid in place, in configured order.
	private void doFilter(GridData gdata, String dataSourceId,
			String bizViewId, String reportId, String reportName)
	{
		if(null == gridDataFilterChain){
			gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
			List<String> classNames = GaltaNorModule.getInstance().getConfiguration().getGridDataFilterChain();
			if(null != classNames){
				Iterator<String> iter = classNames.iterator();
				while(iter.hasNext()){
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
		while(iter.hasNext()){
			ISDKGridDataFilter filter = iter.next();
			if(filter.accept(dataSourceId, bizViewId, reportId, reportName)){
				filter.doFilter(gdata);
			}
		}
	}
	
	/**
	 * 将传值数据作为附加列合并到报表数据中
	 */
	private GridData mergeColJumpData(SimpleReportBO simpleReportBO, GridData gdata) {
		JumpStore jumpStore = simpleReportBO.getColJumpStore();
		if (jumpStore != null) {
			List<String> stringHeaders=gdata.getStringHeaders();
			List<List<String>> transmitFieldList = jumpStore.getTransmitFieldList();

			for (List<String> transmitField : transmitFieldList) {
				String alias = transmitField.get(1);
				stringHeaders.add(alias);
			}
			List<ReportField> fields = simpleReportBO.getAllFields();
			List<List<CellData>> data = gdata.getData();

			int rowCount = data.size();
			Collection<String> ids = jumpStore.getRelatedFieldIdMap().values();
			for (int r = 0; r < rowCount; r++) {
				List<CellData> rowData = data.get(r);
				List<String> keyId = new ArrayList<String>();
				List<String> keyVal = new ArrayList<String>();
				// Assumes each row's cells are in the same order as getAllFields, so index i
				// addresses the cell of field i.
				for (int i = 0; i < fields.size(); i++) {// 获取当前Row数据中关键字段值
					String tempId = fields.get(i).getId();
					if (ids.contains(tempId)) {
						// 此处取displayValue而不是stringValue
						keyId.add(tempId);
						keyVal.add(rowData.get(i).getDisplayValue());
					}
				}
				if (keyId.size() > 0) {// 当前行有关键字段值，从Store获取数据填充
					List<String> vals = jumpStore.getRowData(keyId, keyVal);
					if (vals == null) {// 无传值
						// Pads with one empty cell per transmit field so the row matches the added
						// headers.
						int len = jumpStore.getTransmitFieldIdList().size();
						for (int i = 0; i < len; i++) {
							CellData cellData = new CellData();
							cellData.setType(ValueType.STRING);
							cellData.setStringValue("");
							cellData.setDisplayValue("");
							rowData.add(cellData);
						}
					} else {
						for(String v:vals){
							CellData cellData = new CellData();
							cellData.setType(ValueType.STRING);
							cellData.setStringValue(v);
							cellData.setDisplayValue(v);
							rowData.add(cellData);
						}
					}
				}

			}	
			gdata.setData(data);
		}
		return gdata;
	}
	
	public boolean isTooMuchRows()
	{
		try {
			return this.getStore().isTooMuchRows();
		} finally {
			this.runningStore = null;
		}
	}
	
	// The grid filters and the jump merge change lastgrid in place and return that same object, so
	// this is the grid getGridData last returned.
	public synchronized GridData getLastGridData()
	{
		return this.lastgrid;
	}
	
	public String getId()
	{
		return this.report.getId();
	}
	
	// Resolves the page size: a set rowsPerPage, else the root attribute, else the system setting,
	// which is read once and cached in defaultRowsPerPage. Example: rowsPerPage -1, no attribute
	// and a setting of 50 gives 50. When none is set the result is -1, and unlike loadFromXmlNode
	// there is no fallback to 100.
	public int getRowsPerPage()
	{
		if(this.rowsPerPage < 0)
		{
			String rowsPerPage = root.getAttribute(ATTR_ROWS_PER_PAGE);
			if(!StringUtil.isNullOrEmpty(rowsPerPage))
			{
				this.rowsPerPage = Integer.parseInt(rowsPerPage);
			}
		}
		
		if(this.defaultRowsPerPage < 0){
	    	ISystemConfig sysConfig = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.QUERY_DEFAULT_ROWS.name());
	        String rowsPerPage = sysConfig == null ? null : sysConfig.getValue();
	        if(!StringUtil.isNullOrEmpty(rowsPerPage))
	        {
	        	this.defaultRowsPerPage = Integer.parseInt(rowsPerPage);
	        }
		}
		
		return this.rowsPerPage < 0 ? this.defaultRowsPerPage : this.rowsPerPage;
	}
	
	// Also writes the attribute, so the value persists with the report, including the temporary
	// change made by setColJumpStore.
	public void setRowsPerPage(int rowsPerPage)
	{
		this.rowsPerPage = rowsPerPage;
		root.setAttribute(ATTR_ROWS_PER_PAGE,Integer.toString(rowsPerPage));
	}

	// Changes only the store's view state, not the report's saved page size.
	public void setRowsPerPageToViewState(int rowsPerPage)
	{
		try {
			this.getStore().setRowsPerPage(rowsPerPage);
		} finally {
			this.runningStore = null;
		}
	}
	
	// OrderByType.NONE is what removeReportFieldById uses to clear a sort; every call marks the
	// report for refresh.
	public void setOrderBy(String fieldId,OrderByType orderByType)
	{
		orderBys.setOrderBy(fieldId, orderByType);
		this.setNeedRefresh(true);
	}
	
	// A field without an order-by entry reports NONE rather than null.
	public OrderByType getOrderBy(String fieldId)
	{
		if(orderBys.getOrderBy(fieldId) == null)
			return OrderByType.NONE;
		
		return this.orderBys.getOrderBy(fieldId).getOrderByType();
	}
	
	public void setAlias(String alias)
	{
		this.report.setAlias(alias);
	}
	
	public String getAlias()
	{
		return this.report.getAlias();
	}
	
	public String getName()
	{
		return this.report.getName();
	}
	
	public void setParentNodeId(String parentId)
	{
		this.parentNodeId = parentId;
	}
	
	public String getParentNodeId()
	{
		return this.parentNodeId;
	}
	
	public void setDesc(String desc)
	{
		this.report.setDesc(desc);
	}
	
	public String getDesc()
	{
		return this.report.getDesc();
	}
	
	public Condition createCondition(ConditionGroup parentGroup)
	{
		return parentGroup.createCondition();
	}
	
	public ConditionGroup createConditionGroup(ConditionGroup parentGroup)
	{
		return parentGroup.createConditionGroup();
	}
	
	public void removeConditionOrGroup(ConditionGroup parentGroup,int index)
	{
		parentGroup.remove(index);
	}
	
	/**
	 * 获取指定输出项字段的唯一值
	 * @param reportFieldId 输出项字段id
	 * @param maxLength 最多返回的值个数
	 */
	public List<CellData> getDistinctValue(String reportFieldId, int maxLength){
		try {
			return this.getStore().getDistinctValue(reportFieldId, maxLength);
		} finally {
			this.runningStore = null;
		}
	}
	
	public ConditionGroup getRootConditionGroup()
	{
		return simpleFilter.getConditionGroup();
	}
	
	// Returns a flat list of triples per condition in the field's auto group: operator, value and
	// the group type's string form. Example: an AND group with one = 5 condition gives [=, 5,
	// AND]. Entries that are not Conditions, such as nested groups, add nothing, and a field
	// without an auto group gives an empty list.
	public List<String> getAutoConditon(String fieldId){
		List<String> ret = new ArrayList<String>();
		ConditionGroup autoGroup = this.simpleFilter.getAutoConditionGroup(fieldId);	
		if (autoGroup == null){
			return ret;
		}
		List<Conditionable> conditions = autoGroup.toList();
		for(int i=0;i<=conditions.size()-1;i++)
		{
			Conditionable con = conditions.get(i);
			if(!(con instanceof Condition))
				conditions.remove(con);
			else{
				Condition tmpCondition = (Condition) con;
				ret.add(tmpCondition.getOperator());
				ret.add(tmpCondition.getValue());
				ret.add(autoGroup.getGroupType().toString());
			}
		}
		conditions.clear();
		return ret;
	}
	
	// Replaces the field's auto condition with a new AND group tagged with the field id. A
	// non-empty value gives one simple condition. An empty or null value gives a nested OR group
	// holding the operator with that value plus a second condition whose operator and value are
	// null.
	public void setAutoCondition(String fieldId,String operator,String value)
	{
		this.removeAutoCondition(fieldId);
		
		ConditionGroup rootGroup = this.getRootConditionGroup().createConditionGroup();
		rootGroup.setGroupType(ConditionGroupType.AND);
		rootGroup.setFieldId(fieldId);
		this.setNeedRefresh(true);
		
		if(!StringUtil.isNullOrEmpty(value))
		{
			Condition cond = rootGroup.createCondition();
			cond.setType("simple");
			cond.setFieldId(fieldId);
			cond.setOperator(operator);
			cond.setValue(value);
		}
		else
		{
			ConditionGroup group = rootGroup.createConditionGroup();
			group.setGroupType(ConditionGroupType.OR);
			group.setFieldId(fieldId);
			
			Condition cond = group.createCondition();
			cond.setType("simple");
			cond.setFieldId(fieldId);
			cond.setOperator(operator);
			cond.setValue(value);
			
			cond = group.createCondition();
			cond.setType("simple");
			cond.setFieldId(fieldId);
			cond.setOperator(null);
			cond.setValue(null);
		}
	}
	
	// Removes the field's old auto condition first, so an empty or null operator1 just clears it.
	// With only operator1 set, one condition is added; with both, two conditions are joined by
	// groupType. needRefresh is set before the early return, so clearing also marks the report for
	// refresh.
	public void setAutoCondition(String fieldId,String operator1,String value1,ConditionGroupType groupType,String operator2,String value2)
	{
		this.removeAutoCondition(fieldId);
		this.setNeedRefresh(true);
		
		if("".equals(operator1) || operator1 == null)
		{
			return;
		}
		
		ConditionGroup tmpGroup = this.getRootConditionGroup().createConditionGroup();
		tmpGroup.setGroupType(groupType);
		tmpGroup.setFieldId(fieldId);
		
		Condition con1 = tmpGroup.createCondition();
		con1.setType("simple");
		con1.setFieldId(fieldId);
		con1.setOperator(operator1);
		con1.setValue(value1);
		
		if("".equals(operator2) || operator2 == null)
		{
			return;
		}
		
		Condition con2 = tmpGroup.createCondition();
		con2.setType("simple");
		con2.setFieldId(fieldId);
		con2.setOperator(operator2);
		con2.setValue(value2);
	}
	
	public void removeAutoCondition(String fieldId)
	{
		this.simpleFilter.removeAutoCondition(fieldId);
	}
	
	// After reordering, the new order is also pushed into the view state of the store returned by
	// getStore, when it has one.
	public void swapFields(List<String> fieldIds){
		this.outputFields.swapFields(fieldIds);
		this.setNeedRefresh(true);
		try {
			if(this.getStore().getBusinessViewState() != null){
				this.getStore().getBusinessViewState().setOutputFields(this.outputFields.toList());
			}
		} finally {
			this.runningStore = null;
		}
	}
	
	// Returns null for a blank view id; otherwise prefers the runtime metadata context and only
	// borrows from the pool, which close returns to, when the context has no such view.
	public BusinessViewBO getBusinessView()
	{
		if(StringUtil.isNullOrEmpty(this.getBusinessViewId()))
			return null;
		
		BusinessViewBO ret = MetaDataRuntimeContext.getInstance().searchBusinessView(this.getBusinessViewId());
		if(ret == null){
			ret = BusinessViewBOPool.getInstance().borrowObject(this.getBusinessViewId());
		}
		return ret;
	}
	
	public ReportParameterBO getOutputParameter(String paramId)
	{
		return this.params.getReportParam(paramId);
	}

	// Writes the value to the report parameter and to the parameter panel, which must be set, so
	// the next buildViewState sees it.
	public void setParamValue(ReportParameterBO p, String value,String displayValue)
	{
		p.setValue(value);
		p.setDisplayValue(displayValue);
		this.parameterPanel.setParameterValue(p.getId(),value,displayValue);
		this.setNeedRefresh(true);
	}
	
	// The field must already be an output field; an unknown id makes getReportFieldById return
	// nothing usable and the call fails.
	public void setAggregateMethod(String fieldId,AggregateMethod aggregateMethod)
	{
		this.getReportFieldById(fieldId).setAggregateMethod(aggregateMethod);
		this.setNeedRefresh(true);
	}

	// Not synchronized, so another thread can call it while getGridData holds the lock;
	// runningStore is non-null only between getStore and the wrapper's finally block, and outside
	// that window the call does nothing.
	public void cancelQuery() throws SQLException
	{
		if(runningStore != null){
			this.runningStore.cancenQuery();
		}
	}

	public ExcelTemplateDefine getExcelTemplateDefine()
	{
		return this.getBusinessView().getExcelTemplateDefine();
	}

	public InputStream getExcelTemplate()
	{
		return this.getBusinessView().getExcelTemplate();
		
	}
	/**
	 * 是否自动刷新
	 */
	public boolean getAutoRefresh()
	{
		String refresh=root.getAttribute(ATTR_AUTO_REFRESH);
		if(StringUtil.isNullOrEmpty(refresh)){
			String defaultValue=ConfigService.getInstance().getConfigValue(SysParams.REPORT_AUTO_REFRESH);
			return StringUtil.isNullOrEmpty(defaultValue) ? true:Boolean.valueOf(defaultValue);
		}
		else
			return Boolean.valueOf(refresh);
	}
	
	/**
	 * 获得报表布局
	 */
	public String getLayout(){
		return root.getAttribute(ATTR_LAYOUT);
	}
	
	/**
	 * 获取客户端配置信息节点，若节点不存在，则将其添加到报表的根节点上
	 */
	private Element getClientConfigElem(){
		NodeList nodes = root.getElementsByTagName(EL_CLIENT_CONFIG);
		Element configElem = null;
		//判断是否存在"client-config"节点
		if(nodes.getLength() == 0){
			configElem = root.getOwnerDocument().createElement(EL_CLIENT_CONFIG);
			root.appendChild(configElem);
		}else{
			configElem = (Element)nodes.item(0);
		}
		return configElem;
	}
	
	/**
	 * 获得客户端js配置信息
	 */
	public String getClientConfig(){
		return XmlUtility.getTextContent(this.getClientConfigElem());
	}
	
	/**
	 * 设置客户端js配置信息
	 * @param value
	 */
	public void setClientConfig(String value){	
		Element elem = this.getClientConfigElem();
		XmlUtility.setTextContent(elem, value);
	}
	
	/**
	 * 设置是否自动刷新
	 */
	public void setAutoRefresh(boolean b)
	{
		root.setAttribute(ATTR_AUTO_REFRESH, String.valueOf(b));
	}
	
	/**
	 * 设置报表布局
	 */
	public void setLayout(String layout){
		root.setAttribute(ATTR_LAYOUT, layout);
	}
	
	/**
	 * 创建图表，返回图表id
	 */
	public String createChart(ChartDefine setting){
		if(chartsElement == null){
			chartsElement = doc.createElement(EL_CHARTS);
			root.appendChild(chartsElement);
		}
		
		Chart chart = new Chart(chartsElement, setting);
		
		charts.add(chart);
		return chart.getId();
	}
	
	// Linear search by id; null when no chart matches.
	public Chart getChart(String chartId){
		for(Chart chart : charts){
			if(chart.getId().equals(chartId)){
				return chart;
			}
		}
		return null;
	}
	
	// Throws NOT_EXIST_QUERY_OBJECT rather than returning quietly when the id is unknown.
	public void updateChart(String chartId, ChartDefine setting){
		Chart chart = this.getChart(chartId);
		if(chart == null){
			throw new BOFException(GaltaNorErrorCode.NOT_EXIST_QUERY_OBJECT);
		}

		chart.setDefine(setting);
	}
	
	public List<Chart> getCharts() {
		return this.charts;
	}

	// Removes every chart with this id from both the DOM and the list; the iterator's remove keeps
	// the loop valid while the list shrinks.
	public void removeChart(String chartId) {
		Iterator<Chart> it = charts.iterator();
		while(it.hasNext()){
			Chart chart = it.next();
			if(chart.getId().equals(chartId)){
				chartsElement.removeChild(chart.getChartElement());
				it.remove();
			}
		}
				
	}

	/**
	 * 获得报表所绑定业务视图 输出报表多表头信息
	 */
	public String getMultiHeaders()
	{
		return this.getBusinessView().getMultiHeaders();
	}
	
	/**
	 * 获得报表所绑定业务视图 报表查询参数布局信息
	 */
	public String getParamLayout()
	{
		return this.getBusinessView().getParamLayout();
	}

	/**
	 * 释放业务视图连接
	 */
	public void close(){
		if(this.paramProxy != null) {
			this.paramProxy.close();
		}
		BusinessViewBO view = this.getBusinessView();
		BusinessViewBOPool.getInstance().returnObject(view.getId(), view);
		if(!view.isReadOnly())
		{
			DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(view.getId());
		}
		if(store != null){
			store.close();
		}
	}
	
	public SubtotalSetting getSubtotalSetting() {
		return subtotalSetting;
	}

	// Only a non-null setting is written into the XML; passing null clears the field but leaves
	// any earlier subtotals element in the DOM.
	public void setSubtotalSetting(SubtotalSetting setting) {
		this.subtotalSetting = setting;
		if(null != subtotalSetting){
			subtotalSetting.saveToXml(this.root);
		}
	}

	// Updates only the store's view state; the report XML is changed through setSubtotalSetting.
	public void setSubtotalToStore(SubtotalSetting setting) {
		try {
			if(this.getStore() != null && this.getStore().getBusinessViewState() != null ){
    			this.getStore().getBusinessViewState().setSubtotal(setting);
			}
		} finally {
			this.runningStore = null;
		}
	}

	// Serializes only the first page, fetched through the full getGridData path.
	public void dump(String reportId) {
		ReportDumpHelper.doSerial(this.getGridData(0), reportId);
		
	}

	/**
	 * 获取报表所绑定视图中所有可枚举的参数列表
	 */
	public List<Parameter> getEnumerableParameters(){
		List<Parameter> ret = new ArrayList<Parameter>();
		BusinessViewBO bv = this.getBusinessView();
		List<OutputParameter> params = bv.getOutputParameters();
		Iterator iterator = params.iterator();
		while(iterator.hasNext()){
			Parameter param = (Parameter)iterator.next();
			if(param.getComponentType() == ComponentType.COMBOBOX 
					|| param.getComponentType() == ComponentType.DROPDOWNTREE
					|| param.getComponentType() == ComponentType.LISTDIALOG
					|| param.getComponentType() == ComponentType.TREEDIALOG){
				ret.add(param);
			}
		}
		return ret;
	}
	
	//未实现，始终返回null
	public List<Map<String, String>> getAllParameterCombination(List<String> paramIdList){
		List<Map<String, String>> ret = null;

		return ret;
	}
	
	
	/**
	 * 递归组合
	 * @param paramList 每个参数可能的选项值列表
	 * @param index 当前要组合的参数下标
	 * @param temp 用来存储当前正在构造的组合
	 * @param combinationList 保存最终的所有组合
	 */
	public void doCombination(List<List<String>> paramList, int index, List<String> temp, List<List<String>> combinationList){
		List<String> valueList = paramList.get(index);
		for(String value : valueList){
			temp.add(value);
			if(paramList.size() - 1 == index){
				List<String> combination = new ArrayList<String>();
				combination.addAll(temp);
				combinationList.add(combination);
			}else{
				doCombination(paramList, index + 1, temp, combinationList);
			}
			// The int overload removes the value added at this depth, restoring temp before the
			// next value is tried.
			temp.remove(index);
		}
		
		
	}

	public boolean isAutoCloseAfterExported() {
		return autoCloseAfterExported;
	}

	public void setAutoCloseAfterExported(boolean autoCloseAfterExported) {
		this.autoCloseAfterExported = autoCloseAfterExported;
	}
	
	public JumpStore getColJumpStore(){
		return this.colJumpStore;
	}
	
	/**
	 * 保存传值数据
	 * @param srcReportBO 当前需要保存传值数据的报表对象
	 * @param srcRelatedFieldIdList 源报表关联字段id
	 * @param destRelatedFieldIdList 目标报表关联字段id
	 * @param transmitFieldList 传值的字段id和别名
	 */
	public void setColJumpStore(SimpleReportBO srcReportBO,List<String> srcRelatedFieldIdList,List<String> destRelatedFieldIdList,List<List<String>> transmitFieldList){
		if(srcRelatedFieldIdList.size() != destRelatedFieldIdList.size()){
			throw new BOFException(GaltaNorErrorCode.PARAM_VALUE_ERROR);
		}
		
		JumpStore hadSaveColStore = srcReportBO.getColJumpStore();
		JumpStore toSaveColStore = new JumpStore();
		//设定要存入colStore的关联字段的key和value
		for(int i = 0; i < srcRelatedFieldIdList.size(); i++){
		   String key = srcRelatedFieldIdList.get(i);
		   String value = destRelatedFieldIdList.get(i);
		   toSaveColStore.getRelatedFieldIdMap().put(key, value);
		}
		//设定要存入colStore的传值字段
		List<String> transmitFieldIdList = new ArrayList<String>();
		for(List<String> fieldData : transmitFieldList){
		   toSaveColStore.getTransmitFieldList().add(fieldData);
		   transmitFieldIdList.add(fieldData.get(0));
		}
		
		// Saved after resolution, so a report whose size came from the system setting gets that
		// concrete number written to its attribute when the finally block restores it.
		int rpp=srcReportBO.getRowsPerPage();		
		
		try {
			//根据当前报表关联字段的值获取当前行的关联值
			srcReportBO.setRowsPerPage(Integer.MAX_VALUE); 
			GridData data = srcReportBO.getGridData(0);
			List<ReportField> fields = data.getHeaders();
			List<List<CellData>> dataList = data.getData();
			for(int i = 0; i < dataList.size(); i++){
				List<CellData> row = dataList.get(i);
				List<String> keyIdList = new ArrayList<String>();
				List<String> keyDataList = new ArrayList<String>();
				List<String> valDataList =new ArrayList<String>();
				for(int j=0;j<fields.size();j++){
					String tempId = fields.get(j).getId();
					if(srcRelatedFieldIdList.contains(tempId)){
						//获取被选中行中关联字段和其值
						keyIdList.add(tempId);
						keyDataList.add(row.get(j).getDisplayValue());
					}
					if(transmitFieldIdList.contains(tempId)){
						//获取传值
						valDataList.add(row.get(j).getDisplayValue());
					}
				}

				//当前报表已有传值数据
				if(hadSaveColStore!=null){
					List<String> keyId = new ArrayList<String>();
					List<String> keyVal = new ArrayList<String>();
					for(int j=0;j<fields.size();j++){
						String tempId = fields.get(j).getId();
						if(hadSaveColStore.getRelatedFieldIdMap().values().contains(tempId)){
							//获取被选中行中关联字段和其值
							keyId.add(tempId);
							keyVal.add(row.get(j).getDisplayValue());
						}
					}
					
					// Looks up, by this row's key, the values the source received from its own
					// upstream report.
					for(String fieldId:hadSaveColStore.getTransmitFieldIdList()){
						//若当前传值字段在上一级传值数据中包含 则保存 
						if(srcRelatedFieldIdList.contains(fieldId)){
							keyIdList.add(fieldId);
							keyDataList.add(hadSaveColStore.getDataByFieldId(keyId, keyVal, fieldId));
						}
						
						if(transmitFieldIdList.contains(fieldId)){
							valDataList.add(hadSaveColStore.getDataByFieldId(keyId, keyVal, fieldId));
						}
						
					}
				}
				toSaveColStore.putRowData(keyIdList,keyDataList,valDataList);
			}
		}finally{
			srcReportBO.setRowsPerPage(rpp);
		}
		this.colJumpStore = toSaveColStore;
	}
	
	public String getTransmitPrepareSql(){
		return this.transmitPrepareSql;
	}
	
	public ReportField getTransmitRelatedField(){
		return this.transmitRelatedField;
	}
	
	/**
	 * 保存传值临时表信息
	 * @param transmitPrepareSql	生成临时表的sql
	 * @param transmitRelatedField	关联字段
	 */
	public void setTransmitInfo(String transmitPrepareSql,ReportField transmitRelatedField){
		//保存sql信息和关联字段
		this.transmitPrepareSql = transmitPrepareSql;
		this.transmitRelatedField = transmitRelatedField;
	}
	
	// Runs the SQL that builds the transmit temp table on a pooled connection from the given data
	// source. The text is split on a semicolon, optionally followed by spaces and line breaks; for
	// example "insert x; insert y" gives "insert x" and " insert y". All non-blank parts run as
	// one JDBC batch. Any failure becomes a RuntimeException, and the fields below are assigned
	// only after the batch succeeds.
	public void setTransmitInfo(String transmitPrepareSql,ReportField transmitRelatedField, String tempTableName,String dataSourceId){
		Connection conn = null;
		Statement stmt = null;
		try{
			log.debug("Writing temp sql: " + transmitPrepareSql);
	    	String[] sqls =transmitPrepareSql.split(";(( )*(\\n|\\r)+)?");
	    	long start = System.currentTimeMillis();
	    	conn = ConnectionPool.getInstance().getConnection(dataSourceId);
	    	stmt = conn.createStatement();
		    for(String sql : sqls){
	    		if(!StringUtil.isNullOrEmpty(sql)){
	    			stmt.addBatch(sql);
	    		}
			} 
		    stmt.executeBatch();
		    long end = System.currentTimeMillis();
		    log.debug("Writing temp during: "+ ( end -start));
		} catch (Exception e) {
			throw new RuntimeException("创建传值临时表出错", e);
		}finally{
			// Statement and connection are closed on both paths; a failure while closing is only
			// printed.
			try {
				if(null != stmt) {
					stmt.close();
				}
				if(null != conn){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		//保存sql信息和关联字段
		this.transmitPrepareSql = "select 'a' from dual; ";
		this.transmitRelatedField = transmitRelatedField;
		
		this.transmitTempTableName = tempTableName;
	}
	
	private void saveTransmitInfo(Expression tableExpression,String sql,ReportField field,String tempTableName){
    	if(StringUtil.isNullOrEmpty(sql)){
    		return ;
    	}
    	final String prepareSql = sql;
    	tableExpression.addExpressionItem(new IExpressionItem(){
    		public SQLPart getSQLPart()
    		{
    			SQLPart result = new SQLPart(SQLPartType.SQLSTR , "");
    			result.setPrepareSqlStr(prepareSql);
    			return result;
    		}
			public String getBusinessViewId() {
				return bizViewElem.getAttribute(ATTR_ID);
			} 
    	});
	}
	
	
	public void valueBound(HttpSessionBindingEvent arg0) {
	
	}

	/**报表销毁时响应的处理**/
	public void valueUnbound(HttpSessionBindingEvent arg0) {
		if(this.transmitTempTableName != null && this.transmitTempTableName.startsWith("GALTANOR_TMP_")){
			TempTablePool.cleanupTempTables(this.transmitTempTableName, this.getBusinessView().getDataSourceID());			
			return;
		}
	}

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public ReportFieldList getOutputFields() {
		return outputFields;
	}

	public Report getReport() {
		return report;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	public int getRetrieveCountSettingValue() {
		return retrieveCountSettingValue;
	}

	// Also written to the root attribute, so the value persists with the report.
	public void setRetrieveCountSettingValue(int retrieveCountSettingValue) {
		this.retrieveCountSettingValue = retrieveCountSettingValue;
		this.root.setAttribute(ATTR_RETRIEVE_COUNT,Integer.toString(retrieveCountSettingValue));
	}

	public IParameterProxy getParamProxy() {
		return paramProxy;
	}

	public void setParamProxy(IParameterProxy paramProxy) {
		this.paramProxy = paramProxy;
	}
	
	//是否是自定义SQL查询
	public boolean isRawSqlReport(){
		return this.getBusinessView().getQueryType()==CatalogElementType.RAWSQL_BUSINESS_VIEW;
	}
	
	//总页数
	public int getTotalPages(){
		int pageRows = this.getRowsPerPage();
		
		//自定义sql无法使用getTotalRows获取总记录数，逐页获取数据，某页记录数小于页面大小时即为最后一页
		if(!this.isRawSqlReport()){
			int totalRows =this.getTotalRows();
			return (int) (((long) totalRows + pageRows - 1) / pageRows);
		}else{
			int pages = 0;
			for(int i=0;i<Integer.MAX_VALUE;i++){
				GridData data = this.getGridData(i);
				int rows = data.getRowsCount();
				if(rows>0){
					pages++;
				}
				if(rows<pageRows || rows==0){
					break;
				}
			}
			return pages;
		}		
	}
	
	public String getExecuteSql()
	{
		try {
			return this.getStore().getExecuteSql();
		} finally {
			this.runningStore = null;
		}
	}
	
	/**
	 * 直接从数据库中获取报表内容
	 */
	public GridData getGridDataFromDatabase(){
		BusinessViewBO bo = this.getBusinessView();
		//不支持缓存时才取消缓存，只需要取消当前视图绑定的缓存
		if(!bo.isEnabledCache()){
			DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(bo.getId());
		}
		Map<String,AggregateMethod> backupAggregateInfo = this.getBizViewBOFieldAggrgateMethod(bo);//备份业务视图对象字段输出聚合方式(业务视图对象作缓存,其所有操作都不可以对缓存起干扰作用)
		BusinessViewState viewState = this.buildViewState();
		try {
			IStateModule stateModule = GaltaNorModule.getInstance().getStateModule();
			//获得报表数据之前调用回调函数
			for(IReportListener listener : GaltaNorModule.getInstance().getReportListeners()){
				listener.onBeforeExecute(stateModule.getCurrentUser(), this.getId(), viewState);
			}						

			SQLResultStore store = this.getStore(viewState);
			//数据量大的时候直接从数据库中查出
			if(store.isTooMuchRows() && !bo.isJavaQuery()){
				this.lastgrid = store.getGridDataFromDatabase();				
			}
			else{
				store.setRowsPerPage(Integer.MAX_VALUE);
				this.lastgrid = store.getGridData(0);
			}			
		} finally {
			this.runningStore = null;
		}
		
		//为原始sql的数据，获取一份原始字段数据集
		if(isRawSqlReport()){
			try {
				rawSqlOutputFields = this.getStore(viewState).getViewState().getOutputFields();
			} finally {
				this.runningStore = null;
			}
		}
		
		this.setBizViewBOFieldAggregateMethod(this.getBusinessView(), backupAggregateInfo);//还原业务视图对象字段输出聚合方式
		
		for(IReportListener listener : GaltaNorModule.getInstance().getReportListeners()){
			try{
				listener.onAfterExecute(GaltaNorModule.getInstance().getStateModule().getCurrentUser(), this.getId(), viewState);
			}catch(AbstractMethodError e){
				//兼容老接口
			}
		}
		return this.lastgrid;
	}
	
	
	// Result queues keyed by id; every access synchronizes on the map itself.
	private final Map <String,BlockingQueue <Future>> map = new HashMap<String,BlockingQueue <Future>>();

    // A second put with the same id replaces the earlier queue.
    public void putResult (String id , BlockingQueue queue ) {
        synchronized (map) {
            this.map.put(id,queue);
        }
    }

    @SuppressWarnings("unchecked")
	public BlockingQueue takeResult(String id) {
        synchronized (map) {	
            if (this.map.keySet().contains(id)) {
                return this.map.remove(id);
            }
            return null;
        }
    }
}
