/*
 * Serves simple reports to clients. Each report is a SimpleReportBO kept in session state under a
 * generated clientId, and nearly every public method fetches it with getReportObject and then
 * delegates to it. A report starts blank, from a business view (initFromBizView) or from a stored
 * id (openQuery, which goes through getClientReportView); opening also wires a parameter panel,
 * copies default values into it and builds the ClientReportView sent to the client. Parameters
 * whose ids carry an APPARAM segment are built by a proxy loaded by class name and bound to the
 * report's panel. prepareData starts background jobs whose results the *WithFuture methods pick up
 * by matching ids, and they compute directly when no result is ready. closeQuery or
 * removeFromSession releases a report's panel and its session entry.
 */
package com.galtanor.client.simplereport;

import bof.BOFException;
import bof.catalogtree.PurviewType;
import bof.config.ISystemConfig;
import bof.config.ISystemConfigService;
import bof.framework.IModule;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.param.IParameterPanelService;
import bof.pool.BusinessViewBOPool;
import bof.pool.DBSQLResultStorePool;
import bof.sdk.service.simplereport.ParamBean;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.catalogtree.GaltaNorCatalogTreeHelper;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.client.businessview.WarningBean;
import com.galtanor.client.config.ConfigClientService;
import com.galtanor.client.parameter.ParamComboBean;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.config.ConfigService;
import com.galtanor.export.ExcelTemplateDefine;
import com.galtanor.export.ExportStatus;
import com.galtanor.export.TemplateFunction;
import com.galtanor.expression.Expression;
import com.galtanor.extension.ISDKGridDataFilter;
import com.galtanor.facade.impl.SimpleReportServiceImpl;
import com.galtanor.intercept.Detect;
import com.galtanor.jump.JumpRuleBo;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessAttributeBO;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.CalcFieldBO;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.metadata.SQLQuery;
import com.galtanor.metadata.TextQuery;
import com.galtanor.metadata.WarningBO;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.BusinessViewState;
import com.galtanor.report.Chart;
import com.galtanor.report.ChartDefine;
import com.galtanor.report.Condition;
import com.galtanor.report.IReportListener;
import com.galtanor.report.OrderByType;
import com.galtanor.report.ReportField;
import com.galtanor.report.ReportFieldList;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.report.SimpleReportBO;
import com.galtanor.report.SubtotalSetting;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.repository.JumpRule;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.Report;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.ComponentType;
import com.galtanor.util.ConditionGroupType;
import com.galtanor.util.OperationType;
import com.galtanor.util.ParamExprType;
import com.galtanor.util.QueryType;
import com.galtanor.util.SysParams;

import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web service endpoint and module. One shared instance handles all clients, so per-report state
 * lives in the session-held SimpleReportBO rather than in fields. The only mutable fields are the
 * lazily built filter chain and the injected panel service.
 */
@WebService(serviceName = "SimpleReportService", targetNamespace = "http://bioffice/SimpleReportService")
public class ClientReportService implements ISimpleReportWebService, IModule,ISDKClientReportService{

	/**
	 * Created eagerly when the class loads. getInstance returns this same object, and the
	 * anonymous header resolver and the background jobs also call back through it.
	 */
	private static ClientReportService instance = new ClientReportService();
	
	protected ClientReportService() {

	}

	public static ClientReportService getInstance() {
		return instance;
	}	
	
	/**
	 * IModule hook that does no work, so nothing beyond injecting the parameter panel service has
	 * to happen before first use.
	 */
	public void activate() {
		
	}
	
	private static final Logger log = Logger.getLogger(ClientReportService.class);	
	/**
	 * Holds filter instances for the class names in configuration. It is built once, on the first
	 * call to setRowsPerPage or getTotalRowsCount, and is null until then. A class that fails to
	 * load is logged and left out of the chain.
	 */
	private List<ISDKGridDataFilter> gridDataFilterChain;
	
	private SimpleReportServiceImpl getSimpleReport(){
		return SimpleReportServiceImpl.getInstance();
	}
		
	/**
	 * Opens a blank report with a freshly opened parameter panel; it is the same as
	 * createSimpleReportWithPanel(null, true).
	 */
	public ClientReportView createSimpleReport() {
		return createSimpleReportWithPanel(null, true);
	}
	/**
	 * 
	 * 创建简单报表，可通过外部传入的参数面板实现数据传递
	 * @param panelId 传入的参数面板ID
	 * @param withPanel 是否创建参数面板
	 * @return
	 */
	private ClientReportView createSimpleReportWithPanel(String panelId, boolean withPanel) {
		SimpleReportBO simpleReportBO = getSimpleReport().createReport();
		// The BO must be in session under clientId before getQueryDefaultRows runs below, because
		// that method looks the report up by clientId and throws when it is absent.
		String clientId = generatClientId();
		addQueryObject(clientId, simpleReportBO);
		
		ClientReportView view = new ClientReportView();
		view.setClientId(clientId);
		if (withPanel) {
			// A panel already set on the BO is reused. Otherwise a new panel is opened, or the
			// existing one is fetched when panelId is given, which lets two reports share one
			// panel.
			if (simpleReportBO.getParameterPanel() == null) {	
				if (panelId == null) {
					//直接创建参数面板
					IParameterPanel panel = parameterPanelService.openParameterPanel();
					simpleReportBO.setParameterPanel(panel);
					view.setParameterPanelId(panel.getClientId());
				} else {
					//使用传入的参数面板
					IParameterPanel panel = parameterPanelService.getParameterPanel(panelId);
					simpleReportBO.setParameterPanel(panel);
					view.setParameterPanelId(panel.getClientId());
				}
			} else {
				//参数面板已经存在
				view.setParameterPanelId(simpleReportBO.getParameterPanel().getClientId());
			}
		}
		view.setRowsPerPage(getQueryDefaultRows(clientId));
		// Auto refresh comes from the REPORT_AUTO_REFRESH system setting and is "true" when that
		// setting is unset; Boolean.valueOf turns any text other than "true" (ignoring case) into
		// false.
		view.getReportBean().setAutoRefresh(Boolean.valueOf(getReportAutoRefresh()));
		view.setRetrieveCountSettingValue(simpleReportBO.getRetrieveCountSettingValue());
		return view;
	}
	
	/**
	 * 设置简单报表关联的业务视图ID
	 */
	public void setBusinessViewId(String clientId, String viewId) {
		// getReportObject throws REPORT_CLIENT_ERROR when clientId has no report in session; the
		// same holds for every method here that uses it.
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setBusinessViewId(viewId);
	}
	
	/**
	 * 创建一个新的报表字段
	 */
	public ReportField createReportField(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ReportField reportField =  simpleReportBO.createReportField(fieldId);
		return reportField;
	}
	
	/**
	 * 获取simpleReport中当前实例已选择的输出字段
	 */
	public Object getReportFieldsBySimpleReportBO(String clientId) {
		// Ordered map keyed by field id, so the client receives fields in raw-SQL output order,
		// each paired with its current sort setting.
		Map<String, ReportFieldWrapper> ret = new LinkedHashMap<String, ReportFieldWrapper>();
		SimpleReportBO simpleReportBO = getReportObject(clientId);
				
		List<ReportField> fields = simpleReportBO.getRawSqlOutputFields();
		for(ReportField field : fields) {
			OrderByType orderByType = getOrderByType(clientId, field.getId());
			ret.put(field.getId(), new ReportFieldWrapper(field, orderByType));
		}
		
		return ret;
	}	
	
	/**
	 * 报表初始化时使用，在initFromBizView基础上添加参数、设置参数默认值并生成表头HTML
	 */
	public Object[] initFromBizViewEx(String clientId, String bizViewId, boolean flag) {
		// initFromBizView leaves slot 8 empty. This method fills it with the grid header HTML and
		// replaces slot 3 with the report's own parameter list after defaults are applied.
		Object[] rtn = initFromBizView(clientId, bizViewId, flag);
		ArrayList<? extends IParameter> paramsList = (ArrayList<? extends IParameter>) rtn[3];
		// Every business-view output parameter is registered on the report and the panel before
		// defaults are read, so getAllParams below sees all of them.
		for (IParameter param : paramsList) {
			addNewParam(clientId, param.getId(), param.getAlias());
		}
		rtn[8] = new SimpleReportHTMLGenerator().generateGridHeader(getQuery(clientId));		
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<ReportParameterBO> params  = simpleReportBO.getAllParams();
		
		// pList is the same list object as params, so set() below replaces entries inside params,
		// and params is what goes into slot 3.
		List pList = params;

		for (int i = params.size() - 1; i >= 0; i--) {			
			ReportParameterBO p = params.get(i);
			// AP ids have the form OutputParameter.<x>.APPARAM.<p>. The substring skips
			// "OutputParameter." (16 chars), the clientId's length and one dot; for example
			// "OutputParameter.ABC.APPARAM.p1" with a 3-char clientId cuts at index 20 and gives
			// "APPARAM.p1".
			if (p.getId().contains(".APPARAM.")) {
				String pid = p.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				// The OLAP proxy is loaded by class name, created once per report and bound to
				// that report's panel. Any of the three reflection failures is rethrown as
				// BUSINESSVIEW_CLIENT_ERROR.
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("bof.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				// values holds [real value, display value]. The panel's own parameter object then
				// takes the report parameter's place in the list.
				List<String> values = simpleReportBO.getParameterPanel().getParamDefaultValue(pid);
				simpleReportBO.getParameterPanel().setParameterValue(pid, values.get(0), values.get(1));
				pList.set(i, simpleReportBO.getParameterPanel().getParams().get(pid));
				
			} else {				
				try {
					// Non-AP parameters take their default from the panel service; it is written
					// both to the report parameter and to the panel.
					List<String> values = parameterPanelService.getParamDefaultValue(simpleReportBO.getParameterPanel().getClientId(), p.getId());
					p.setValue(values.get(0),values.get(1));
					simpleReportBO.getParameterPanel().setParameterValue(p.getId(), values.get(0),values.get(1));
				} catch (BOFException e) {
					// EXPR_PARAME_NULL_VALUE is tolerated only when the component definition JSON
					// has noNull set true; the parameter is then left without a value and the loop
					// moves on. Any other error propagates.
					if (e.getErrorCode() == GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE) {
						JSONObject define = JSONObject.fromString(p.getComponentDefine());
						if (define.has("noNull") && define.getBoolean("noNull"))
							continue;
					}
					throw e;
				}
			}
		}
		rtn[3] = (List<? extends IParameter>) params;
		return rtn;
	}

	/**
	 * 根据选中的bizViewId项创建一个新的报表
	 */
	public Object[] initFromBizView(String clientId, String bizViewId, boolean flag) {
		BusinessViewBO bizViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
		// When flag is true, assertAudit runs before anything else, so an unaudited view fails
		// before the report is changed.
		if (flag)
			bizViewBO.assertAudit();
		// Slot layout: 0 field map, 1 warnings, 2 multi-headers, 3 parameters, 4 catalog type name
		// (null when the view has no main query), 5 parameter layout, 6 cache flag, 7 JAVA support
		// list, 8 left for initFromBizViewEx.
		Object[] ret = new Object[9];
		// This must run first: it binds the view id to the report, and the getters that follow
		// read the report's business view.
		ret[0] = createReportFieldByBizView(clientId, bizViewId);	
		ret[1] = getWarnings(clientId);
		ret[2] = getMultiHeaders(clientId);
		ret[3] = getParameterList(clientId);
		ret[5] = getParamLayout(clientId);
		ret[6] = bizViewBO.isEnabledCache();
		CatalogElementType catalogType = null;
		if (bizViewBO.getMainQuery() != null) {
			switch (bizViewBO.getMainQuery().getQueryType()) {
			case SQL:
				catalogType = CatalogElementType.BUSINESS_VIEW;
				break;
			case TEXT:
				catalogType = CatalogElementType.TEXT_BUSINESS_VIEW;
				break;
			case RAWSQL:
				catalogType = CatalogElementType.RAWSQL_BUSINESS_VIEW;
				break;
			case PROC:
				catalogType = CatalogElementType.PROC_BUSINESS_VIEW;
				break;
			// Only JAVA views fill slot 7, listing "ORDER" and/or "AGGREGATE" according to the
			// query's capability flags; for other query types slot 7 stays null.
			case JAVA:
				{
					catalogType = CatalogElementType.JAVA_BUSINESS_VIEW;
					JavaQuery javaQuery = (JavaQuery) bizViewBO.getMainQuery();
					List<String> supports = new ArrayList<String>();
					if (javaQuery.isOrderSupport())
						supports.add("ORDER");
					if (javaQuery.isAggregateSupport())
						supports.add("AGGREGATE");
					ret[7] = supports;
				}
				break;
			// Unlisted query types are reported here as BUSINESS_VIEW, whereas getClientReportView
			// leaves the type null for them.
			default:
				catalogType = CatalogElementType.BUSINESS_VIEW;
				break;
			}
			ret[4] = catalogType.name();
		} else {
			ret[4] = null;
		}
		
		return ret;
	}
	
	/**
	 * 根据选中的业务视图创建一个对应的报表字段
	 */
	private Map<String, ReportFieldWrapper> createReportFieldByBizView(String clientId, String bizViewId) {
		Map<String, ReportFieldWrapper> ret = new LinkedHashMap<String, ReportFieldWrapper>();
		BusinessViewBO bizViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
		List<BusinessViewOutputFieldBO> fields = null;
		
		//重排字段
		String multiHeaders = bizViewBO.getMultiHeaders();
		// multiHeaders is a JSON array of columns, each an array of header cells from top to
		// bottom. The last cell's fieldid names the output field, and lastRowIndex is taken from
		// the first column, so every column is read at that same depth.
		if (!StringUtil.isNullOrEmpty(multiHeaders)) {
			fields = new ArrayList<BusinessViewOutputFieldBO>();
			JSONArray ja = JSONArray.fromString(multiHeaders);
			int lastRowIndex = ja.getJSONArray(0).length() - 1;
			List<BusinessViewOutputFieldBO> outputs = bizViewBO.getOutputFieldList();
			// Example: [[{..},{fieldid:"B"}],[{..},{fieldid:"A"}]] gives lastRowIndex 1 and the
			// order B, A. A fieldid that matches no output field adds nothing.
			for (int i = 0; i < ja.length(); i++) {
				String fid = ja.getJSONArray(i).getJSONObject(lastRowIndex).getString("fieldid");
				for (BusinessViewOutputFieldBO field : outputs) {
					if (field.getId().equals(fid)) {
						fields.add(field);
						break;
					}
				}
			}
			// Output fields absent from the headers are appended after them in view order, so
			// every output field still appears once.
			for (BusinessViewOutputFieldBO field : outputs) {
				if (!fields.contains(field))
					fields.add(field);
			}
		} else
			fields = bizViewBO.getOutputFieldList();

		//默认全部选中该业务视图中的输出字段
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setBusinessViewId(bizViewId);
		// Existing output fields are dropped first, so calling this again replaces the field list
		// instead of adding to it.
		simpleReportBO.getOutputFields().removeAllFields();
		for(BusinessViewOutputFieldBO fieldElem : fields) {
			ReportField field =  createReportField(clientId, fieldElem.getId());
			OrderByType orderByType = getOrderByType(clientId, field.getId());
			ret.put(field.getId(), new ReportFieldWrapper(field, orderByType));
		}
		
		return ret;
	}

	/**
	 * 获取业务视图的所有输出字段
	 */
	public List<IField> getAvailableFieldList(String clientId, String bizViewId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		QueryType type = simpleReportBO.getBusinessView().getMainQuery().getQueryType(); 
		// RAWSQL views take their field list from the SQL result the report detected; all other
		// query types read the view's metadata.
		if (QueryType.RAWSQL.equals(type))
			return getRawSqlAvailableFieldList(clientId, bizViewId);
		else
			return _getAvailableFieldList(clientId, bizViewId);
	}
	
	/**
	 * Returns the view's output fields in view order, or an empty list when the view has none.
	 * clientId is not used here.
	 */
	private List<IField> _getAvailableFieldList(String clientId, String bizViewId) {
		BusinessViewBO bo = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
		List<BusinessViewOutputFieldBO> bvOutputFieldList = bo.getOutputFieldList();
		List<IField> ret = new ArrayList<IField>();
		if (bvOutputFieldList != null){
			for(BusinessViewOutputFieldBO outputField : bvOutputFieldList) {
				ret.add(outputField);
			}
		}
		return  ret;
	}
	
	private List<IField> getRawSqlAvailableFieldList(String clientId, String bizViewId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		List<IField> fields = (List<IField>)(List)simpleReportBO.getRawSqlOutputFields();
		// Before the raw SQL has been run or detected, the list is empty and the view's declared
		// outputs are used instead.
		if(fields.size() == 0)
			return _getAvailableFieldList(clientId, bizViewId);
		return fields;
	}
	
	/**
	 * 获取指定字段的排序方式
	 * @param clientId
	 * @param fieldId
	 * @return
	 */
	public OrderByType getOrderByType(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		return simpleReportBO.getOrderBy(fieldId);
	}	
	
	/**
	 * 获取最终结果总行数
	 * @param clientId
	 * @return
	 */
	public int getTotalRows(String clientId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		return simpleReportBO.getTotalRows();
	}
		
	/**
	 * 将当前报表的内容拷贝到一新的报表中
	 * @param clientId
	 * @param name
	 * @param alias
	 * @param desc
	 * @return
	 */
	public String cloneQuery(String clientId, String parentNodeId, String name, String alias, String desc) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		// The copy is taken from the stored report loaded by the BO's id, so unsaved changes in
		// the session are not part of it.
		Report report = GaltaNorDAOFactory.getReportDAO().load(simpleReportBO.getId());
		Report newReport = new Report();
		// The copy gets a fresh UUID and the type STORED_REPORT, is saved, and is placed under
		// parentNodeId in the catalog tree. The returned id is the new report's.
		newReport.setId(UUIDGenerator.generate());
		newReport.setAlias(alias);
		newReport.setContent(report.getContent());
		newReport.setDesc(desc);
		newReport.setName(name);
		newReport.setType("STORED_REPORT");
		GaltaNorDAOFactory.getReportDAO().save(newReport);		
		GaltaNorCatalogTreeHelper.getInstance().createSimpleReport(parentNodeId, newReport);		
		
		return newReport.getId();
	}	
	
