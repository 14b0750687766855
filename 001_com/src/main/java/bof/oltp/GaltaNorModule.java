/*
 * Plugs the GaltaNor repository layer into the framework as one shared module instance. activate
 * loads settings from the "galtanor" configuration element and makes this object the connection
 * pool's provider. It then registers persistent classes, a DAO for each catalog element type, and
 * the import/export, duplication, reference and OLTP parameter hooks. afterStartup prepares a
 * request context, briefly runs as the "SERVICE" user and applies the chart image settings. Other
 * code reaches the shared modules, listener lists and the session-destroy pool through
 * getInstance, and shutdown stops that pool.
 */
package bof.oltp;

import bof.BOFException;
import bof.catalogtree.ICatalogTreeModule;
import bof.chart.IChartService;
import bof.composite.ICompositeModule;
import bof.config.ISystemConfigService;
import bof.connectionpool.ConnectionPool;
import bof.connectionpool.IConnectionInfo;
import bof.connectionpool.IConnectionInfoProvider;
import bof.framework.IFramework;
import bof.framework.IFrameworkAware;
import bof.framework.IFrameworkListener;
import bof.framework.IModule;
import bof.framework.IShutdownHook;
import bof.macro.IMacroService;
import bof.metadata.IMetadataModule;
import bof.param.ParamType;
import bof.repository.IDAOModule;
import bof.repository.IOperationLogModule;
import bof.session.SessionManager;
import bof.state.IStateModule;
import bof.user.IUser;
import bof.usermanager.IUserManagerModule;
import bof.util.XmlUtility;

import com.galtanor.client.config.ConfigClientService;
import com.galtanor.client.permission.IRowPermissionListener;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.config.ConfigService;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.publish.PublishCatalog;
import com.galtanor.publish.PublishTheme;
import com.galtanor.report.IReportListener;
import com.galtanor.report.OltpParamValueProvider;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.BusinessAttrRefParam;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessObject;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.BusinessView;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.repository.CalcField;
import com.galtanor.repository.DBFunction;
import com.galtanor.repository.DataFormat;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.DatatypeRefParamConfig;
import com.galtanor.repository.ExcelTemplate;
import com.galtanor.repository.FileResource;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.repository.ITable;
import com.galtanor.repository.ITableLink;
import com.galtanor.repository.JavaQueryDefine;
import com.galtanor.repository.JavaQueryDefineField;
import com.galtanor.repository.JumpRule;
import com.galtanor.repository.MapArea;
import com.galtanor.repository.MyfavoriteNode;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.Portal;
import com.galtanor.repository.Report;
import com.galtanor.repository.ResAudit;
import com.galtanor.repository.RowPermission;
import com.galtanor.repository.ScheduleTask;
import com.galtanor.repository.SessionConfig;
import com.galtanor.repository.SessionStatistics;
import com.galtanor.repository.TableLink;
import com.galtanor.repository.TableLinkView;
import com.galtanor.repository.TempTable;
import com.galtanor.repository.TransformRule;
import com.galtanor.repository.URLLink;
import com.galtanor.repository.UserConfig;
import com.galtanor.repository.UserConfigKey;
import com.galtanor.repository.UserProperty;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.FakeHttpRequest;
import com.galtanor.util.SysParams;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Each framework callback is a separate entry point: activate sets up registrations,
 * getConnectionInfo serves the connection pool, afterStartup runs once startup has finished, and
 * shutdown runs on exit. activate dereferences framework, daoModule, catalogTreeModule,
 * userManagerModule and metadataModule, so all five must be set before it is called.
 */
