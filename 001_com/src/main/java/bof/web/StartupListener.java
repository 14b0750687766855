/*
 * Builds the application at startup. It parses the framework document, creates and cross-wires the
 * modules and services, and registers them with the framework by name. It also exposes the
 * framework and a name-to-service map as servlet-context attributes, where the map holds each
 * addService object under its simple class name plus the catalog tree module. After wiring it
 * starts the framework, seeds default data formats into an empty repository and commits, rolling
 * back on failure. contextDestroyed stops the framework.
 */
package bof.web;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

import bof.catalogtree.CatalogTreeModule;
import bof.chart.impl.ChartService;
import bof.composite.CompositeModule;
import bof.config.SystemConfigService;
import bof.framework.Framework;
import bof.framework.IFramework;
import bof.macro.MacroService;
import bof.metadata.MetadataModule;
import bof.oltp.GaltaNorModule;
import bof.param.ParameterPanelService;
import bof.repository.DAOModule;
import bof.repository.OperationLogModule;
import bof.session.SessionService;
import bof.state.StateModule;
import bof.usermanager.UserManagerModule;
import bof.usermanager.UserService;
import bof.util.StringUtil;

import com.galtanor.client.businesstheme.BusinessThemeService;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.client.config.ConfigClientService;
import com.galtanor.client.datasource.DataSourceService;
import com.galtanor.client.expression.ExpressionService;
import com.galtanor.client.filter.FilterService;
import com.galtanor.client.maparea.MapAreaService;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.client.portal.PortalServiceHelper;
import com.galtanor.client.publish.CatalogPublishService;
import com.galtanor.client.relationpane.RelationPaneService;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.client.uniondata.UnionDataService;
import com.galtanor.fileresource.FileResourceBO;
import com.galtanor.repository.GaltaNorDAOFactory;

/**
 * Starts the framework with the web application: creates the modules, injects them, and keeps the
 * framework and the services called through the RPC servlet (by simple name) in the servlet context. The framework document is
 * /WEB-INF/bof-config.xml.
 */
public class StartupListener implements ServletContextListener {
	private static final Logger log = Logger.getLogger(StartupListener.class);

	/**
	 * Set in contextInitialized and used by addService and contextDestroyed, so neither may run
	 * before the document has been parsed.
	 */
	private Framework framework;