	/**
	 * 	 分析当前报表的执行计划
	 * @param clientId
	 * @return
	 */
	public GridData explainQuery(String clientId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		// The explain runs first, so the operation log entry is written only when it returns
		// without throwing.
		GridData gridData = simpleReportBO.explain();
		//记日志
		String logDetail = "{视图名称:" + simpleReportBO.getBusinessView().getAlias()
				+ ";视图ID:" + simpleReportBO.getBusinessView().getId()
				+ ";路径:" + GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(simpleReportBO.getBusinessView().getId()) + "}";
		OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_EXPLAIN, logDetail);
		return gridData;
	}	
	
	/**
	 * 根据执行SQL的实际情况来调整报表字段的输出
	 * @param clientId
	 * @return
	 */
	public boolean autoDetectOutputFields(String clientId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		return simpleReportBO.autoDetectOutputFields();
	}	
	
	/**
	 * 自动检测报表的字段显示值类型
	 */
	public void autoDetectOutputFieldsType(String clientId){
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		simpleReportBO.autoDetectOutputFieldsType();
	}
	
	/**
	 * 获取gridData相应的内容集合
	 * @param clientId
	 * @param pageNum
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List getReportData(String clientId, int pageNum) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		GridData gdata = simpleReportBO.getGridData(pageNum);
		// The result is positional: 0 display values by row, 1 warnings, 2 order bys, 3 typed
		// values as text, 4 view, 5 grid header and body HTML for pageNum, 6 report header HTML, 7
		// report tail HTML.
		List result = new ArrayList();
		ArrayList<ArrayList<String>> dataList = this.gridDataToList(gdata);
		ArrayList<ArrayList<String>> realDataList = this.gridRealDataToList(gdata);
		result.add(dataList);
		result.add(gdata.getWarnings());
		result.add(gdata.getOrderBys());
		result.add(realDataList);
		// getQuery also resolves the header functions in the view's client config before the HTML
		// is generated.
		ClientReportView view = getQuery(clientId);
		result.add(view);
		SimpleReportHTMLGenerator reportHTMLGenerator = new SimpleReportHTMLGenerator();
		result.add(reportHTMLGenerator.generateGridHeaderAndBody(view, pageNum, gdata));
		result.add(reportHTMLGenerator.generateReportHeader());
		result.add(reportHTMLGenerator.generateReportTail());
		
		return result;
	}	
		/**
	 * 获取gridData相应的内容集合,优先使用后台返回结果
	 * @param clientId
	 * @param pageNum
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List getReportDataWithFuture(String clientId, int pageNum) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		
		// 线程结果
		BlockingQueue<Future> queue = simpleReportBO.takeResult("ClientReportService/getReportData/" + clientId);

		if (queue != null) {
			try {
				// take() blocks until the job's Future is queued and get() blocks until the job
				// finishes. On any exception the trace is printed and the method falls through to
				// compute the page synchronously.
				return (List)queue.take().get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch(Throwable t){
				t.printStackTrace();
			} finally {
				log("[future]getReportData");
			}
		}
		
		// Also reached when no background result exists. pageNum matters only on this path,
		// because the background job always fetches page 0.
		return getReportData(clientId, pageNum);
	}
		
	/**
	 * 获取最后一次查询的源数据
	 * @param clientId
	 * @return
	 */
	public List<List<CellData>> getRawLastReportData(String clientId) {
		List<List<CellData>> re = null;
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		
		// Returns the cached last grid without running a query, or an empty list when nothing has
		// run yet.
		GridData gdata = simpleReportBO.getLastGridData();
		if (gdata != null){
			re = gdata.getData();
		}
		else{
			re = new ArrayList<List<CellData>>();
		}
		return re;
	}	
	
	/**
	 * 获取最终的源数据
	 * @param clientId
	 * @return
	 */
	public List<List<CellData>> getRawReportData(String clientId, int pageNum) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		GridData gdata = simpleReportBO.getGridData(pageNum);
		return gdata.getData();
	}	
	
	/**
	 * 取消当前查询
	 */
	public void cancelQuery(String clientId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		try {
			// Cancellation failures are only logged as warnings, so the caller never sees them.
			simpleReportBO.cancelQuery();
		} catch (Exception e) {
			log.warn("Cancel Query Exception", e);
		}
	}		
	/**
	 * 将当前的临时查询保存到系统中
	 * @param clientId
	 * @param name
	 * @param alias
	 * @param desc
	 */
	public String saveAs(String clientId, String name, String alias, 
			String desc,String folderId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		// saveAs gives the BO its stored id, so the log line below records the new id and its
		// catalog path.
		simpleReportBO.saveAs(folderId, name,alias, desc);
		
		//记日志
		String logDetail = "{报表名称:" +simpleReportBO.getAlias()+";报表ID:"+ simpleReportBO.getId() + ";路径:" + GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(simpleReportBO.getId()) + "}";
		OperationLog.getInstance().addOperationLog(OperationType.SIMPLE_REPORT_CREATE, logDetail);
		
		return simpleReportBO.getId();
	}
	/**
	 * 生成clientId
	 * @return
	 */
	public String generatClientId() {
		return UUIDGenerator.generate();
	}

	/**
	 * 根据clientId获取SimpleReportBO对象
	 * @param clientId
	 * @return
	 */
	public SimpleReportBO getReportObject(String clientId) {
		// Reports live in session state keyed by clientId. A missing entry (never created, or
		// already closed) raises REPORT_CLIENT_ERROR with the clientId as detail.
		SimpleReportBO simpleReportBO = (SimpleReportBO)GaltaNorModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if (simpleReportBO == null) 
			throw new BOFException(GaltaNorErrorCode.REPORT_CLIENT_ERROR).setDetail(clientId);
		simpleReportBO.getBusinessView();
		return simpleReportBO;
	}

	/**
	 * 缓存创建的SimpleReportBO对象
	 * @param clientId
	 * @param query
	 */
	private void addQueryObject(String clientId, SimpleReportBO query) {
		GaltaNorModule.getInstance().getStateModule().setSessionAttribute(clientId, query);
	}

	/**
	 * 根据clientId获取SimpleReportBO相关信息
	 * @param clientId
	 * @return
	 */
	public ClientReportView getQuery(String clientId) {
		// Reuses the session report (isNew false) without panel initialisation, then resolves
		// header functions for display.
		ClientReportView view = getClientReportView(clientId, false, null, true);
		
		replaceAllFunctions(view);
		
		return view;
	}
	
	/**
	 * Opens a stored report without panel initialisation and without resetting parameter defaults.
	 */
	public ClientReportView openQueryWithoutInit(String queryId) {
		return openQueryWithParameterPanelInner(queryId, null, false);
	}
	
	/**
	 * 将标题中所有函数 (如CurrentTime())转化成函数对应的值
	 * (如2011-10-26)
	 * @param view
	 */
	private void replaceAllFunctions(ClientReportView view) {
		// Only the "header" key of the client config JSON is read. The resolved text is written to
		// "displayheader" and the template stays in "header", so it can be resolved again on the
		// next call; an empty config leaves the view untouched.
		ClientReportBean reportBean = view.getReportBean();
		String strClientConfig = reportBean.getClientConfig();
		JSONObject joClientConfig = null;
		if (null != strClientConfig && !strClientConfig.trim().equals("")) {
			joClientConfig = new JSONObject(strClientConfig);
		}
		
		if (null == joClientConfig)
			return;

		if (joClientConfig.has("header")) {
			String header = joClientConfig.getString("header");
			String newHeader = replaceAllFunctions(header, view.getClientId(), view.getReportBean());
			
			joClientConfig.put("displayheader", newHeader.toString());
			String strClientConfig2 = joClientConfig.toString();
			reportBean.setClientConfig(strClientConfig2);
		}
	}
	
	/**
	 * The regex matches one of the listed function names followed by parentheses that contain no
	 * ')'. Group 1 is the name and group 2 is the argument text.
	 */
	public static String replaceAllFunctions(String header, IFuncValueResolver resolver) {
		String patternString = "(CurrentUserAlias";
		patternString += "|CurrentUserName";
		patternString += "|CurrentReportName";
		patternString += "|CurrentUserGroupName";
		patternString += "|CurrentUserID";
		patternString += "|CurrentTime";
		patternString += "|GetUserProperty";
		patternString += "|CurrentUserDefaultDepartmentName";
		patternString += "|GetParamValue";
	 	patternString += ")\\(([^\\)]*)\\)";
	 	
	 	final Pattern pattern = Pattern.compile(patternString);
	 	
	 	Matcher matcher = pattern.matcher(header);
	 	int start = 0;
	 	StringBuilder newHeader = new StringBuilder();
	 	
	 	// Walks the matches left to right, copying the text between them and the resolver's value
	 	// for each match. For example "Sales CurrentTime() end" becomes "Sales " +
	 	// resolve("CurrentTime", "") + " end".
	 	while (true) {
	 	 	boolean found = matcher.find(start);
	 	 	if (found == false)
	 	 		break;
	 	 	String funcName = matcher.group(1);
	 	 	String params = matcher.group(2);
	 	 	String funcValue = resolver.resolve(funcName, params);
	 	 	
	 	 	newHeader.append(header, start, matcher.start());
	 	 	newHeader.append(funcValue);
	 	 	
	 	 	start = matcher.end();
	 	}
	 	// Appends whatever follows the last match, or the whole header when nothing matched.
	 	newHeader.append(header, start, header.length());
		
	 	return newHeader.toString();
	}
	
	/**
	 * Builds a resolver bound to one report: GetParamValue looks up a parameter by alias in the
	 * bean, and every other function goes to getFunctionValue with the full call text.
	 */
	public static String replaceAllFunctions(final String header, final String clientId, final ClientReportBean reportBean) {
	 	IFuncValueResolver resolver = new IFuncValueResolver() {
			
			@Override
			public String resolve(String funcName, String params) {
				// The value starts as the literal call text, so a GetParamValue alias not found in
				// the bean leaves the original text in the header.
				String funcValue = funcName + "(" + params + ")";
				if (reportBean != null && "GetParamValue".equals(funcName)) {
					String paramAlias = params;
					// Drops the first and last characters of the argument, which removes its
					// quotes: "'Region'" becomes "Region".
					paramAlias = paramAlias.substring(1, paramAlias.length() - 1);
					List<ReportParameterBO> paramBOs = reportBean.getParams();
	 			 	for (ReportParameterBO param : paramBOs) {
	 			 		if (param.getAlias().equals(paramAlias)) {
	 			 			funcValue = param.getDisplayValue();
	 			 			break;
	 			 		}
	 			 	}
				} else {
	 			 	// funcValue is the whole call, for example "CurrentUserName()", which
	 			 	// TemplateFunction executes against the report when a clientId is given.
	 			 	funcValue = ClientReportService.getInstance().getFunctionValue(clientId, funcValue);
				}
				
				return funcValue;
			}

	 	};
	 	
	 	return ClientReportService.replaceAllFunctions(header, resolver);
	}

	/**
	 * 取出SimpleReportBO中创建的所有对象
	 * @param queryId
	 * @return
	 */
	public ClientReportView openQuery(String queryId) {
		return openQueryWithParameterPanel(queryId, null);
	}
	
	public ClientReportView openQueryWithParameterPanel(String queryId, String panelId) {
		return openQueryWithParameterPanelInner(queryId, panelId, true);
	}
		
	/**
	 * Ids starting with "MEM." name a business view (for example "MEM.V1" opens view V1) and
	 * produce an unsaved report; any other id loads a stored report.
	 */
	public ClientReportView openQueryWithParameterPanelInner(String queryId, String panelId, boolean init) {		
		ClientReportView retView = null;
		if (queryId.startsWith("MEM.")) {
			// No panel is created here; getClientReportView creates or fetches one later when init
			// is true.
			ClientReportView clientReportView = createSimpleReportWithPanel(panelId, false);
			String clientId = clientReportView.getClientId();
			if (panelId == null)
				panelId = clientReportView.getParameterPanelId();
			String bizViewId = queryId.substring(4);
			try {
				BusinessViewBO bizViewBO = BusinessViewService.getInstance().getBusinessViewBOById(bizViewId);
				if (bizViewBO != null) {
					createReportFieldByBizView(clientId, bizViewId);
					// Output parameters are recorded on the report only. They reach the panel
					// during initialisation in getClientReportView.
					List<OutputParameter> params = bizViewBO.getOutputParameters();
					for (OutputParameter param : params) {
						addNewParamByOutputParam(clientId, param);
					}
				}
			} catch (BOFException e) {
				// On failure, both the half-built report and the panel are removed from session,
				// so nothing is left behind under these ids.
				GaltaNorModule.getInstance().getStateModule().removeSessionAttribute(clientId);
				GaltaNorModule.getInstance().getStateModule().removeSessionAttribute(panelId);
				throw e;
			}
			
			retView = getClientReportView(clientId, false, panelId, init);
		} else
			retView = getClientReportView(queryId, true, panelId, init);
		String clientConfig = retView.getReportBean().getClientConfig();
		// An empty client config becomes "{}" so clients can always parse it as JSON.
		if (StringUtil.isNullOrEmpty(clientConfig))
			retView.getReportBean().setClientConfig("{}");
		
		// Runs after the view is built, so AP parameter values already held by the report are
		// pushed back into the panel wherever defaults do not apply.
		if (init)
			resetClientReportViewParameterDefault(retView.getClientId());
		return retView;
	}
	
	/**
	 * 获取业务视图的所有输出参数
	 * @param bizViewId
	 * @return
	 */
	public List<Parameter> getBusinessViewParams(String bizViewId) {
		// Copies only id, name and alias. A missing view returns an empty list, and the catch
		// rethrows unchanged.
		try {
			BusinessViewBO bizViewBO = BusinessViewService.getInstance().getBusinessViewBOById(bizViewId);
			if (bizViewBO != null) {
				List<Parameter> params = new ArrayList<Parameter>();
				List<OutputParameter> oparams = bizViewBO.getOutputParameters();
				if (oparams != null) {
					Parameter p;
					for (OutputParameter op : oparams) {
						p = new Parameter();
						p.setId(op.getId());
						p.setName(op.getName());
						p.setAlias(op.getAlias());
						params.add(p);
					}
				}
				
				return params;
			}
		} catch(BOFException e) {
			throw e;
		}
		return new ArrayList<Parameter>();
	}

	/**
	 * With isNew true, id is a stored report id and a new BO is registered under a fresh clientId;
	 * with isNew false, id is an existing clientId.
	 */
	public ClientReportView getClientReportView(String id, boolean isNew, String panelId, boolean init) {

		String queryId = null;
		String clientId = null;
		SimpleReportBO simpleReportBO = null;
		if (isNew) {
			queryId = id;
			clientId = generatClientId();
			simpleReportBO = new SimpleReportBO(queryId);
			addQueryObject(clientId, simpleReportBO);
		} else {
			clientId = id;
			simpleReportBO = getReportObject(clientId);
			queryId = simpleReportBO.getId();
		}
		
		ClientReportView view = new ClientReportView();
		view.setClientId(clientId);
		//如果报表类型是STORED_REPORT，将参数面板修改为不可用的状态
		if (simpleReportBO.getReport()!= null && simpleReportBO.getReport().getType()!=null && simpleReportBO.getReport().getType().equals("STORED_REPORT"))
			view.setParameterPanelDisable(true);

		if (init){
			// panelNull is captured before the panel is set, because it decides below whether the
			// panel must be filled with parameters or only brought up to date.
			boolean panelNull = (simpleReportBO.getParameterPanel() == null);
			if (panelNull) {
				//如果panelId不为null,使用简单报表服务创建simpleReportBO时所创建的参数面板
				IParameterPanel panel = null;
				if (panelId == null)
					panel = parameterPanelService.openParameterPanel();
				else
					panel = parameterPanelService.getParameterPanel(panelId);
				simpleReportBO.setParameterPanel(panel);
			}
			
            List<ReportParameterBO> params  = simpleReportBO.getAllParams();
			if (panelNull) {
				String clientConfig = simpleReportBO.getClientConfig();
				JSONObject json = StringUtil.isNullOrEmpty(clientConfig)?null:new JSONObject(clientConfig);				
				// Defaults are applied to every parameter of a new report. For a saved report they
				// are applied only when noApplyDefaultValueParams exists, and then the ids listed
				// there are skipped so their saved values stay.
				boolean useDefaultValue = simpleReportBO.isNewReport();
				JSONArray arrSaveValue = null;
				if (json != null && json.has("paramSetting")){
					JSONObject paramSetting = (JSONObject)json.get("paramSetting");
					if (paramSetting.has("noApplyDefaultValueParams")){
						arrSaveValue = (JSONArray)paramSetting.get("noApplyDefaultValueParams");//两者都包含的情况,不应用默认值
						useDefaultValue = true;
					}
				}
				IParameterPanel panel = simpleReportBO.getParameterPanel();
				for (int i = 0; i < params.size();i++) {
					ReportParameterBO param = params.get(i);
					// AP parameters are created by the OLAP proxy from the stripped id and added
					// to the panel in place of the report parameter.
					if (param.getId().contains(".APPARAM.")) {
						String pid = param.getId().substring("OutputParameter.".length() + clientId.length() + 1);
						if (simpleReportBO.getParamProxy() == null) {
							IParameterProxy pp;
							try {
								pp = (IParameterProxy) Class.forName("bof.olap.OlapParameterProxy").newInstance();
							} catch (InstantiationException e) {
								throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
							} catch (IllegalAccessException e) {
								throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
							} catch (ClassNotFoundException e) {
								throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
							}
							simpleReportBO.setParamProxy(pp);
							pp.setPanel(simpleReportBO.getParameterPanel());
						}
						IParameter p = simpleReportBO.getParamProxy().createParameter(pid);
						panel.addParameter(p);
					} else {
						if (param.getDataSource() != null) {
							param.getDataSource().getName();
						}
						panel.addParameter(param);
						
						if (!arrContains(arrSaveValue, param.getId())){
							 if(useDefaultValue)
							 	setParamValueWithDefaultValue(panel, param);
						}
						
					}
				}
				view.setParameterPanelId(panel.getClientId());
			} else {
				// The panel already exists; when no panelId was passed, the report's own panel id
				// is used.
				view.setParameterPanelId(simpleReportBO.getParameterPanel().getClientId());
				if (panelId == null)
					panelId = simpleReportBO.getParameterPanel().getClientId();
				IParameterPanel panel = parameterPanelService.getParameterPanel(panelId);
				if (panel != null) {
					for (ReportParameterBO param : params) {
						String paramId = param.getId();
						if (paramId.contains(".APPARAM.")) 
							paramId = paramId.substring("OutputParameter.".length() + clientId.length() + 1);
						String clientConfig = simpleReportBO.getClientConfig(); 
						if (StringUtil.isNullOrEmpty(clientConfig))
							clientConfig = "{}";
						JSONObject json = new JSONObject(clientConfig);
						JSONArray array = null;
						if (json.has("paramSetting")){
							JSONObject paramSetting = (JSONObject)json.get("paramSetting");
							if(paramSetting.has("applyDefaultValueParams"))
								array = (JSONArray)paramSetting.get("applyDefaultValueParams");
						}
						
						ReportParameterBO tParam=(ReportParameterBO)panel.getParameter(paramId);
						boolean hasValue=tParam.hasValue();
						// A parameter receives its default only when it has no value and either no
						// applyDefaultValueParams list exists or that list names it. For example,
						// the list ["p1"] leaves an unset p2 without a default.
						if ((!hasValue)&&(array==null || arrContains(array, paramId))) {
							List<String> defaultValue = null;
							try {
								defaultValue = panel.getParamDefaultValue(paramId);
							} catch (BOFException e) {
								// As in initFromBizViewEx, a missing default is skipped only for
								// components whose definition sets noNull; any other error
								// propagates.
								if (e.getErrorCode() == GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE) {
									JSONObject define = JSONObject.fromString(tParam.getComponentDefine());
									if (define.has("noNull") && define.getBoolean("noNull"))
										continue;
								}
								throw e;
							}
							if (defaultValue != null)
								panel.setParameterValue(paramId,defaultValue.get(0),defaultValue.get(1));
						}
					}
				}
			}
			
			//新增的参数,读取其默认值
			List<ReportParameterBO> newReportParameters = simpleReportBO.getNewReportParameters();
			for (ReportParameterBO param : newReportParameters) {
				String paramId = param.getId();
				if (paramId.contains(".APPARAM.")) 
					paramId = paramId.substring("OutputParameter.".length() + clientId.length() + 1);
				ArrayList<String> values = parameterPanelService.getParamDefaultValue(simpleReportBO.getParameterPanel().getClientId(), paramId);
				if (values != null) {
					param.setValue(values.get(0));
					param.setDisplayValue(values.get(1));
				}
			}
		}
		
		// Locks the report and then its business view, always in that order, while the bean and
		// view state are built, so this block does not overlap other code that synchronizes on the
		// same objects.
		synchronized(simpleReportBO) {
		synchronized(simpleReportBO.getBusinessView()) {
		ClientReportBean reportBean = getReportBean(clientId);
		view.setReportBean(reportBean);
		String clientConfig = reportBean.getClientConfig();
		boolean useSysDefRowsPerPage = true;
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			clientConfig = "{}";
		}
		JSONObject configObj = new JSONObject(clientConfig);
		// A gridProp section whose defaultRow is false or missing uses the report's own rows per
		// page. No gridProp at all, or defaultRow true, uses the QUERY_DEFAULT_ROWS system
		// setting, or 100 when that is unset.
		if (configObj.has("gridProp")) { 
			JSONObject gridProp = configObj.getJSONObject("gridProp");
			if (gridProp.has("defaultRow") && gridProp.getBoolean("defaultRow"))
				useSysDefRowsPerPage = true;
			else
				useSysDefRowsPerPage = false;
		}
		if (useSysDefRowsPerPage) {
			ISystemConfigService configService = GaltaNorModule.getInstance().getSystemConfigService();
			String defRowsPerPage = configService.getValue(SysParams.QUERY_DEFAULT_ROWS.name());
			// Integer.parseInt throws NumberFormatException if the configured value is not an
			// integer.
			int rowsPerPage = (defRowsPerPage == null) ? 100 : Integer.parseInt(defRowsPerPage);
			view.setRowsPerPage(rowsPerPage);
		} else 
			view.setRowsPerPage(simpleReportBO.getRowsPerPage());
		
		
		view.setRetrieveCountSettingValue(simpleReportBO.getRetrieveCountSettingValue());
		Iterator<ReportField> fields = null;
		// Raw SQL views with detected columns use those columns, and the bean's field list is
		// replaced with them so the two match.
		if (simpleReportBO.getBusinessView().isRawSqlView() && simpleReportBO.getRawSqlOutputFields().size() > 0){
			fields = simpleReportBO.getRawSqlOutputFields().iterator();
			view.getReportBean().setFields(simpleReportBO.getRawSqlOutputFields());
		}else{
			fields = simpleReportBO.getAllFields().iterator();
		}		
		// Builds a JSON array by hand: two fields give
		// [{"id":"a","orderby":"X"},{"id":"b","orderby":"Y"}], where X and Y are the OrderByType
		// values. A comma is written only between items, and no fields gives [].
		StringBuffer sb = new StringBuffer(200);
		sb.append("[");
		while(fields.hasNext()) {
			sb.append("{");
			ReportField field = fields.next();
			sb.append("\"id\":\"");
			sb.append(field.getId());
			sb.append("\",");		
			sb.append("\"orderby\":\"");
			sb.append(getOrderByType(clientId, field.getId()));
			sb.append("\"");
			sb.append("}");
			if (fields.hasNext())
				sb.append(",");
		}
		sb.append("]");
		view.setOrderBys(sb.toString());
		CatalogElementType catalogType = null;
		// Same mapping as in initFromBizView, except that an unlisted query type leaves the type
		// null and the JAVA support flags go onto the bean.
		if (simpleReportBO.getBusinessView().getMainQuery() != null) {
			switch (simpleReportBO.getBusinessView().getMainQuery().getQueryType()) {
			case SQL:
				catalogType = CatalogElementType.BUSINESS_VIEW;
				break;
			case TEXT:
				catalogType = CatalogElementType.TEXT_BUSINESS_VIEW;
				break;
			case RAWSQL:
				catalogType = CatalogElementType.RAWSQL_BUSINESS_VIEW;
				break;
			case PROC:
				catalogType = CatalogElementType.PROC_BUSINESS_VIEW;
				break;
			case JAVA:
				catalogType = CatalogElementType.JAVA_BUSINESS_VIEW;
				JavaQuery javaQuery = (JavaQuery) simpleReportBO.getBusinessView().getMainQuery();
				List<String> supports = new ArrayList<String>();
				if (javaQuery.isOrderSupport())
					supports.add("ORDER");
				if (javaQuery.isAggregateSupport())
					supports.add("AGGREGATE");
				view.getReportBean().setJavaQuerySupports(supports);
				break;
			default:
				break;
			}
		}
		view.getReportBean().setBusinessViewType(catalogType);
		}
		}
		// These calls run outside the locks, and each one looks the report up again by clientId.
		view.setWarnings(getWarnings(clientId));
		view.setMultiHeaders(getMultiHeaders(clientId));
		view.setCharts(getCharts(clientId));
		view.setParamLayout(getParamLayout(clientId));
		view.setIsEnabledCache(simpleReportBO.getBusinessView().isEnabledCache());
		if (!simpleReportBO.getId().equals("I2c94902b1637b197011637b5e69a0016"))
		{
			// 此报表不记录查询日志
			if (isNew) {
				// Only a report opened fresh from storage writes a SIMPLE_REPORT_SEARCH entry;
				// reusing a session report writes no log.
				String logDetail = "{报表名称:" +simpleReportBO.getAlias()+";报表ID:"+ simpleReportBO.getId() + ";路径:" + GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(simpleReportBO.getId()) + "}";
				OperationLog.getInstance().addOperationLog(OperationType.SIMPLE_REPORT_SEARCH, logDetail);
			}
		}
		return view;
	}
	
	/**
	 * Writes the panel's default onto the parameter only when the default has both parts and a
	 * non-empty real value. EXPR_PARAME_NULL_VALUE means there is no default and is ignored; other
	 * errors propagate.
	 */
	private void setParamValueWithDefaultValue(IParameterPanel panel,IParameter param) {
		String paramId=param.getId();
		try {
			ArrayList<String> data=panel.getParamDefaultValue(paramId);
			if(data!=null&&data.size()>1 && !StringUtil.isNullOrEmpty(data.get(0))){
				param.setValue(data.get(0),data.get(1));
			}
		} catch (BOFException ex) {
			if (ex.getErrorCode() != GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE)
				throw ex;
		}
	}

	/**
	 * Pushes AP parameter values back into the panel where defaults are not to be applied. The id
	 * is cut just after the dot that starts ".APPARAM.", so "OutputParameter.V1.APPARAM.p" becomes
	 * "APPARAM.p".
	 */
	private void resetClientReportViewParameterDefault(String clientId){
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<ReportParameterBO> params  = simpleReportBO.getAllParams();
		String paramDef = ConfigClientService.getInstance().getConfigValue(SysParams.PARAMETER_DEFAULT);
		String clientConfig = simpleReportBO.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig))
			clientConfig = "{}";
		JSONObject json = new JSONObject(clientConfig);
		JSONArray array = null;	
		JSONArray noArray = null;
		if (json.has("paramSetting")){
			JSONObject paramSetting = (JSONObject)json.get("paramSetting");
			if(paramSetting.has("applyDefaultValueParams"))
				array = (JSONArray)paramSetting.get("applyDefaultValueParams");	
			if(paramSetting.has("noApplyDefaultValueParams"))
				noArray = (JSONArray)paramSetting.get("noApplyDefaultValueParams");
		}
		for (int i = 0; i < params.size();i++) {
			ReportParameterBO param = params.get(i);
			String paramId = param.getId();

			boolean ap = false;
			int index = paramId.indexOf(".APPARAM.");
			if(index>0){
				ap=true;
				paramId=paramId.substring(index+1);
			}
		
			// The condition holds when the id is in noApplyDefaultValueParams, or when it is
			// neither in applyDefaultValueParams nor covered by PARAMETER_DEFAULT being "true".
			// Non-AP parameters are never changed here.
			if(arrContains(noArray, paramId)||
				!(arrContains(array, paramId)||"true".equalsIgnoreCase(paramDef)))
					if(ap){						
						simpleReportBO.getParameterPanel().setParameterValue(paramId, param.getValue(),param.getDisplayValue());
					}
		}
	}
	
	/**
	 * Linear search. A null array never matches and null entries are skipped, so an absent list
	 * behaves like an empty one.
	 */
	private boolean arrContains(JSONArray arr,String value){
		boolean result = false;
		if (arr != null){
			for (int i = 0; i < arr.length(); i++){
				if (arr.getString(i) != null && arr.getString(i).equals(value))
					return true;
			}	
		}
		return result;
	}

	/**
	 * 判断查询视图是否是完整的
	 */
	public boolean queryViewIsIntegrity(String queryId) {
		
		// When RESOURCES_AUDIT is not "true" the check is skipped and true is returned. Otherwise,
		// constructing the BO validates the report, and any BOFException goes to the caller.
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		boolean ret = true;
		if ("true".equals(value)) {
			try {
				new SimpleReportBO(queryId);
			} catch(BOFException ex) {
				ret = false; 
				throw ex; //先简单的把异常抛出给前台处理
			}
		}
		return ret;
	}
		
	
	/**
	 * 从SimpleReportBO对象中获取各种简单报表运行时对象数据，用于主页面显示
	 */
	public ClientReportBean getReportBean(String clientId) {
		
		// Builds a fresh bean on each call from the session report's current state.
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ClientReportBean  clientReportBean = new ClientReportBean();
		clientReportBean.setId(simpleReportBO.getId());
		clientReportBean.setName(simpleReportBO.getName());
		clientReportBean.setAlias(simpleReportBO.getAlias());
		clientReportBean.setDesc(simpleReportBO.getDesc());
		clientReportBean.setBusinessViewId(simpleReportBO.getBusinessViewId());
		clientReportBean.setAutoRefresh(simpleReportBO.getAutoRefresh());
		clientReportBean.setFields(simpleReportBO.getAllFields());
		clientReportBean.setLayout(simpleReportBO.getLayout());
		clientReportBean.setClientConfig(simpleReportBO.getClientConfig());
		clientReportBean.setSubtotalSetting(simpleReportBO.getSubtotalSetting());
		clientReportBean.setReportType(simpleReportBO.getReport().getType());
		List<ReportParameterBO> params  = simpleReportBO.getAllParams();
		List pList = params;
		// Walks the parameters only to make sure the OLAP proxy exists when an AP parameter is
		// present; the list itself goes to the bean unchanged.
		for (int i = params.size() - 1; i >= 0; i--) {
			ReportParameterBO p = params.get(i);
			
			if (p.getId().contains(".APPARAM.")) {
				String pid = p.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("bof.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
			}
			
		}
		
		clientReportBean.setParams(params);
		return clientReportBean;
	}	
	
	/**
	 * 覆盖原有的简单查询
	 * @param replacedReportId
	 * @param desc
	 */
	public boolean overwriteQuery(String clientId,String replacedReportId, String desc) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		// desc replaces the report description only when it is non-empty, but the catalog entry is
		// updated with desc exactly as passed.
		if(!StringUtil.isNullOrEmpty(desc))
		simpleReportBO.setDesc(desc);
		simpleReportBO.overwrite(replacedReportId);
		GaltaNorModule.getInstance().getCatalogTreeModule().updateCatalogElement(replacedReportId, simpleReportBO.getAlias(), desc);
		
		//记日志
		String logDetail = "{报表名称:" +simpleReportBO.getAlias()+";报表ID:"+ simpleReportBO.getId() + ";路径:" + GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(simpleReportBO.getId()) + "}";
		OperationLog.getInstance().addOperationLog(OperationType.SIMPLE_REPORT_UPDATE, logDetail);
		
		return true;
	}
	
	//把Report对象直接删除
	public boolean deleteReportById(String queryId) {
		// Deletes by stored id without touching any report in session.
		getSimpleReport().deleteReportById(queryId);
		return true;
	}

	/**
	 * 从简单报表中删除一个报表字段
	 * @param clientId
	 * @param fieldId
	 */
	public boolean removeField(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.removeReportFieldById(fieldId);
		return true;
	}	

	/**
	 * 从简单报表中删除所有报表字段
	 * @param clientId
	 */
	public boolean removeAllFields(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<ReportField> fieldList = simpleReportBO.getAllFields();
		// The ids are copied first so the removals never walk the list they may shrink.
		String[] idList = new String[fieldList.size()];
		for (int i = 0; i < idList.length; i++) {
			idList[i] = fieldList.get(i).getId();			
		}
		for (int i = 0; i < idList.length; i++) {
			simpleReportBO.removeReportFieldById(idList[i]);
		}
		
		return true;
	}
	
	/**
	 * 删除创建的SimpleReportBO对象
	 * @param clientId
	 */
	public void removeFromSession(String clientId) {
		// Reads the session directly, so a missing report is not an error and the session entry is
		// still removed.
		SimpleReportBO reportBO = (SimpleReportBO) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if (reportBO != null) {
			try {
				// The panel is closed first, even for a report marked to close after export.
				if (reportBO.getParameterPanel() != null)
					reportBO.getParameterPanel().close();
				
				// Returns before the report is closed and before its session entry is removed, so
				// the report stays reachable by clientId.
				if (reportBO.isAutoCloseAfterExported()) {
					return;
				}
				
				// Views whose select list was changed by addExtraFields are returned to
				// BusinessViewBOPool under the view id before the report is closed.
				if (reportBO.getBusinessView().isModifiedByJumpRule()) {
					String viewId = reportBO.getBusinessView().getId();
					BusinessViewBOPool.getInstance().returnObject(viewId, reportBO.getBusinessView());
				}
				reportBO.close();
			} catch (Exception e) {
				// Only the exception message is logged, and the session entry is removed
				// regardless.
				log.error(e.getMessage());
			}
		}
		GaltaNorModule.getInstance().getStateModule().removeSessionAttribute(clientId);
	}
	
	/**
	 * Sets the flag that removeFromSession checks; does nothing when clientId is not in session.
	 */
	public void setCloseAfterExported(String clientId, boolean closeAfterExported) {
		SimpleReportBO reportBO = (SimpleReportBO) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if (reportBO != null) {
			reportBO.setAutoCloseAfterExported(closeAfterExported);
		}
	}

	/**
	 * 设置简单报表分页显示每页的行数
	 * @param clientId
	 * @param rowsPerPage
	 */
	public boolean setRowsPerPage(String clientId, int rowsPerPage) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		// Locks the singleton so the chain is built only once, even when the first calls arrive
		// concurrently.
		synchronized (this) {
		if (null == gridDataFilterChain) {
			gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
			List<String> classNames = GaltaNorModule.getInstance().getConfiguration().getGridDataFilterChain();
			if (classNames != null) {
				Iterator<String> iter = classNames.iterator();
				while (iter.hasNext()) {
					try {
						// Each class needs a public no-argument constructor. A class that fails is
						// logged and left out while the rest still load.
						Class cls = Class.forName(iter.next());
						Constructor constructor = cls.getConstructor();
						ISDKGridDataFilter filter = (ISDKGridDataFilter) constructor.newInstance();
						gridDataFilterChain.add(filter);
					} catch (Exception e) {
						log.error("创建报表数据过滤器出错", e);
					}
				}
			}
		}
		}
		// Filters run in configured order, and each accepting filter receives the previous
		// filter's result. For example, 3000 requested and one filter returning 500 stores 500 on
		// the report.
		Iterator<ISDKGridDataFilter> iter = gridDataFilterChain.iterator();
		while (iter.hasNext()) {
			ISDKGridDataFilter filter = iter.next();
			if (filter.accept(simpleReportBO.getBusinessView().getDataSourceID(), 
					simpleReportBO.getBusinessViewId(), 
					simpleReportBO.getId(), 
					simpleReportBO.getAlias())) {
				rowsPerPage = filter.doFilterSetPageRows(rowsPerPage);
			}
		}
		simpleReportBO.setRowsPerPage(rowsPerPage);
		return true;
	}

	/**
	 * 设置简单报表某字段的排序类型
	 * @param clientId
	 * @param fieldId
	 * @param orderType
	 */
	public boolean setOrderByType(String clientId, String fieldId, String orderType) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		// OrderByType.valueOf throws IllegalArgumentException for a name that is not an enum
		// constant.
		simpleReportBO.setOrderBy(fieldId, OrderByType.valueOf(orderType));
		return true;
	}
	
	/**
	 * 获取某字段的前30个不同值
	 * @param clientId
	 * @param fieldId
	 * @return
	 */
	public ArrayList<ArrayList<String>> getFieldDistinctValues(String clientId, String fieldId) {
		return getFieldUniqueValues(clientId, fieldId, 30);
	}	
	
	/**
	 * 获取某字段指定个数的不同值,每项为[值, 显示值]
	 * @param clientId
	 * @param fieldId
	 * @param maxLength
	 * @return
	 */
	public ArrayList<ArrayList<String>> getFieldUniqueValues(String clientId, String fieldId, int maxLength){
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<CellData> cdata = simpleReportBO.getDistinctValue(fieldId, maxLength);
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		for (CellData data : cdata) {
			// Each entry is [normalised value, display value]. The first part comes from
			// cellDataToString, so a DOUBLE shows eight decimals.
			ArrayList<String> c_data = new ArrayList<String>();
			c_data.add(this.cellDataToString(data));
			c_data.add(data.getDisplayValue());			
			result.add(c_data);
		}
		return result;
	}
	
	/**
	 * 添加一个等值过滤条件
	 * @param clientId
	 * @param fieldId
	 * @param value
	 */
	public boolean addFilterCondition(String clientId, String fieldId, String value) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		// Always adds a new equality condition to the root group, so repeated calls add more
		// conditions instead of replacing one.
		Condition condition = simpleReportBO.createCondition(simpleReportBO.getRootConditionGroup());
		condition.setFieldId(fieldId);
		condition.setType("simple");
		condition.setOperator("=");
		condition.setValue(value);
		return true;
	}
	
	/**
	 * 设置自选过滤条件
	 * @param clientId
	 * @param fieldId
	 * @param operator
	 * @param value
	 */
	public boolean setAutoCondition(String clientId, String fieldId, String operator, String value) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setAutoCondition(fieldId, operator, value);
		return true;
	}
	
	/**
	 * 设置自定义过滤条件
	 * @param clientId
	 * @param filterData
	 */
	public boolean setCustomCondition(String clientId, CustomFilterDataBean filterData) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		String fieldId = filterData.getFieldId();

		// The view's output field is resolved to the field it references, which decides whether a
		// condition can be stored.
		BusinessViewOutputFieldBO field = simpleReportBO.getBusinessView().getOutputFieldById(fieldId);
		AbstractFieldBO innerField = field.getReferencedField();
		
		boolean useCalculator = false;
		
		// useCalculator is always false at this point, so the type checks always run; a referenced
		// field of any other type keeps it false.
		if(!useCalculator) {
			if (innerField instanceof BusinessViewCalcFieldBO)
				useCalculator = !((BusinessViewCalcFieldBO)innerField).isBuildSql();
			else if (innerField instanceof CalcFieldBO)
				useCalculator = !((CalcFieldBO)innerField).getIsBuildSql();
			else if (innerField instanceof BusinessAttributeBO)
				useCalculator = !((BusinessAttributeBO)innerField).getIsBuildSql();
		}
		
		// Fields not built into SQL return false and no condition is stored.
		if(useCalculator){
			return false;
		}
		
		// Stores two operator/value pairs joined by groupType, which must be a ConditionGroupType
		// name.
		simpleReportBO.setAutoCondition(filterData.getFieldId(), filterData.getOperator1(), filterData.getValue1(),
				ConditionGroupType.valueOf(filterData.getGroupType()), filterData.getOperator2(), filterData.getValue2());		
		return true;
	}
	
	/**
	 * 获取指定字段的自选过滤条件
	 * @param clientId
	 * @param fieldId
	 */
	public CustomFilterDataBean getAutoConditon(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);
		// The list is [operator1, value1, groupType], optionally followed by [operator2, value2].
		// With fewer than 5 entries the second pair stays unset, and an empty list gives a bean
		// with no field id.
		List<String> list = simpleReportBO.getAutoConditon(fieldId);
		CustomFilterDataBean cfd = new CustomFilterDataBean();
		if (list.size() > 0){
			cfd.setFieldId(fieldId);
			cfd.setOperator1(list.get(0));
			cfd.setValue1(list.get(1));
			cfd.setGroupType(list.get(2));
			if (list.size() >= 5){
				cfd.setOperator2(list.get(3));
				cfd.setValue2(list.get(4));
			}
		}
		return cfd;
	}
	
	
	/**
	 * 返回所有的过滤条件
	 * @param clientId
	 * @return
	 */
	public List<CustomFilterDataBean> getAllFilterConditons(String clientId){
		
		SimpleReportBO simpleReportBO=this.getReportObject(clientId);
		List<CustomFilterDataBean> customFilterDataBeans = new ArrayList<CustomFilterDataBean>();
		
		// A field with no condition yields a bean whose field id is empty, and the check below
		// drops it.
		List<ReportField> reportFields = simpleReportBO.getAllFields();
		
		for (ReportField reportField:reportFields) {
			CustomFilterDataBean customFilterDataBean = this.getAutoConditon(clientId, reportField.getId());
			if(!StringUtil.isNullOrEmpty(customFilterDataBean.getFieldId())){
				customFilterDataBeans.add(customFilterDataBean);
			}
		}
		return customFilterDataBeans;

	}
	
	/**
	 * 删除指定字段的过滤条件
	 * @param clientId
	 * @param fieldId
	 */
	public boolean removeAutoCondition(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.removeAutoCondition(fieldId);
		return true;
	}	
	
	/**
	 * 交换输出字段顺序
	 * @param clientId
	 * @param fieldIds ReportField项ID集合
	 */
	public boolean swapFields(String clientId, ArrayList<String> fieldIds) {
		SimpleReportBO  simpleReportBO = getReportObject(clientId);
		simpleReportBO.swapFields(fieldIds);
		return true;
	}

	/**
	 * 返回an array of IParameters.
	 */
	public ArrayList<? extends IParameter> getParameterList(String clientId) {

		SimpleReportBO simpleReportBO = getReportObject(clientId);
		BusinessViewBO bv = simpleReportBO.getBusinessView();
		List<OutputParameter> params = bv.getOutputParameters();
		ArrayList<IParameter> rtn = new ArrayList<IParameter>();
		
		// Only the first child of an output parameter is checked for the APPARAM prefix.
		for (OutputParameter p : params) {
			if (p.getChildren().size() > 0 && p.getChildren().get(0).startsWith("APPARAM.")) {
				String id = p.getChildren().get(0);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("bof.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				// AP parameters are inserted at index 0 while the others are appended, so [p1,
				// ap1, p2, ap2] yields [ap2, ap1, p1, p2].
				rtn.add(0, simpleReportBO.getParamProxy().createParameter(id));
			} else
				rtn.add(p);
		}
		return rtn;
	}	
	
	public ArrayList<Parameter> getParameterListByReportId(String reportId) {

		// Loads the stored report afresh instead of using the session, and returns its view's
		// output parameters unchanged.
		SimpleReportBO simpleReportBO = new SimpleReportBO(reportId);
		BusinessViewBO bv = simpleReportBO.getBusinessView();
		List<OutputParameter> params = bv.getOutputParameters();
		ArrayList<Parameter> rtn = new ArrayList<Parameter>();
		rtn.addAll(params);
		return rtn;
	}	

	/**
	 * 获取备选值。
	 */
	public ArrayList<ArrayList<String>> getParamStandbyValue(String clientId, String paramId) {

		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getParameterPanel().getParamStandbyValue(paramId);
	}
	
	/**
	 * Turns the grid into rows of display strings, row by row and then column by column; an empty
	 * grid gives an empty list.
	 */
	private ArrayList<ArrayList<String>> gridDataToList(GridData gdata){
		int rows = gdata.getRowsCount();
		int cols = gdata.getColumnsCount();
		
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < rows; i++) {
			ArrayList<String> c_data = new ArrayList<String>();
			for (int j = 0; j < cols; j++) {
				c_data.add(gdata.get(i, j).getDisplayValue());
			}
			data.add(c_data);
		}
		
		return data;
	}
	
	private ArrayList<ArrayList<String>> gridRealDataToList(GridData gdata){
		int rows = gdata.getRowsCount();
		int cols = gdata.getColumnsCount();
		
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < rows; i++) {
			ArrayList<String> c_data = new ArrayList<String>();
			for (int j = 0; j < cols; j++) {
				// INTEGER and DOUBLE cells give their raw numeric text whatever the display
				// format, so 1.5 becomes "1.5". Other types fall back to the display value.
				ValueType valueType = gdata.get(i, j).getType();
				String value = null;
				
				switch (valueType) {
					case INTEGER:
						value = String.valueOf(gdata.get(i, j).getIntValue());
						break;
					case DOUBLE:
						value = String.valueOf(gdata.get(i, j).getDoubleValue());
						break;
					default:
						value = gdata.get(i, j).getDisplayValue();
						break;
				}
				c_data.add(value);
			}
			data.add(c_data);
		}
		
		return data;
	}

	/**
	 * 向SimpleReportBO中添加一个新的参数
	 */
	public boolean addNewParam(String clientId, String paramId, String paramAlias) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ReportParameterBO parameterBO;	
		
		// For an AP id, the proxy builds the panel parameter and the report records only the id
		// and alias. If the proxy returns null, the normal path below runs with the same id.
		if (paramId.startsWith("APPARAM.")) {
			try {
				String id = paramId;
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp = (IParameterProxy) Class.forName("bof.olap.OlapParameterProxy").newInstance();
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				IParameter p = simpleReportBO.getParamProxy().createParameter(id);
				if (p != null) {			
					simpleReportBO.getParameterPanel().addParameter(p);
					parameterBO = simpleReportBO.createReportParam();
					parameterBO.setId(paramId);
					parameterBO.setAlias(paramAlias);
					if (parameterBO.getDataSource() != null) {
						parameterBO.getDataSource().getName();
					}
					
					return true;
				}
			} catch (InstantiationException e) {
				throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
			} catch (IllegalAccessException e) {
				throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
			} catch (ClassNotFoundException e) {
				throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
			}
		}

		// For normal parameters, the report parameter object itself is added to the panel.
		parameterBO = simpleReportBO.createReportParam();
		parameterBO.setId(paramId);
		parameterBO.setAlias(paramAlias);
		if (parameterBO.getDataSource() != null) {
			parameterBO.getDataSource().getName();
		}

		simpleReportBO.getParameterPanel().addParameter(parameterBO);
		
		return true;
	}
	
	/**
	 * 向SimpleReportBO中添加一个新的参数
	 */
	private boolean addNewParamByOutputParam(String clientId, OutputParameter outputParam) {
		// Records the parameter on the report only, without touching the panel. An APPARAM child
		// id, when present, replaces the output parameter id. Always returns true.
		String paramId = outputParam.getId();
		String paramAlias = outputParam.getAlias();		
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ReportParameterBO parameterBO;		

		parameterBO = simpleReportBO.createReportParam();
		if (outputParam.getChildren().size() > 0 && outputParam.getChildren().get(0).startsWith("APPARAM.")) {
			paramId = outputParam.getChildren().get(0);
		}
		parameterBO.setId(paramId);
		parameterBO.setAlias(paramAlias);
		if (parameterBO.getDataSource() != null) {
			parameterBO.getDataSource().getName();
		}	
			
		return true;
	}
	
	/**
	 * 设置某参数选中后的值 
	 */
	public boolean setParamValue(String clientId, String paramId, String paramValue, String paramDisplayValue) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO == null) 
			throw new BOFException(GaltaNorErrorCode.REPORT_NOT_EXIST);
		
		// A report parameter takes precedence. Otherwise a panel-only parameter, such as an AP
		// one, is set directly, and an id known to neither throws REPORT_PARAM_NOT_EXIST.
		ReportParameterBO parameterBO = simpleReportBO.getParamById(paramId);
		if (parameterBO == null){
			IParameter param = simpleReportBO.getParameterPanel().getParams().get(paramId);
			if (param != null){
				simpleReportBO.getParameterPanel().setParameterValue(paramId,paramValue,paramDisplayValue);
				return true;
			}else{
				throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST).setDetail("参数ID:" + paramId);
			}
		}
		else{
			simpleReportBO.setParamValue(parameterBO, paramValue,paramDisplayValue);
			return true;
		}
	}

	/**
	 * 直接设置参数面板中某参数选中后的值 
	 */
	public boolean setParamValueByParamPanel(String clientId, String paramId, String paramValue, String paramDisplayValue) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO == null) 
			throw new BOFException(GaltaNorErrorCode.REPORT_NOT_EXIST);
		// Skips the report parameter lookup and writes to the panel only.
		simpleReportBO.getParameterPanel().setParameterValue(paramId, paramValue, paramDisplayValue);
		return true;
	}	
	
	/**
	 * 获取受指定参数影响的元素列表，如子参数
	 */
	public List<String> getRelatedOutputParameterIdList(String clientId, String paramId) {
		List<String> ret  = new ArrayList<String>();
		
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO == null) 
			throw new BOFException(GaltaNorErrorCode.REPORT_NOT_EXIST);
		
		ReportParameterBO parameterBO = simpleReportBO.getParamById(paramId);
		if (parameterBO == null)
			throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST).setDetail("参数ID:" + paramId);
		
		// Only parameters backed by an output parameter can have dependants; for any other
		// parameter the result is empty.
		if (parameterBO.getReferencedParameter() instanceof OutputParameter) {
			OutputParameter sourceParameter = parameterBO.getReferencedParameter();
			// The parameter itself is dropped from the list so it is never reported as depending
			// on itself.
			List<ReportParameterBO> tmpParams = simpleReportBO.getAllParams();
			for (ReportParameterBO param : tmpParams) {
				if (param.getId().equals(paramId)) {
					tmpParams.remove(param);
					break;
				}
			}
			
			// One TextQuery is reused to parse each SQL expression and list the parameter ids it
			// references.
			TextQuery tmpTextQuery = new TextQuery(simpleReportBO.getBusinessView());
			// A parameter counts as related when any of its SQL-typed standby, default or root
			// expressions references any child id of the source parameter. found ends the scan, so
			// each id is added at most once.
			for (ReportParameterBO param : tmpParams) {
				boolean found = false;
				ArrayList<String> sqlList = new ArrayList<String>();
				if (param.getStandByType().equals(ParamExprType.SQL))
					sqlList.add(param.getStandByValue());
				if (param.getDefaultType().equals(ParamExprType.SQL))
					sqlList.add(param.getDefaultValue());
				if (param.getRootType() != null && param.getRootType().equals(ParamExprType.SQL))
					sqlList.add(param.getRootValue());
				for (String sqlText : sqlList) {
					if (StringUtil.isNullOrEmpty(sqlText))
						continue;
					tmpTextQuery.setExpressionText(sqlText);
					Set<String> idList = tmpTextQuery.getParameterIDList();
					for (String srcParamId : sourceParameter.getChildren()) {
						if (idList.contains(srcParamId)){
							ret.add(param.getId());
							found = true;
							break;
						}
					}
					
					if (found)
						break;
				}
			}
			
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * 设置字段汇总口径
	 */
	public boolean setFieldAggregate(String clientId, String fieldId, String aggregate) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);		
		ReportField reportField  = simpleReportBO.getReportFieldById(fieldId);
		// AggregateMethod.valueOf throws IllegalArgumentException for a name that is not an enum
		// constant.
		simpleReportBO.setAggregateMethod(reportField.getId(), AggregateMethod.valueOf(aggregate));
		
		return true;
	}

	/**
	 * 改变简单报表自动刷新的状态
	 * @param clientId
	 * @param autoRefresh
	 */
	public void setAutoRefresh(String clientId, Boolean autoRefresh) {		
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setAutoRefresh(autoRefresh);
	}	
	
	/**
	 * 设置简单报表字段拖拽区域布局
	 * @param clientId
	 * @param layout
	 */
	public void setLayout(String clientId, String layout) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setLayout(layout);
	}
	
	/**
	 * 获取简单报表客户端配置参数值
	 * @param clientId
	 */
	public String getClientConfig(String clientId){
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getClientConfig();
	}
	
	/**
	 * 设置简单报表客户端配置参数值
	 * @param clientId
	 * @param clientConfig
	 */
	public void setClientConfig(String clientId, String clientConfig){
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setClientConfig(clientConfig);
	}
	
	/**
	 * 将CellData数据单元直接转换为响应的字符串
	 * @param c
	 * @return
	 */
	public String cellDataToString(CellData c) {
		// The formats are created on each call because SimpleDateFormat and DecimalFormat
		// instances are not thread-safe and this singleton serves concurrent requests.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DecimalFormat decimalFormat = new DecimalFormat("0.00000000");  
	
		switch(c.getType()) {
		case INTEGER:
			return Integer.toString(c.getIntValue());
		case DOUBLE:
			// Always gives eight decimals, so 2.5 becomes "2.50000000".
			return decimalFormat.format(c.getDoubleValue());
		case STRING:
			return c.getStringValue();
		case DATE:
			// A null date of any date type gives an empty string rather than null.
			if(c.getDateValue() != null) {
				return dateFormat.format(c.getDateValue());
			} else {
				return "";
			}
		case DATETIME:
			if(c.getDateValue() != null) {
				return datetimeFormat.format(c.getDateValue());
			} else {
				return "";
			}			
		case TIME:
			if(c.getDateValue() != null) {
				return timeFormat.format(c.getDateValue());
			} else {
				return "";
			}		
		default:
			return c.getStringValue();
		}
	}
	
	/**
	 * 查看业务视图警告
	 * @param clientId
	 * @return
	 */
	public List<WarningBean> getWarnings(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<WarningBean> result = new ArrayList<WarningBean>();
		for (WarningBO warn : simpleReportBO.getBusinessView().getWarnings())
			result.add(new WarningBean(warn));
		return result;
	}

	/**
	 * 查询视图默认查询行数
	 * @param clientId
	 * @return
	 */
	public int getQueryDefaultRows(String clientId) {
		// Returns the report's own rows per page, not the system default that getClientReportView
		// may use.
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getRowsPerPage();
	}
	
	/**
	 * 创建图表
	 */
	public String createChart(String clientId, ChartDefine setting) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.createChart(setting);
	}
	
	/**
	 * 根据id更新图表
	 */
	public void updateChart(String clientId, String chartId, ChartDefine setting) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.updateChart(chartId, setting);
	}
	
	/**
	 * 获取所有图表
	 */
	public List<Chart> getCharts(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getCharts();
	}	
	
	/**
	 * 根据id删除图表
	 */
	public void removeChart(String clientId, String chartId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.removeChart(chartId);		
	}	
	
	/**
	 * 根据id获取复合标题信息
	 */
	public String getMultiHeaders(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getMultiHeaders();
	}		
	
	/**
	 * 根据id获取参数面板的布局信息
	 */
	public String getParamLayout(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getParamLayout();
	}	
	
    /*
     * 获得报表自动刷新参数
     */
	public String getReportAutoRefresh() {
		String value = ConfigService.getInstance().getConfigValue(SysParams.REPORT_AUTO_REFRESH);
		 // When the setting is unset, auto refresh is on.
		 return (value == null) ? "true" : value;
	}	
	
	/**
     * 获得跳转规则配置信息
     */
    public List<JumpRule> getJumpRules(String clientId) {
        // All jump rules are loaded and then filtered from the end backwards, so remove(i) never
        // shifts entries not yet visited.
        List<JumpRule> ret = new ArrayList<JumpRule>();
        ret.addAll(GaltaNorDAOFactory.getJumpRuleDAO().getJumpRuleAll());
        SimpleReportBO simpleReportBO = getReportObject(clientId);
        for (int i = ret.size() - 1; i >= 0; i--) {
            JumpRule rule = ret.get(i);
            // A rule is kept only when its matcher accepts this report and its catalog element is
            // accessible with REF rights.
            if (!rule.getMatcher().match(simpleReportBO)) {
                ret.remove(i);
            } else if (!GaltaNorModule.getInstance().getCatalogTreeModule()
				.isCatalogElementAccessible(rule.getId(), "REF")) {
            	ret.remove(i);
			}
        }
        return ret;
    }
    
	/**
     * 保存跳转规则配置信息
     */
    public String createJumpRule(String name, String desc, String matcher,
            String display, String action, String ruleType,String parentID) {
        // The name is also used as the alias. A ruleType of "MACROS" (any case) is logged as a
        // macro creation; any other value, null included, is logged as a jump rule.
        JumpRuleBo jr = new JumpRuleBo();
        String id = UUIDGenerator.generate();
        jr.setId(id);
        jr.setName(name);
        jr.setAlias(name);
        jr.setDesc(desc);
        jr.setMatcherDefine(matcher);
        jr.setDisplay(display);
        jr.setAction(action);
        jr.setRuleType(ruleType);
        jr.setParentID(parentID);
        jr.save();
		if(ruleType!=null&&ruleType.equalsIgnoreCase("MACROS")){
			OperationLog.getInstance().addOperationLog(CatalogElementType.MACRO,jr.getId(), jr.getAlias(), "", OperationType.ADVANCED_SECURITY_MACRO_CREATE);
		}else{
			OperationLog.getInstance().addOperationLog(CatalogElementType.JUMPRULE,jr.getId(), jr.getAlias(), "", OperationType.ADVANCED_SECURITY_JUMPRULE_CREATE);
		}
        return id;
    }
    
    /**
     * 更新跳转规则配置信息
     */
    public void updateJumpRule(String id,String name, String desc, String matcher,
            String display, String action) {
        // Loads the rule by id. The name becomes the alias only, and the log type follows the
        // stored rule type.
        JumpRuleBo jr = new JumpRuleBo(id);
        jr.setAlias(name);
        jr.setDesc(desc);
        jr.setMatcherDefine(matcher);
        jr.setDisplay(display);
        jr.setAction(action);
        jr.update();
        if(jr.getRuleType()!=null&&jr.getRuleType().equalsIgnoreCase("MACROS")){
			OperationLog.getInstance().addOperationLog(CatalogElementType.MACRO,jr.getId(), jr.getAlias(), "", OperationType.ADVANCED_SECURITY_MACRO_UPDATE);
		}else{
			OperationLog.getInstance().addOperationLog(CatalogElementType.JUMPRULE,jr.getId(), jr.getAlias(), "", OperationType.ADVANCED_SECURITY_JUMPRULE_UPDATE);
		}
    }
    
    /**
     * 获取跳转规则配置信息
     */
    public JumpRule getJumpRule(String id) {
        JumpRuleBo jrb = new JumpRuleBo(id);
        return jrb.getJumpRule();
    }
	
	public ExportStatus getExportStatus() {
		// Export progress is a single session attribute named "ExportStatus", so it is kept per
		// session, not per report.
		return (ExportStatus) GaltaNorModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
	}
	
	public void interruptExport() {
		// Marks the export as interrupted; does nothing when no export status is in the session.
		ExportStatus status = ((ExportStatus) GaltaNorModule.getInstance().getStateModule().getSessionAttribute("ExportStatus"));
		if (status != null)
			status.setInterrupted(true);
	}
	
	public String getFunctionValue(String clientId, String func) {
		// Without a clientId there is no current report, and a request for the report name then
		// throws REPORT_NOT_EXIST.
		TemplateFunction tf = new TemplateFunction();
		if (!StringUtil.isNullOrEmpty(clientId))
			tf.setCurrentReport(getReportObject(clientId));
		else if(func.equalsIgnoreCase("currentreportname")){
			throw new BOFException(GaltaNorErrorCode.REPORT_NOT_EXIST);
		}
		return tf.execute(func);
	}
	
	/**
	 * 外部系统使用Web Service方式集成使用
	 */
	public Object[] executeQueryReportData(String queryId) {
		// Opens the stored report with default parameter values and fetches page 0. The middle
		// element is that grid's total row count, and the report stays in session.
		ClientReportView view = openQuery(queryId);	
		int pages = getReportObject(view.getClientId()).getGridData(0).getTotalRowsCount();
		List data = getReportData(view.getClientId(), 0);
		return new Object[]{view, pages, data};
	}

	/**
	 * 外部系统使用Web Service方式集成使用
	 */
	public Object[] executeQueryReportDataWithParams(String queryId, ArrayList<SimpleParamInfo>  params) {	
		ClientReportView view = openQuery(queryId);
		
		for (int i = 0; i < params.size();  i++) {
			SimpleParamInfo param = params.get(i);
			// Parameters are addressed by name: view V1 and name "region" give
			// "OutputParameter.V1.region". setParamValue throws for a name that is not present.
			String paramId = "OutputParameter." + view.getReportBean().getBusinessViewId() + "." + param.getName();
			setParamValue(view.getClientId(), paramId, param.getValue(), param.getDisplayValue());
		}
		int pages = getReportObject(view.getClientId()).getGridData(0).getTotalRowsCount();
		List data = getReportData(view.getClientId(), 0);
		return new Object[]{view, pages, data};
	}
	
	
	/**
	 * 获取行数的估算值,优先使用后台返回结果
	 * @param clientId
	 * @param curPage
	 * @return
	 */
	public int getTotalRowsCountWithFuture(String clientId, int curPage) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		// Same hand-off as getReportDataWithFuture, keyed by prepareData's row count job id; on
		// any failure the count is recomputed for curPage.
		BlockingQueue<Future> queue = simpleReportBO.takeResult("ClientReportService/getTotalRowsCount/" + clientId);
		
		if (queue != null) {
			try {
				return (Integer)queue.take().get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}catch(Throwable t){
				t.printStackTrace();
			} finally {
				log("[future]getTotalRowsCount: " + clientId);
			}
		}
		return getTotalRowsCount(clientId, curPage);
	}
	
	/**
	 * 获取行数的估算值
	 * @param clientId
	 * @param curPage
	 * @return
	 */
	public int getTotalRowsCount(String clientId, int curPage) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);		
		// A setting of 0 turns counting off and returns Integer.MAX_VALUE. A negative setting
		// defers to the QUERY_RETRIEVECOUNT system setting, where a value that is not "true" also
		// gives MAX_VALUE and an absent entry lets the count run.
		if (simpleReportBO.getRetrieveCountSettingValue() == 0) 
			return Integer.MAX_VALUE;
		
		if (simpleReportBO.getRetrieveCountSettingValue() < 0) {
			String id = SysParams.QUERY_RETRIEVECOUNT.name();
			ISystemConfig retrieve = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(id);
			if (retrieve != null && !Boolean.parseBoolean(retrieve.getValue())) 
				return Integer.MAX_VALUE;
		}
		
		// The count is taken before the lock. The filters then adjust it in chain order, each one
		// seeing the previous result.
		int allRows = simpleReportBO.getTotalRows();	
		// Same lazy chain setup as in setRowsPerPage; whichever method runs first builds the
		// chain.
		synchronized (this) {
		if (null == gridDataFilterChain) {
			gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
			List<String> classNames = GaltaNorModule.getInstance().getConfiguration().getGridDataFilterChain();
			if (classNames != null) {
				Iterator<String> iter = classNames.iterator();
				while (iter.hasNext()) {
					try {
						Class cls = Class.forName(iter.next());
						Constructor constructor = cls.getConstructor();
						ISDKGridDataFilter filter = (ISDKGridDataFilter) constructor.newInstance();
						gridDataFilterChain.add(filter);
					} catch (Exception e) {
						log.error("创建报表数据过滤器出错", e);
					}
				}
			}
		}
		}
		Iterator<ISDKGridDataFilter> iter = gridDataFilterChain.iterator();
		while (iter.hasNext()) {
			ISDKGridDataFilter filter = iter.next();
			if (filter.accept(simpleReportBO.getBusinessView().getDataSourceID(), 
					simpleReportBO.getBusinessViewId(), 
					simpleReportBO.getId(), 
					simpleReportBO.getAlias())) {
				allRows = filter.doFilterGetAllRows(allRows);
			}
		}
		return allRows;
	}

	/**
	 * 根据id更新分类汇总信息
	 * 
	 */
	@Override
	public void updateSubtotalSetting(String clientId, SubtotalSetting setting) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setSubtotalSetting(setting);
	}

	/**
	 * 将报表转化为XML形式
	 * @param clientId
	 * @param reportId
	 */
	public void dump(String clientId, String reportId){
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.dump(reportId);
		
	}
	public List<Parameter> getEnumerableParameters(String clientId){
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getEnumerableParameters();
	}
	
	/**
	 * Opens the stored report with defaults, resolves header functions and renders only the grid
	 * header HTML; returns [view, html].
	 */
	public Object[] openReportHTML(String queryId) {
		ClientReportView view = openQuery(queryId);
		
		replaceAllFunctions(view);
		
		String html = new SimpleReportHTMLGenerator().generateGridHeader(view);
		
		// Listeners receive the stored id. An AbstractMethodError from a listener that lacks
		// onSimpleReportOpen is ignored, so the remaining listeners still run.
		for (IReportListener listener : GaltaNorModule.getInstance().getReportListeners()) {
			try {
				listener.onSimpleReportOpen(queryId);
			} catch (AbstractMethodError e) {
				//ignore this error
			}
		}
		
		return new Object[] {view, html};
	}
	
	public String getReportHTML(String clientId) {
		ClientReportView view = getQuery(clientId);
		return new SimpleReportHTMLGenerator().generate(view);
	}
	
	public String getReportHTML2(String clientId, Set<String> hiddenParamIds, boolean contentOnly) {
		// A pageNum of -1 is passed through to the generator unchanged.
		return getReportHTML3(clientId, hiddenParamIds, contentOnly, -1);
	}
	
	public String getReportHTML3(String clientId, Set<String> hiddenParamIds, boolean contentOnly, int pageNum) {
		ClientReportView view = getQuery(clientId);
		SimpleReportHTMLGenerator gen = new SimpleReportHTMLGenerator(); 
		// A null set leaves the generator's hidden-parameter set untouched.
		if (hiddenParamIds != null)
			gen.setHiddenParamIdSet(hiddenParamIds);
		gen.setContentOnly(contentOnly);
		return gen.generate(view, pageNum);
	}
	
	public boolean beforeExecute(String queryId) {
		// With the busy-period check off, every execution is allowed. Otherwise the stored report
		// is loaded to find its data source name for Detect.
		if (!GaltaNorModule.getInstance().getConfiguration().getCheckBusyPeriod())
			return true;
		SimpleReportBO simpleReportBO = new SimpleReportBO(queryId);
		String dsName = simpleReportBO.getBusinessView().getDataSource().getName();
		return Detect.getInstance().before(new String[]{dsName});
	}	
	
	/**
	 * 添加字段，连接后使用
	 * 
	 * @param fieldIdList
	 * @return 新添加的字段
	 */
	public List<BusinessViewOutputFieldBO> addExtraFields(String clientId, List<String> fieldIdList) {
		List<BusinessViewOutputFieldBO> result = new ArrayList<BusinessViewOutputFieldBO>();
		
		SimpleReportBO reportBO = getReportObject(clientId);
		BusinessViewBO viewBO = reportBO.getBusinessView();
		if (viewBO == null)
			return result;
		
		String lastBizViewId = null;
		BusinessViewBO bizViewBO = null;
		List<String> dsFieldIdList = new ArrayList<String>();
		for (String bizViewOutputFieldId : fieldIdList) {
			// Each field id is split on dots and its second segment is taken as the business view
			// id, so "X.V1.F" gives "V1". The view lookup is reused while consecutive ids share a
			// view.
			String bizViewId = bizViewOutputFieldId.split("\\.")[1];
			if (!bizViewId.equals(lastBizViewId)) {
				bizViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
				lastBizViewId = bizViewId;
			}
			BusinessViewOutputFieldBO fieldBO = bizViewBO.getOutputFieldById(bizViewOutputFieldId);
			// An unknown field ends the method with an empty result before the query is altered,
			// so nothing is half applied.
			if (fieldBO == null)
				return result;
			dsFieldIdList.add(fieldBO.getReferencedFieldId());
		}
		
		SQLQuery query = (SQLQuery)viewBO.getMainQuery();
		List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO>();
		// The old select fields are copied because the query's own list is cleared next.
		oldSelectFields.addAll(query.getSelectFields());
		List<String> oldSelectFieldIdList = new ArrayList<String>();
		for (AbstractFieldBO oldField : oldSelectFields)
			oldSelectFieldIdList.add(oldField.getId());
		
		//new fields
		query.removeAllSelectField();
		// The select list is rebuilt in the requested order. Ids already selected reuse their old
		// field object and are not returned; new ids are created and returned only when the
		// workspace maps them to an output field. Old fields that were not requested are dropped.
		for (String newFieldId : dsFieldIdList) {
			if (oldSelectFieldIdList.contains(newFieldId)) {
				query.addSelectField(oldSelectFields.get(oldSelectFieldIdList.indexOf(newFieldId)));
				continue;
			}
			
			query.createSelectField(newFieldId);
			viewBO.getOutputFieldList();
			BusinessViewOutputFieldBO fieldBO = viewBO.getWorkspace().getOutputFieldByReferencedFieldId(newFieldId);
			if (fieldBO != null) 
				result.add(fieldBO);
		}
		// Marks the view so that removeFromSession returns it to the pool.
		viewBO.setModifiedByJumpRule(true);
		return result;
	}
	
	public ParamComboBean getParamComboBean(String clientId, String paramId) {
		// Returns null unless the parameter uses a DROPDOWNTREE or TREEDIALOG component, whose
		// component definition JSON is mapped onto the bean.
		ParamComboBean paramCombo = null;
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ReportParameterBO param = simpleReportBO.getOutputParameter(paramId);
		if (param.getComponentType().equals(ComponentType.DROPDOWNTREE) ||
				param.getComponentType().equals(ComponentType.TREEDIALOG)) {
			JSONObject json = new JSONObject(param.getComponentDefine());
			paramCombo = (ParamComboBean) JSONObject.toBean(json, ParamComboBean.class);
		}
		return paramCombo;
	}

	public void saveColJumpData(String srcClientId, String destClientId, List<String> srcRelatedFieldIdList, 
			List<String> destRelatedFieldIdList, List<List<String>> transmitFieldList){
		// Both reports are read straight from session, without getReportObject's check for a
		// missing id. The destination stores the source report and the field lists for the column
		// jump.
		SimpleReportBO srcReportBO = (SimpleReportBO)GaltaNorModule.getInstance().getStateModule().getSessionAttribute(srcClientId);
		SimpleReportBO destReportBO = (SimpleReportBO)GaltaNorModule.getInstance().getStateModule().getSessionAttribute(destClientId);
		destReportBO.setColJumpStore(srcReportBO, srcRelatedFieldIdList, destRelatedFieldIdList, transmitFieldList);
	}
	
	public List<IField> getAvailableFieldListByQueryId(String queryId, boolean reportFieldOnly){
		// Opens the stored report under a temporary clientId and always closes it in finally, so
		// the lookup leaves no report behind.
		ClientReportView view = openQuery(queryId);
		String clientId = view.getClientId();
		String bizViewId = view.getReportBean().getBusinessViewId();
		try {
		List<IField> result = getAvailableFieldList(clientId, bizViewId);
		if (reportFieldOnly){
			List<String> fieldIds = new ArrayList<String>();
			for (ReportField rf : view.getReportBean().getFields())
				fieldIds.add(rf.getId());
			// Walks backwards so remove(i) never skips the next element, keeping only the fields
			// that are on the report.
			for (int i = result.size() - 1; i >= 0; i--) {
				if (!fieldIds.contains(result.get(i).getId()))
					result.remove(i);
			}
		}
		return result;
		} finally {
			closeQuery(clientId);
		}
	}
	
	/**
	 * Builds an INSERT that fills a temporary table with the related values and hands it to the
	 * destination report. It returns silently when the data source does not support row
	 * transmission.
	 */
	public void saveChooseRowIndexs(String srcClientId, String destClientId, List<String> relatedValueList,
			int flag,String srcRelatedFieldAlias, String destRelatedFieldAlias) {
		String sql = null;
		SimpleReportBO srcReportBO = (SimpleReportBO)GaltaNorModule.getInstance().getStateModule().getSessionAttribute(srcClientId);
		String dataSourceId = srcReportBO.getBusinessView().getDataSourceID();
		if (!TempTablePool.isSupportRowTransmit(dataSourceId))
			return;
		
		List<ReportField> fields = srcReportBO.getAllFields();
		ReportField srcRelatedField = null;
		for (ReportField field : fields) {
			String alias = field.getAlias();
			// Fields are matched by alias, not by id. A missing alias on either side throws
			// BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST with the alias as detail.
			if (alias.equals(srcRelatedFieldAlias)) {
				srcRelatedField = field;
				break;
			}
		}
		if (srcRelatedField == null)
			throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail(srcRelatedFieldAlias);
		
		String tempId = srcRelatedField.getTempId();
		Expression expr = srcReportBO.getBusinessView().getTableExpression();
		// The source report's current SQL, built with its view state, is the subquery for every
		// flag other than 0.
		BusinessViewState viewState = srcReportBO.buildViewState();
		String srcReportSQL = SQLBuilder.getSQL(expr, viewState);
		// Only one column is filled, so sbTemp holds "col1" whenever the report has fields.
		int tempTableColCount = 1;
		int fieldCount = Math.min(tempTableColCount, fields.size());
		
		StringBuilder sbTemp = new StringBuilder();
		for (int i = 0; i < fieldCount; i++) {
			if (i > 0)
				sbTemp.append(",");
			sbTemp.append("col").append(i + 1);
		}
		
		StringBuilder sbSql = new StringBuilder();
		boolean hadChoose = relatedValueList.size() > 0;
		// Each call takes the next temp table name from the pool for this data source.
		String tempTableName = TempTablePool.getPool(dataSourceId).getNext();
		// Flag 0 inserts the chosen values as literals: ["a","b"] gives insert into T (col1)
		// select 'a' from dual union select 'b' from dual.
		if (flag == 0) {
			sbSql.append("insert into " + tempTableName +" (col1) ");
			for (int i = 0; i < relatedValueList.size(); i++) {
				if (i > 0) 
					sbSql.append(" union ");
				sbSql.append("select '").append(escapeSqlLiteral(relatedValueList.get(i))).append("' from dual");
			}
		} else {
			// Other flags insert the distinct values of the related field's temp column from the
			// source SQL, for example insert into T (col1) select distinct c from (...).
			sbSql.append("insert into " +tempTableName+" ");
			sbSql.append("(").append(sbTemp.toString()).append(") ");
		    sbSql.append("select distinct ").append(tempId).append(" from (");
			sbSql.append(srcReportSQL);
			sbSql.append(") ");
			// Flag 2 keeps only values not chosen. With an empty list no filter is added.
			if (flag == 2 && hadChoose) {
				sbSql.append(" where ").append(tempId);
				sbSql.append(" not");
				sbSql.append(" in (");

				sbTemp = new StringBuilder();
				for (int i = 0; i < relatedValueList.size(); i++) {
					if (i > 0)
						sbTemp.append(",");
					sbTemp.append("'").append(escapeSqlLiteral(relatedValueList.get(i))).append("'");
				}
				sbSql.append(sbTemp.toString());
				sbSql.append(")");
			}
		}
		sql = sbSql.toString();
		
		SimpleReportBO destReportBO = (SimpleReportBO)GaltaNorModule.getInstance().getStateModule().getSessionAttribute(destClientId);
		ReportField destRelatedField = null;
		for (ReportField field : destReportBO.getAllFields()) {
			String alias = field.getAlias();
			if (alias.equals(destRelatedFieldAlias)) {
				destRelatedField = field;
				break;
			}
		}
		if (destRelatedField == null)
			throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail(destRelatedFieldAlias);
		
		// The destination keeps the SQL, the field, the table and the data source; the statement
		// is not executed here.
		destReportBO.setTransmitInfo(sql, destRelatedField, tempTableName, dataSourceId);
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSqlLiteral(String value) {
		// Doubles single quotes so a value such as O'Brien becomes O''Brien inside a quoted
		// literal; null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
    /**
     * Builds a throwaway report that holds one parameter: a business view on the parameter's data
     * source with a text query referencing it, then a report over that view with the parameter
     * added. Returns null for an unknown parameter id.
     */
    public SimpleReportBO dummySimpleReport(String paramId) {
    	Parameter parameter = ParamService.getInstance().getParamById(paramId);
    	if (parameter == null)
    		return null;
    	String dsId = parameter.getDataSource().getId();
    	Object[] rtn = BusinessViewService.getInstance().createBusinessView(dsId, true);
    	String bizViewClientId = (String)rtn[0];
    	// The query text embeds the parameter id between ^P_ and ^ so that the parameter appears
    	// in the view's text query.
    	BusinessViewService.getInstance().setTextQueryValue(bizViewClientId, "select 1 from t where ^P_" + paramId + "^");
    	String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(bizViewClientId);
    	ClientReportView clientReportView = getInstance().createSimpleReport();
    	// The view's audit is asserted while the report fields and parameters are set up from it.
    	getInstance().initFromBizView(clientReportView.getClientId(), bizViewBoId, true);
    	getInstance().addNewParam(clientReportView.getClientId(), paramId, parameter.getAlias());
    	return getReportObject(clientReportView.getClientId());
    }

    /**
     * Injected dependency that stays null until setParameterPanelService is called; every path
     * that opens or fetches a panel or reads default values through the service dereferences it.
     */
    private IParameterPanelService parameterPanelService;
    public IParameterPanelService getParameterPanelService() {
        return parameterPanelService;
    }

    public void setParameterPanelService(IParameterPanelService parameterPanelService) {
        this.parameterPanelService = parameterPanelService;
    }
    
    public boolean hasExcelTemplateDefine(String reportId) {
    	// Loads the stored report and reports whether it has an Excel template definition.
    	SimpleReportBO reportBO = new SimpleReportBO(reportId);
    	ExcelTemplateDefine excelTemp = reportBO.getExcelTemplateDefine();
    	if (excelTemp == null)
    		return false;
    	else
    		return true;
    }

	public boolean isNeedRefresh(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.isNeedRefresh();
	}

	public void setRetrieveCountSettingValue(String clientId,
			int retrieveCountSettingValue) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setRetrieveCountSettingValue(retrieveCountSettingValue);
	}

	/**
	 * changed becomes true at the first chart whose flag differs, and from then on every remaining
	 * chart is set; earlier charts already match. For example, [true,false] with true leaves the
	 * first and sets the second. Returns whether any chart differed, and false for a report
	 * without charts.
	 */
	public boolean setNeedImageSaveURLInfo(String clientId,
			boolean needImageSaveURLInfo) {
		boolean changed = false;
		SimpleReportBO report = getReportObject(clientId);
		List<Chart> charts = report.getCharts();
		if (charts != null) {
			for (Chart chart : charts) {
				boolean oldValue = chart.getDefine().isNeedImageSaveURLInfo();
				if (!changed)
					changed = (oldValue != needImageSaveURLInfo);
				if (changed)
					chart.getDefine().setNeedImageSaveURLInfo(needImageSaveURLInfo);
			}
		}
		return changed;
	}
	
	//WebService接口
	public List<List<CellData>> getReportDataWS(String clientId, int pageNum){
		return getRawReportData(clientId, pageNum) ;
	}
	
	public List<List<CellData>> getReportDataWS2(String queryId, List<ParamBean> params){
		// Opens the stored report, sets parameters by id, forces 3000 rows per page and returns
		// the raw cells of page 0. The temporary report is closed in finally even when a step
		// throws.
		ClientReportView view = openQuery(queryId);
		try {
		for (ParamBean param : params) 
			setParamValue(view.getClientId(), param.getId(), param.getValue(), param.getDisplayValue());
		setRowsPerPage(view.getClientId(), 3000);//每页显示3000
		List<List<CellData>> ret = getReportDataWS(view.getClientId(), 0);//默认第一页
		return ret;
		} finally {
			closeQuery(view.getClientId());
		}
	}

	/**
	 * Same as removeFromSession.
	 */
	public void closeQuery(String clientId){
		removeFromSession(clientId);
	}
	
	public void clearSQLResultStore(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.clearSQLResultStore();
	}
	
	public void clearInvalidateByBizViewId(String bizViewId) {
		// Clears by business view id through the shared result store pool rather than through any
		// one session report.
		DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(bizViewId);
	}

	public List<ReportField> getReportFieldsById(String reportId) {
		// Reads the field definitions straight from the stored XML without opening the report. A
		// missing report throws REPORT_NOT_EXIST, and the REF access assertion runs before
		// parsing.
		Report report = GaltaNorDAOFactory.getReportDAO().load(reportId);
		if (report == null)
			throw new BOFException(GaltaNorErrorCode.REPORT_NOT_EXIST).setDetail("报表不存在,ID:" + reportId);
		
		GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(reportId, PurviewType.REF);
		Document doc = XmlUtility.parse(report.getContent());
		final String EL_REPORT = "report";
		final String EL_OUTPUT_FIELDS = "output-fields";
		// Takes the first report element and, inside it, the first output-fields element.
		Element root = (Element)doc.getElementsByTagName(EL_REPORT).item(0);
		Element outputFieldsElem = (Element)root.getElementsByTagName(EL_OUTPUT_FIELDS).item(0);
		ReportFieldList outputFields = new ReportFieldList(outputFieldsElem);
		List<ReportField> allFields = outputFields.toList();
		
		return allFields;
	}

	/**
	 * Each entry of getParameterList is cast to Parameter.
	 */
	public ArrayList<Parameter> getParameterListWS(String clientId) {
		ArrayList<Parameter> resultList=new ArrayList<Parameter>();
		ArrayList<? extends IParameter> rawList=getParameterList(clientId);
		for(IParameter temp:rawList){
			Parameter obj=(Parameter) temp;
			resultList.add(obj);
		}
		return resultList;
	}

	public ArrayList<ArrayList<String>> getParamStandbyValueWS(String clientId, String paramId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		// These WS methods delegate to the panel service through the client id of the report's
		// panel.
		return  parameterPanelService.getParamStandbyValue(simpleReportBO.getParameterPanel().getClientId(), paramId);
	}

	public ArrayList<String> getParamDefaultValueWS(String clientId, String paramId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return parameterPanelService.getParamDefaultValue(simpleReportBO.getParameterPanel().getClientId(),paramId);
	}

	public ArrayList<ArrayList<String>> getParamRootValueWS(String clientId, String paramId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return parameterPanelService.getParamRootValue(simpleReportBO.getParameterPanel().getClientId(),paramId);
	}

	public ArrayList<ArrayList<String>> getParamChildValueWS(String clientId, String paramId, String parentField, String parentId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return parameterPanelService.getParamChildValue(simpleReportBO.getParameterPanel().getClientId(),
				paramId,parentField,parentId);
	}	
	
	/**
	 * Rebuilds the panel only when its parameter ids differ from the report's, either in count or
	 * by any report id missing from the panel; otherwise returns null.
	 */
	public Object[] refreshParameterPanel(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		IParameterPanel panel = simpleReportBO.getParameterPanel();
		Map<String, IParameter> ps = panel.getParams();
		Set<String> keys = ps.keySet();
		
		List<ReportParameterBO> params  = simpleReportBO.getAllParams();
		boolean needRefresh = keys.size() != params.size();
		if (!needRefresh) {
			for (ReportParameterBO param : params) {
				if (!keys.contains(param.getId())) {
					needRefresh = true;
					break;
				}
			}
		}
		if (!needRefresh)
			return null;
		
		// Applies the same default-value rule as the first-time panel fill in getClientReportView.
		String clientConfig = simpleReportBO.getClientConfig();
		JSONObject json = StringUtil.isNullOrEmpty(clientConfig) ? null : new JSONObject(clientConfig);				
		boolean useDefaultValue = simpleReportBO.isNewReport();
		JSONArray arrSaveValue = null;
		if (json != null && json.has("paramSetting")){
			JSONObject paramSetting = (JSONObject)json.get("paramSetting");
			if (paramSetting.has("noApplyDefaultValueParams")){
				arrSaveValue = (JSONArray)paramSetting.get("noApplyDefaultValueParams");
				useDefaultValue = true;
			}
		}
		
		//重新更新参数
		for (String key : keys) {
			panel.removeParameter(key);
		}
		
		for (int i = 0; i < params.size();i++) {
			ReportParameterBO param = params.get(i);
			if (param.getId().contains(".APPARAM.")) {
				String pid = param.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("bof.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				IParameter p = simpleReportBO.getParamProxy().createParameter(pid);
				panel.addParameter(p);
			} else {
				if (param.getDataSource() != null) {
					param.getDataSource().getName();
				}
				panel.addParameter(param);
				if (!arrContains(arrSaveValue, param.getId()) && useDefaultValue)
					setParamValueWithDefaultValue(panel, param);
			}
		}
		
		resetClientReportViewParameterDefault(clientId);
		
		// Returns [parameter layout, report parameter list].
		return new Object[] {simpleReportBO.getParamLayout(), (List<? extends IParameter>) params};
	}
	
	/**
	 * 阻塞方式
	 */
	@SuppressWarnings("unchecked")
	public List<? extends IParameter> setAndGetDefaultParamValuesWithFuture(String clientId, Set<String> publicParamIds,
			Map<String, BlockingQueue> publicParams) {
		SimpleReportBO simpleReportBO  = getReportObject(clientId);

		// Uses the result of prepareData's parameter job when present; otherwise computes the
		// values without a public panel.
		BlockingQueue<Future> queue = simpleReportBO.takeResult("ClientReportService/setAndGetDefaultParamValues/" + clientId);

		if (queue != null) {
			try {
				return (List<? extends IParameter>)queue.take().get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}catch(Throwable t){
				t.printStackTrace();
			} finally {
				log("[future]setAndGetDefaultParamValues");
			}
		}
		
		return setAndGetDefaultParamValues(clientId, publicParamIds, publicParams, null);
	}

	/** 
	 * @param clientId
	 * @param publicParamIds	公共参数ID列表
	 * @param publicParams		公共参数不要更改,每个参数生成一个阻塞队列[paramKey, queue]
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<? extends IParameter> setAndGetDefaultParamValues(String clientId, Set<String> publicParamIds,
			Map<String, BlockingQueue> publicParams, String publicParameterPanelId) {
		// Public parameters are shared between reports through one queue per parameter name in
		// publicParams. The first taker receives an Integer and the other takers receive
		// PublicParameter values.
		SimpleReportBO bo = getReportObject(clientId);
		String clientConfig = bo.getClientConfig();
		IParameterPanel paramPanel = bo.getParameterPanel();
		List<ReportParameterBO> params  = bo.getAllParams();
		IParameterPanel publicPanel = null;
		if (null != publicParameterPanelId) {
			publicPanel = parameterPanelService.getParameterPanel(publicParameterPanelId);
		}

		for (Iterator paramIterator = params.iterator(); paramIterator.hasNext();) {
			IParameter param = (ReportParameterBO) paramIterator.next();
			String pid = param.getId();
			String paramKey = param.getName();
			boolean isPublic = (null != publicParamIds && publicParamIds.contains(pid));
			if (isPublic) {
				try {
					BlockingQueue queue = publicParams.get(paramKey);
					Object publicParam = queue.take();
					// The Integer counts the takers that still need the value, this one included:
					// 3 means compute the value, then queue 2 copies for the other two.
					if (publicParam instanceof Integer) {
						int count = (Integer)publicParam - 1;
						List<String> values;
						try {
							// The value is computed through getDefaultValue under this report's
							// client config and written to this report's panel before it is
							// shared.
							values = getDefaultValue(paramPanel, clientConfig, pid);
							paramPanel.setParameterValue(pid, values.get(0), values.get(1));
						} catch (RuntimeException e) {
							// Hands the computing role to the next sharer, so it does not wait forever.
							if (count > 0)
								queue.add(Integer.valueOf(count));
							throw e;
						}
						publicParam = new PublicParameter(paramKey, "PARAM", values.get(0), values.get(1));
						while (count-- > 0) 
							queue.add(publicParam);
						
						// When a public panel is given, the value is also written there under the
						// first child id of the referenced output parameter.
						if (null != publicPanel && param instanceof ReportParameterBO) {
							ReportParameterBO pbo = (ReportParameterBO)param;
							OutputParameter outParam = pbo.getReferencedParameter();
							if (outParam.getChildren().size() > 0) {
								String publicPid = outParam.getChildren().get(0);
								publicPanel.setParameterValue(publicPid, values.get(0), values.get(1));
							}
						}
					}else if(publicParam instanceof PublicParameter){
						PublicParameter pb=(PublicParameter)publicParam;
						paramPanel.setParameterValue(pid, pb.realValue, pb.displayValue);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (null == publicParamIds && (null != publicParams)) {
				try {
					BlockingQueue queue = publicParams.get(paramKey);
					if (null != queue) {
						Object publicParam = queue.take();
						if(publicParam instanceof PublicParameter){
							PublicParameter pb=(PublicParameter)publicParam;
							paramPanel.setParameterValue(pid, pb.realValue, pb.displayValue);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}else{	
				// Parameters that are not shared take their value from getDefaultValue and write
				// it to the panel.
				List<String> values = getDefaultValue(paramPanel, clientConfig, pid);
				paramPanel.setParameterValue(pid, values.get(0), values.get(1));
			}
		}
		
		// Returns all of the panel's parameters, not only the report's.
		return new ArrayList<IParameter>(paramPanel.getParams().values());
	}

	/**
	 * Returns [value, display value] for pid. That is the panel default when the id is in
	 * applyDefaultValueParams, not in noApplyDefaultValueParams, and the panel has no value yet;
	 * otherwise it is the panel's current value.
	 */
	public List<String> getDefaultValue(IParameterPanel paramPanel,
			String clientConfig, String pid) {
		if (StringUtil.isNullOrEmpty(clientConfig))
			clientConfig = "{}";
		JSONObject json = new JSONObject(clientConfig);
		JSONArray array = null;	
		JSONArray noArray = null;
		if (json.has("paramSetting")){
			JSONObject paramSetting = (JSONObject)json.get("paramSetting");
			if(paramSetting.has("applyDefaultValueParams"))
				array = (JSONArray)paramSetting.get("applyDefaultValueParams");	
			if(paramSetting.has("noApplyDefaultValueParams"))
				noArray = (JSONArray)paramSetting.get("noApplyDefaultValueParams");
		}
		if ((!arrContains(noArray, pid)) && arrContains(array, pid) && (!paramPanel.hasParameterValue(pid)))
			return paramPanel.getParamDefaultValue(pid);
		
		// Strips an ".APPARAM." segment that starts at the second dot, so
		// "OutputParameter.V1.APPARAM.p" gives "APPARAM.p"; ids without it are used as they are.
		int index = pid.indexOf('.');
		if (index > 0) {
			index = pid.indexOf('.', index + 1);
			if (index > 0 && pid.regionMatches(index, ".APPARAM.", 0, ".APPARAM.".length()))
				pid = pid.substring(index + 1);
		}
		String value = paramPanel.getParams().get(pid).getValue();
		String displayValue = paramPanel.getParams().get(pid).getDisplayValue();
		
		List<String> values = new ArrayList<String>();
		values.add(value);
		values.add(displayValue);
		return values;
	}
	
	/**
	 * Starts background work for one report: the default-parameter job runs first, and the row
	 * count and page-0 data jobs are appended to it as children.
	 */
	public void prepareData(final String clientId, final Set<String> publicParamIds, final Map<String, BlockingQueue> publicParams, final String publicParameterPanelId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);

		// 线程
		JobService.Job job_setAndGetDefaultParamValues = JobService.getInstance().new Job(simpleReportBO) {
			@Override
			protected String getId() {
				// These job ids match the keys that the *WithFuture methods pass to takeResult.
				return "ClientReportService/setAndGetDefaultParamValues/" + clientId;
			}

			@Override
			protected Object callIntern() {
				ClientReportService.this.log("[prepare]setAndGetDefaultParamValues");
				return ClientReportService.getInstance().setAndGetDefaultParamValues(clientId, publicParamIds, publicParams, publicParameterPanelId);
			}
		};
		
		JobService.Job job_getTotalRowsCount = JobService.getInstance().new Job(simpleReportBO) {
			@Override
			protected Object callIntern() {
				ClientReportService.this.log("[prepare]getTotalRowsCount");
				// The jobs call back through getInstance, which is this same singleton.
				return ClientReportService.getInstance().getTotalRowsCount(clientId, 0);
			}

			@Override
			protected String getId() {
				return "ClientReportService/getTotalRowsCount/" + clientId;
			}
		};
		
		JobService.Job job_getReportData = JobService.getInstance().new Job(simpleReportBO) {
			@Override
			protected Object callIntern() {
				ClientReportService.this.log("[prepare]getReportData");
				return ClientReportService.getInstance().getReportData(clientId, 0);
			}

			@Override
			protected String getId() {
				return "ClientReportService/getReportData/" + clientId;
			}
		};
		
		// 指定个父子关系
		job_setAndGetDefaultParamValues.append(job_getTotalRowsCount);
		job_setAndGetDefaultParamValues.append(job_getReportData);
		
		// Only the parent job is started here; the appended jobs are attached to it before start.
		job_setAndGetDefaultParamValues.start();

	}
	
	/**
	 * Writes to standard output, not to the class logger.
	 */
	protected void log(String msg) {
		System.out.println(msg);
	}
}