public class GaltaNorModule implements IModule, IFrameworkAware,
		IConnectionInfoProvider, IFrameworkListener, IShutdownHook {

	private static final Logger log = Logger.getLogger(GaltaNorModule.class);

	/**
	 * Created eagerly when the class loads, so getInstance never returns null, and every caller
	 * shares this one object and the fields the framework sets on it.
	 */
	private static GaltaNorModule galtanorModule = new GaltaNorModule();

	private IDAOModule daoModule;

	private ICatalogTreeModule catalogTreeModule;

	private IStateModule stateModule;

	private IUserManagerModule userManagerModule;

	private IOperationLogModule logModule;

	private IFramework framework;

	private IMetadataModule metadataModule;

	/**
	 * Stays null until activate runs; getConfiguration returns null before then.
	 */
	private GaltaNorConfiguration configuration;

	private ISystemConfigService systemConfigService;

	private IMacroService macroService;

	/**
	 * Optional collaborator: InitImageServerUrl does nothing while this is null.
	 */
	private IChartService chartService;

	private ICompositeModule compositeModule;

	/**
	 * Protected rather than private, so subclasses can exist, but getInstance still only ever
	 * returns the instance built above.
	 */
	protected GaltaNorModule() {
	}

	public static GaltaNorModule getInstance() {
		return galtanorModule;
	}

	public void activate() {
		// A new configuration object is built on every call, so calling activate again replaces
		// earlier settings rather than merging with them.
		configuration = new GaltaNorConfiguration();

		// Reads the "galtanor" child of the framework configuration's root element and copies its
		// settings onto the fresh configuration object.
		Element galtanorElement = XmlUtility.getChildElementByTagName(
				framework.getFrameworkConfiguraion().getDocument()
						.getDocumentElement(), "galtanor");
		XmlUtility.loadObject(galtanorElement, configuration);

		// From here on, the shared connection pool resolves connection ids through
		// getConnectionInfo in this class, so daoModule must already be set by this point.
		ConnectionPool.getInstance().setProvider(this);

		// 注册POJO

		daoModule.addPOJOClass(BasicField.class);
		// Every class added here becomes known to the DAO module, which must happen before any DAO
		// below loads or saves objects of these types.
		daoModule.addPOJOClass(BasicProcedure.class);
		daoModule.addPOJOClass(BasicProcedureField.class);
		daoModule.addPOJOClass(BasicProcedureParam.class);
		daoModule.addPOJOClass(BasicTable.class);
		daoModule.addPOJOClass(BusinessAttribute.class);
		daoModule.addPOJOClass(BusinessObject.class);
		daoModule.addPOJOClass(BusinessTheme.class);
		daoModule.addPOJOClass(BusinessView.class);
		daoModule.addPOJOClass(BusinessViewOutputField.class);
		daoModule.addPOJOClass(CalcField.class);
		daoModule.addPOJOClass(DataFormat.class);
		daoModule.addPOJOClass(DataSource.class);
		daoModule.addPOJOClass(ExcelTemplate.class);
		daoModule.addPOJOClass(Filter.class);
		daoModule.addPOJOClass(GaltaNorDAOFactory.class);
		daoModule.addPOJOClass(IField.class);
		daoModule.addPOJOClass(ITable.class);
		daoModule.addPOJOClass(ITableLink.class);
		daoModule.addPOJOClass(JumpRule.class);
		daoModule.addPOJOClass(Parameter.class);
		daoModule.addPOJOClass(Portal.class);
		daoModule.addPOJOClass(Report.class);
		daoModule.addPOJOClass(ResAudit.class);
		daoModule.addPOJOClass(RowPermission.class);
		daoModule.addPOJOClass(ScheduleTask.class);
		daoModule.addPOJOClass(TableLink.class);
		daoModule.addPOJOClass(TableLinkView.class);
		daoModule.addPOJOClass(TransformRule.class);
		daoModule.addPOJOClass(URLLink.class);
		daoModule.addPOJOClass(UserConfig.class);
		daoModule.addPOJOClass(UserConfigKey.class);
		daoModule.addPOJOClass(UserProperty.class);
		daoModule.addPOJOClass(BusinessAttrRefParam.class);
		daoModule.addPOJOClass(DatatypeRefParamConfig.class);
		daoModule.addPOJOClass(DBFunction.class);
		daoModule.addPOJOClass(MapArea.class);
		daoModule.addPOJOClass(MyfavoriteNode.class);
		daoModule.addPOJOClass(PublishTheme.class);
		daoModule.addPOJOClass(PublishCatalog.class);
		daoModule.addPOJOClass(TempTable.class);
		daoModule.addPOJOClass(JavaQueryDefine.class);
		daoModule.addPOJOClass(JavaQueryDefineField.class);
		daoModule.addPOJOClass(SessionStatistics.class);
		daoModule.addPOJOClass(SessionConfig.class);
		daoModule.addPOJOClass(FileResource.class); // 文件资源表
		// 注册DAO
		catalogTreeModule.registerDAO(CatalogElementType.ROW_PERMISSION.name(),
				GaltaNorDAOFactory.getRowPermissionDAO());
		// Each call maps a catalog element type name to the DAO that loads and stores nodes of
		// that type, and several names share one DAO. DATASOURCE and UNIONDATASOURCE use the data
		// source DAO. BASETABLE, BASEVIEW and their _REF forms use the basic table DAO. All five
		// business view kinds use the business view DAO, and MACRO reuses the jump rule DAO.
		catalogTreeModule.registerDAO(CatalogElementType.DATASOURCE.name(),
				GaltaNorDAOFactory.getDataSourceDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.UNIONDATASOURCE.name(),
				GaltaNorDAOFactory.getDataSourceDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BASETABLE.name(),
				GaltaNorDAOFactory.getBasicTableDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BASEVIEW.name(),
				GaltaNorDAOFactory.getBasicTableDAO());
		catalogTreeModule.registerDAO(CatalogElementType.TEMPTABLE.name(),
				GaltaNorDAOFactory.getTempTableDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BASEPROCEDURE.name(),
				GaltaNorDAOFactory.getBasicProcedureDAO());
		catalogTreeModule.registerDAO(CatalogElementType.FIELD.name(),
				GaltaNorDAOFactory.getBasicFieldDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BASETABLE_REF.name(),
				GaltaNorDAOFactory.getBasicTableDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BASEVIEW_REF.name(),
				GaltaNorDAOFactory.getBasicTableDAO());
		catalogTreeModule.registerDAO(CatalogElementType.LINK_VIEW.name(),
				GaltaNorDAOFactory.getTableLinkViewDAO());
		catalogTreeModule.registerDAO(CatalogElementType.USER_PROPERTY.name(),
				GaltaNorDAOFactory.getUserPropertyDAO());
		catalogTreeModule.registerDAO(CatalogElementType.PARAM.name(),
				GaltaNorDAOFactory.getParameterDAO());
		catalogTreeModule.registerDAO(CatalogElementType.PORTAL_PAGE.name(),
				GaltaNorDAOFactory.getPortalDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.SELF_PORTAL_PAGE.name(),
				GaltaNorDAOFactory.getPortalDAO());
		catalogTreeModule.registerDAO(CatalogElementType.SELF_PORTAL_REF.name(),
				GaltaNorDAOFactory.getPortalDAO());
		catalogTreeModule.registerDAO(CatalogElementType.FILTER.name(),
				GaltaNorDAOFactory.getFilterDAO());
		catalogTreeModule.registerDAO(CatalogElementType.CALC_FIELD.name(),
				GaltaNorDAOFactory.getCalcFieldDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_THEME.name(),
				GaltaNorDAOFactory.getBusinessThemeDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_OBJECT
				.name(), GaltaNorDAOFactory.getBusinessObjectDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_ATTRIBUTE
				.name(), GaltaNorDAOFactory.getBusinessAttributeDAO());
		catalogTreeModule.registerDAO(CatalogElementType.TEXT_BUSINESS_VIEW
				.name(), GaltaNorDAOFactory.getBusinessViewDAO());
		catalogTreeModule.registerDAO(CatalogElementType.RAWSQL_BUSINESS_VIEW
				.name(), GaltaNorDAOFactory.getBusinessViewDAO());
		catalogTreeModule.registerDAO(CatalogElementType.PROC_BUSINESS_VIEW
				.name(), GaltaNorDAOFactory.getBusinessViewDAO());
		catalogTreeModule.registerDAO(CatalogElementType.JAVA_BUSINESS_VIEW
				.name(), GaltaNorDAOFactory.getBusinessViewDAO());
		catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_VIEW.name(),
				GaltaNorDAOFactory.getBusinessViewDAO());
		catalogTreeModule.registerDAO(CatalogElementType.SIMPLE_REPORT.name(),
				GaltaNorDAOFactory.getReportDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.BUSINESS_VIEW_FIELD.name(),
				GaltaNorDAOFactory.getBusinessViewFieldDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.TRANSFORMRULE.name(),
				GaltaNorDAOFactory.getTransformRuleDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.SCHEDULETASK.name(),
				GaltaNorDAOFactory.getScheduleTaskDAO());
		catalogTreeModule.registerDAO(CatalogElementType.JUMPRULE.name(),
				GaltaNorDAOFactory.getJumpRuleDAO());
		catalogTreeModule.registerDAO(CatalogElementType.MACRO.name(),
				GaltaNorDAOFactory.getJumpRuleDAO());
		catalogTreeModule.registerDAO(CatalogElementType.URL.name(),
				GaltaNorDAOFactory.getUrlLinkDAO());
		catalogTreeModule.registerDAO(CatalogElementType.DB_FUNCTION.name(),
				GaltaNorDAOFactory.getDBFunctionDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.FAVORITE_TREENODE.name(),
				GaltaNorDAOFactory.getMyfavoriteNodeDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.JAVA_QUERY_DEFINE.name(),
				GaltaNorDAOFactory.getJavaQueryDefineDAO());
		catalogTreeModule.registerDAO(
				CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(),
				GaltaNorDAOFactory.getJavaQueryDefineFieldDAO());
		
		catalogTreeModule.registerDAO(
				CatalogElementType.FILE_RESOURCE.name(),
				GaltaNorDAOFactory.getFilesResourceDAO());

		// 注册exporter
		catalogTreeModule.registerExporter(new GaltaNorImporter(
				catalogTreeModule), new GaltaNorExporter(userManagerModule,
				catalogTreeModule));

		// 注册非目录元素类型（不会在catalog树上显示）
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.BUSINESS_ATTRIBUTE
						.name());
		// Types registered here are all kept out of the tree's children, including types that got
		// a DAO above, such as FIELD, PARAM and FILTER. A DAO is still needed to store them even
		// though they are not listed as tree nodes.
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.BUSINESS_VIEW_FIELD
						.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.FIELD.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.FUNCTION.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.PARAM
				.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.SIMPLE_REPORT
						.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.ROLE
				.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.CALC_FIELD
						.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.FILTER
				.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.USER
				.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.USER_PROPERTY
						.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.ROW_PERMISSION
						.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.JUMPRULE.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.PROC_FIELD
						.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.SELF_PORTAL_REF
						.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.DATAFORMATS
						.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.MAPAREA_MANAGE
						.name());
		catalogTreeModule
				.registerNonChildElementType(CatalogElementType.MACROIDE.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.OPTIONS.name());
		catalogTreeModule
		.registerNonChildElementType(CatalogElementType.URL
				.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.BI3OLAP_REPORT.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.TRANSFORMRULE.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.MACRO.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.DB_FUNCTION.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.DATATYPE_REF_PARAM.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.MAPAREA_MANAGE.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.MACRO_LIBRARY.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.RESOURCE_PACK.name()); // 资源包
		catalogTreeModule.registerNonChildElementType(CatalogElementType.FILE_RESOURCE.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name());

		

		// 注册文件夹类型
		catalogTreeModule
				.registerFolderType(CatalogElementType.DEFAULT_TREENODE.name());
		// Folder types mark container nodes of the catalog tree that group elements, for example
		// the data sources or the parameters.
		catalogTreeModule
				.registerFolderType(CatalogElementType.SELF_TREENODE.name());
		catalogTreeModule
				.registerFolderType(CatalogElementType.DATASOURCES.name());
		catalogTreeModule
				.registerFolderType(CatalogElementType.LINK_VIEWS.name());
		catalogTreeModule
				.registerFolderType(CatalogElementType.CALC_FIELDS.name());
		catalogTreeModule.registerFolderType(CatalogElementType.FILTERS.name());
		catalogTreeModule
				.registerFolderType(CatalogElementType.FUNCTIONS.name());
		catalogTreeModule.registerFolderType(CatalogElementType.PARAMS.name());
		catalogTreeModule.registerFolderType(CatalogElementType.USER_PROPERTIES
				.name());
		catalogTreeModule
				.registerFolderType(CatalogElementType.ADVANCED_SECURITY.name());
		catalogTreeModule.registerFolderType(CatalogElementType.MACROS
				.name());
		catalogTreeModule
				.registerFolderType(CatalogElementType.JUMPRULES.name());
		catalogTreeModule.registerFolderType(CatalogElementType.TRANSFORMRULES
				.name());
		catalogTreeModule.registerFolderType(CatalogElementType.MACRO_PACKAGE.name());
		catalogTreeModule.registerFolderType(CatalogElementType.OLD_JUMP_RULES.name());
		// 注册Session管理器
		catalogTreeModule.registerExporter(SessionManager.getInstance());

		// 注册Duplicate类型
		catalogTreeModule.registerDuplicator(new GaltaNorDuplicator());

		// 注册引用

		metadataModule.registerReference(new GaltaNorReference());
		
		//注册OLTP参数值提供者
		ClientReportService.getInstance().getParameterPanelService()
				.registerProvider(ParamType.OLTP,
						OltpParamValueProvider.class);
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	public GaltaNorConfiguration getConfiguration() {
		return configuration;
	}

	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	/**
	 * Resolves a connection id for the connection pool. The fixed id "res" gives the repository's
	 * own connection info, and any other id is loaded as a data source record and cast. For
	 * example, "res" returns the repository connection, while "ds1" loads data source "ds1". A
	 * null id throws NullPointerException at id.equals.
	 */
	public IConnectionInfo getConnectionInfo(String id) {
		if (id.equals("res"))
			return daoModule.getRepository().getConnectionInfo();
		else
			return (IConnectionInfo) GaltaNorDAOFactory.getDataSourceDAO().load(id);
	}

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	public void setSystemConfigService(
			ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}
	public void setMacroService(IMacroService macroService) {
		this.macroService = macroService;
	}
	public IMacroService getMacroService() {
		return this.macroService;
	}

	/**
	 * Runs after framework startup and temporarily acts as the "SERVICE" user, so the work below
	 * has a user and system context even with no real HTTP request. The user that was current on
	 * entry is put back at the end.
	 */
	@Override
	public void afterStartup() {
		IStateModule stateModule = GaltaNorModule.getInstance()
				.getStateModule();
		// Without a request, the state module has no context to store the user and system id in. A
		// FakeHttpRequest is started only when none exists, which leaves an existing request
		// untouched.
		if (stateModule.getRequest() == null)
			stateModule.doStartRequest(new FakeHttpRequest());
		// An existing system id is kept; only a missing one gets the default "DEFAULT_SYS".
		if (stateModule.getSystemId() == null)
			stateModule.setSystemId("DEFAULT_SYS");

		// Saved so the original user (possibly null) can be restored after the service-user work.
		IUser currUser = stateModule.getCurrentUser();

		// Only a RuntimeException from looking up or setting the "SERVICE" user is caught. It is
		// logged, and startup then carries on with whatever user is current.
		try {
			if (currUser == null) {
				stateModule.setCurrentUser(GaltaNorModule.getInstance()
						.getUserManagerModule().getUserById("SERVICE"));
			}
		} catch (RuntimeException e) {
			log.error("SetUserFail", e);
		}

		// Turns indexing off on the metadata module for the rest of the run; nothing in this class
		// turns it back on.
		metadataModule.setDisableIndex(true);

		// A BOFException from reading chart settings is logged and does not stop startup. Any
		// other exception propagates and skips the user restore below.
		try {
			InitImageServerUrl();
		} catch (BOFException ex) {
			log.error("SetImageServerUrlFail", ex);
		}
		// Restores the user captured at entry, so a null entry user leaves the state with no
		// current user again.
		stateModule.setCurrentUser(currUser);

	}

	// 初始化图片服务器URL
	public void InitImageServerUrl() {
		// With no chart service set, the method returns without reading either configuration
		// value.
		if (chartService != null) {
			String value = ConfigClientService.getInstance().getConfigValue(
					SysParams.CHART_IMAGE_SERVER_URL);
			// The configured URL is passed on unchanged, including null when the setting is
			// absent.
			chartService.setImageServerUrl(value);
			
			String enableStr = ConfigClientService.getInstance().getConfigValue(
					SysParams.CHART_IMAGE_ENABLE);
			// A missing setting leaves chart images as they were. Only the exact string "false"
			// disables them, and any other value enables them: "true" enables, and so do "FALSE"
			// and "no", because equals is case-sensitive.
			if (enableStr!=null){
				if (enableStr.equals("false")){
					chartService.enableChartImage(false);
				}else{
					chartService.enableChartImage(true);
				}
			}
		}

	}

	public IChartService getChartService() {
		return chartService;
	}

	public void setChartService(IChartService chartService) {
		this.chartService = chartService;
	}

	public ICompositeModule getCompositeModule() {
		return compositeModule;
	}

	public void setCompositeModule(ICompositeModule compositeModule) {
		this.compositeModule = compositeModule;
	}

	/**
	 * 清除连接池缓存和配置缓存
	 */
	public void clearCache() {
		// Clears the pool cache through the composite module, then the global config cache.
		// compositeModule must be set, or the first call throws NullPointerException.
		compositeModule.getClearPoolCacheService().clearCache();
		ConfigService.getInstance().clearCache();
	}

	/**
	 * The getter hands out this list itself, not a copy, so callers see and can change every
	 * registered listener. No method here removes a listener.
	 */
	private List<IReportListener> reportListeners = new ArrayList<IReportListener>();

	public void addReportListener(IReportListener listener) {
		reportListeners.add(listener);
	}

	public List<IReportListener> getReportListeners() {
		return reportListeners;
	}

	/**
	 * Like the report listeners, the getter returns the live list, and registrations only ever
	 * accumulate.
	 */
	private List<IRowPermissionListener> rowPermissionListeners = new ArrayList<IRowPermissionListener>();

	public void addRowPermissionListener(IRowPermissionListener listener) {
		rowPermissionListeners.add(listener);
	}

	public List<IRowPermissionListener> getRowPermissionListeners() {
		return rowPermissionListeners;
	}

	/**
	 * Returns the Connection stored as a session attribute under the data source id, or null when
	 * none is stored. The cast fails if another kind of object is stored under that key.
	 */
	public Connection getKeepConnection(String dsId) throws Exception {
		Connection conn = (Connection)stateModule.getSessionAttribute(dsId);
		// The no-close flag is set even when conn is null, and this method never clears it again.
		BusinessViewBO.preventClose.set(Boolean.TRUE);//不允许关闭
		return conn;
	}
	
	/**
	 * 会话销毁用的线程池，在shutdown时关闭
	 */
	public static ExecutorService sessionDestroyService = Executors.newFixedThreadPool(5);
	
	/**
	 * shutdownNow interrupts running session-destroy tasks and drops queued ones without running
	 * them. The static pool is never recreated, so later submissions to it are rejected with
	 * RejectedExecutionException.
	 */
	@Override
	public void shutdown() {
		sessionDestroyService.shutdownNow();
	}
}
