/*
 * Keeps one shared instance of each DAO in static final fields and hands it out through static
 * getters. All instances are built together, in declaration order, when the class is first
 * initialised, so the first call to any getter pays for every DAO constructor. DAO classes with
 * package-private constructors can be reached from other packages only through these getters.
 * CommonDAO in turn calls back into this class for the table field, procedure field and attribute
 * DAOs.
 */
package com.galtanor.repository;

/**
 * 各持久类DAO的唯一实例
 */
public class GaltaNorDAOFactory {
	/**
	 * If any constructor here throws, class initialisation fails with ExceptionInInitializerError
	 * and later uses of the class fail with NoClassDefFoundError, so one failing DAO disables
	 * every getter.
	 */
	private static final AuditDAO auditDAO = new AuditDAO();
	private static final BasicFieldDAO basicFieldDAO = new BasicFieldDAO();
	private static final BasicProcedureDAO basicProcedureDAO = new BasicProcedureDAO();
	private static final BasicProcedureFieldDAO basicProcedureFieldDAO = new BasicProcedureFieldDAO();
	private static final BasicTableDAO basicTableDAO = new BasicTableDAO();
	private static final BusinessAttributeDAO businessAttributeDAO = new BusinessAttributeDAO();
	private static final BusinessObjectDAO businessObjectDAO = new BusinessObjectDAO();
	private static final BusinessThemeDAO businessThemeDAO = new BusinessThemeDAO();
	private static final BusinessViewDAO businessViewDAO = new BusinessViewDAO();
	private static final BusinessViewFieldDAO businessViewFieldDAO = new BusinessViewFieldDAO();
	private static final CalcFieldDAO calcFieldDAO = new CalcFieldDAO();
	/**
	 * CommonDAO reaches the other DAOs through the getters only when its search runs, so its place
	 * in this order does not matter.
	 */
	private static final CommonDAO commonDAO = new CommonDAO();
	private static final DBFunctionDAO dBFunctionDAO = new DBFunctionDAO();
	private static final DataFormatDAO dataFormatDAO = new DataFormatDAO();
	private static final DataSourceDAO dataSourceDAO = new DataSourceDAO();
	private static final ExcelTemplateDAO excelTemplateDAO = new ExcelTemplateDAO();
	private static final FilesResourceDAO filesResourceDAO = new FilesResourceDAO();
	private static final FilterDAO filterDAO = new FilterDAO();
	private static final JavaQueryDefineDAO javaQueryDefineDAO = new JavaQueryDefineDAO();
	private static final JavaQueryDefineFieldDAO javaQueryDefineFieldDAO = new JavaQueryDefineFieldDAO();
	private static final JumpRuleDAO jumpRuleDAO = new JumpRuleDAO();
	private static final MapAreaDAO mapAreaDAO = new MapAreaDAO();
	private static final MyfavoriteNodeDAO myfavoriteNodeDAO = new MyfavoriteNodeDAO();
	private static final ParameterDAO parameterDAO = new ParameterDAO();
	private static final PortalDAO portalDAO = new PortalDAO();
	private static final PublishCatalogDAO publishCatalogDAO = new PublishCatalogDAO();
	private static final PublishThemeDAO publishThemeDAO = new PublishThemeDAO();
	private static final ReportDAO reportDAO = new ReportDAO();
	private static final RowPermissionDAO rowPermissionDAO = new RowPermissionDAO();
	private static final ScheduleTaskDAO scheduleTaskDAO = new ScheduleTaskDAO();
	private static final TableLinkDAO tableLinkDAO = new TableLinkDAO();
	private static final TableLinkViewDAO tableLinkViewDAO = new TableLinkViewDAO();
	private static final TempTableDAO tempTableDAO = new TempTableDAO();
	private static final TransformRuleDAO transformRuleDAO = new TransformRuleDAO();
	private static final UrlLinkDAO urlLinkDAO = new UrlLinkDAO();
	private static final UserPropertyDAO userPropertyDAO = new UserPropertyDAO();

	/**
	 * Each getter returns the same instance on every call and every thread, so any state a DAO
	 * keeps is shared by all callers; there are no setters to swap one in.
	 */
	public static AuditDAO getAuditDAO() {
		return auditDAO;
	}