	private final Map<String, Object> services = new HashMap<String, Object>();

	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		try {
			InputStream in = context.getResourceAsStream("/WEB-INF/bof-config.xml");
			try {
				// Any failure here is rethrown as IllegalStateException so the application does
				// not start. This includes a missing resource, because parsing or closing a null
				// stream also throws into the catch.
				framework = new Framework(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("/WEB-INF/bof-config.xml", e);
		}
		// The map is published now and filled below. The context holds this same instance, so
		// entries added later are visible through it.
		context.setAttribute(IFramework.class.getName(), framework);
		context.setAttribute("rpcServices", services);

		// Modules get their dependencies through setters before any of them is registered or
		// started. The DAO and catalog tree modules are singletons; the rest are new instances.
		DAOModule dao = DAOModule.getInstance();
		StateModule state = new StateModule();
		SystemConfigService systemConfig = new SystemConfigService();
		systemConfig.setDaoModule(dao);
		UserManagerModule userManager = new UserManagerModule();
		userManager.setDaoModule(dao);
		userManager.setStateModule(state);
		OperationLogModule logModule = new OperationLogModule();
		MetadataModule metadata = new MetadataModule();
		metadata.setDaoModule(dao);
		CompositeModule composite = new CompositeModule();
		composite.setDaoModule(dao);
		MacroService macro = new MacroService();
		ChartService chart = new ChartService();
		CatalogTreeModule catalogTree = CatalogTreeModule.getInstance();
		catalogTree.setDaoModule(dao);
		catalogTree.setStateModule(state);
		catalogTree.setUserManagerModule(userManager);
		catalogTree.setCompositeModule(composite);
		catalogTree.setMetadataModule(metadata);
		ParameterPanelService parameterPanel = new ParameterPanelService();
		parameterPanel.setStateModule(state);

		// GaltaNorModule is the shared singleton through which other code reaches modules, for
		// example via getCatalogTreeModule. Each setter here decides what those calls return.
		GaltaNorModule galtanor = GaltaNorModule.getInstance();
		galtanor.setDaoModule(dao);
		galtanor.setStateModule(state);
		galtanor.setSystemConfigService(systemConfig);
		galtanor.setUserManagerModule(userManager);
		galtanor.setLogModule(logModule);
		galtanor.setMetadataModule(metadata);
		galtanor.setCompositeModule(composite);
		galtanor.setMacroService(macro);
		galtanor.setChartService(chart);
		galtanor.setCatalogTreeModule(catalogTree);

		// These names are the keys under which the framework knows each module.
		framework.addModule("dao", dao);
		framework.addModule("state", state);
		framework.addModule("systemconfig", systemConfig);
		framework.addModule("usermanager", userManager);
		framework.addModule("operationlog", logModule);
		framework.addModule("metadata", metadata);
		framework.addModule("composite", composite);
		framework.addModule("macro", macro);
		framework.addModule("chart", chart);
		framework.addModule("catalogtree", catalogTree);
		framework.addModule("parameterpanel", parameterPanel);

		// SessionService and the client report and publish singletons are wired here, before they
		// are added as services.
		SessionService sessionService = SessionService.getInstance();
		sessionService.setStateModule(state);
		sessionService.setLogModule(logModule);
		ClientReportService.getInstance().setParameterPanelService(parameterPanel);
		CatalogPublishService.getInstance().setCatalogTreeModule(catalogTree);

		framework.addModule("galtanor", galtanor);
		// Each service is keyed by its simple class name, so two services with the same simple
		// name would replace one another in the map.
		addService(new UserService(userManager, state));
		addService(sessionService);
		addService(ClientReportService.getInstance());
		addService(BusinessViewService.getInstance());
		addService(BusinessThemeService.getInstance());
		addService(DataSourceService.getInstance());
		addService(ExpressionService.getInstance());
		addService(FilterService.getInstance());
		addService(MapAreaService.getInstance());
		addService(ParamService.getInstance());
		addService(CatalogPublishService.getInstance());
		addService(PortalServiceHelper.getInstance());
		addService(RelationPaneService.getInstance());
		addService(UnionDataService.getInstance());
		addService(ConfigClientService.getInstance());
		addService(FileResourceBO.getInstance());
		// The catalog tree is exposed to RPC under a fixed name. It is already a framework module
		// as catalogtree, so it does not go through addService.
		services.put("CatalogTreeModule", catalogTree);

		try {
			framework.start();
			// Default data formats are imported only when the repository has none, so the import
			// runs on a first start and is skipped afterwards.
			if (GaltaNorDAOFactory.getDataFormatDAO().findAll().isEmpty()) {
				catalogTree.importCatalogElements("SYSTEM_TREENODE", StringUtil.readFromStream(
						getClass().getResourceAsStream("/bof/oltp/default-dataformats.xml"), "UTF-8"));
			}
			// The commit covers the startup writes, including the import. On any failure the work
			// is rolled back and the error is only logged, not rethrown, so the container still
			// finishes starting the application.
			dao.doCommit();
			log.info("framework started");
		} catch (Exception e) {
			log.error("framework start failed", e);
			dao.doRollback();
		}
	}

	/**
	 * Must run after framework is set, since it also registers the service as a framework module
	 * under the same simple name.
	 */
	private void addService(Object service) {
		services.put(service.getClass().getSimpleName(), service);
		framework.addModule(service.getClass().getSimpleName(), service);
	}

	public void contextDestroyed(ServletContextEvent event) {
		framework.stop();
	}
}