	/**
	 * The single BasicFieldDAO, which CommonDAO consults first when resolving a field id.
	 */
	public static BasicFieldDAO getBasicFieldDAO() {
		return basicFieldDAO;
	}

	public static BasicProcedureDAO getBasicProcedureDAO() {
		return basicProcedureDAO;
	}

	/**
	 * The single BasicProcedureFieldDAO, CommonDAO's second lookup.
	 */
	public static BasicProcedureFieldDAO getBasicProcedureFieldDAO() {
		return basicProcedureFieldDAO;
	}

	public static BasicTableDAO getBasicTableDAO() {
		return basicTableDAO;
	}

	/**
	 * The single BusinessAttributeDAO, also CommonDAO's last lookup.
	 */
	public static BusinessAttributeDAO getBusinessAttributeDAO() {
		return businessAttributeDAO;
	}

	public static BusinessObjectDAO getBusinessObjectDAO() {
		return businessObjectDAO;
	}

	public static BusinessThemeDAO getBusinessThemeDAO() {
		return businessThemeDAO;
	}

	public static BusinessViewDAO getBusinessViewDAO() {
		return businessViewDAO;
	}

	public static BusinessViewFieldDAO getBusinessViewFieldDAO() {
		return businessViewFieldDAO;
	}

	public static CalcFieldDAO getCalcFieldDAO() {
		return calcFieldDAO;
	}

	/**
	 * Returns the shared CommonDAO, which resolves field ids through the getters above.
	 */
	public static CommonDAO getCommonDAO() {
		return commonDAO;
	}

	public static DBFunctionDAO getDBFunctionDAO() {
		return dBFunctionDAO;
	}

	public static DataFormatDAO getDataFormatDAO() {
		return dataFormatDAO;
	}

	/**
	 * The single DataSourceDAO, whose getByName returns one match when names repeat.
	 */
	public static DataSourceDAO getDataSourceDAO() {
		return dataSourceDAO;
	}

	public static ExcelTemplateDAO getExcelTemplateDAO() {
		return excelTemplateDAO;
	}

	public static FilesResourceDAO getFilesResourceDAO() {
		return filesResourceDAO;
	}

	/**
	 * The single FilterDAO for lookups by data source id or theme id.
	 */
	public static FilterDAO getFilterDAO() {
		return filterDAO;
	}

	public static JavaQueryDefineDAO getJavaQueryDefineDAO() {
		return javaQueryDefineDAO;
	}

	public static JavaQueryDefineFieldDAO getJavaQueryDefineFieldDAO() {
		return javaQueryDefineFieldDAO;
	}

	public static JumpRuleDAO getJumpRuleDAO() {
		return jumpRuleDAO;
	}

	public static MapAreaDAO getMapAreaDAO() {
		return mapAreaDAO;
	}

	public static MyfavoriteNodeDAO getMyfavoriteNodeDAO() {
		return myfavoriteNodeDAO;
	}

	public static ParameterDAO getParameterDAO() {
		return parameterDAO;
	}

	public static PortalDAO getPortalDAO() {
		return portalDAO;
	}

	public static PublishCatalogDAO getPublishCatalogDAO() {
		return publishCatalogDAO;
	}

	public static PublishThemeDAO getPublishThemeDAO() {
		return publishThemeDAO;
	}

	public static ReportDAO getReportDAO() {
		return reportDAO;
	}

	public static RowPermissionDAO getRowPermissionDAO() {
		return rowPermissionDAO;
	}

	public static ScheduleTaskDAO getScheduleTaskDAO() {
		return scheduleTaskDAO;
	}

	public static TableLinkDAO getTableLinkDAO() {
		return tableLinkDAO;
	}

	public static TableLinkViewDAO getTableLinkViewDAO() {
		return tableLinkViewDAO;
	}

	public static TempTableDAO getTempTableDAO() {
		return tempTableDAO;
	}

	public static TransformRuleDAO getTransformRuleDAO() {
		return transformRuleDAO;
	}

	public static UrlLinkDAO getUrlLinkDAO() {
		return urlLinkDAO;
	}

	public static UserPropertyDAO getUserPropertyDAO() {
		return userPropertyDAO;
	}
}
