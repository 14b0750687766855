/*
 * Serves the client side of an editor for saved query definitions, each held as a BusinessViewBO
 * in session state. Creating or opening a view stores a BusinessViewBO under a freshly generated
 * client id. Nearly every other method resolves that id through getBusinessViewBOByClientId, which
 * also registers the object with MetaDataRuntimeContext, and then delegates to the object or one
 * of its queries. saveAs and overwrite persist the definition and log the operation, while
 * closeBusinessView drops the session entry and hands the object back to BusinessViewBOPool. The
 * rest builds catalog-tree listings, maps tree nodes to data source ids, detects sub-query
 * reference cycles and screens free-text SQL.
 */
package com.galtanor.client.businessview;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.catalogtree.ResourceStatus;
import bof.oltp.GaltaNorModule;
import bof.oltp.IBusinessViewModule;
import bof.oltp.IDataSource;
import bof.pool.BusinessViewBOPool;
import bof.usermanager.IUserManagerModule;
import bof.util.DBType;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.basicdata.MetaDataServiceImpl;
import com.galtanor.client.businesstheme.BusinessThemeService;
import com.galtanor.client.expression.ExpressionService;
import com.galtanor.client.parameter.ParamService;
import com.galtanor.config.ConfigService;
import com.galtanor.config.ResAuditBO;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.RAWSQLQueryItem;
import com.galtanor.expression.SubQueryItem;
import com.galtanor.format.sql.SqlText;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.AbstractQuery;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.ProcedureQuery;
import com.galtanor.metadata.RawSqlQuery;
import com.galtanor.metadata.SQLQuery;
import com.galtanor.metadata.TextQuery;
import com.galtanor.metadata.WarningBO;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessObject;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.BusinessView;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.ExcelTemplate;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.TransformRule;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.ComponentType;
import com.galtanor.util.FunctionType;
import com.galtanor.util.OperationType;
import com.galtanor.util.ParamExprType;
import com.galtanor.util.QueryRelationType;
import com.galtanor.util.ResAuditStatus;
import com.galtanor.util.ResAuditType;
import com.galtanor.util.SysParams;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebMethod;

/**
 * Implements IBusinessViewModule as one process-wide object whose only field is the static
 * instance; all per-view values live in the session-stored BusinessViewBO, so callers pass the
 * client id on each call.
 */
public class BusinessViewService implements IBusinessViewModule {

    /**
     * Holds the shared object; it stays null until the first getInstance call.
     */
    private static BusinessViewService instance;

    public void activate() {
    }

    protected BusinessViewService() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * protected constructor keeps code outside this package and its subclasses from building
     * another.
     */
    public static BusinessViewService getInstance() {
        if (instance == null)
            instance = new BusinessViewService();
        return instance;
    }

    /**
     * Starts an unsaved view on data source dsId and returns three values: the new client id, then
     * either an empty string for a text query or the main SQLQuery, then the resource status name.
     * The caller must keep the client id, because every later edit finds the view through it.
     */
    public Object[] createBusinessView(String dsId, boolean isTextQuery)
    {
        BusinessViewBO bo = new BusinessViewBO();
        bo.setDataSourceID(dsId);
        String businessViewClientId = UUIDGenerator.generate();
        GaltaNorModule.getInstance().getStateModule().setSessionAttribute(businessViewClientId, bo);

        ResourceStatus resStatus = ResourceStatus.NULL;
        String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
        // The status becomes BLANK only when the resources-audit setting is exactly the string
        // "true"; any other value, including "TRUE" or a null setting, leaves NULL.
        if("true".equals(value))
        {
           resStatus = ResourceStatus.BLANK; 
        }
        
        // A text query gets no query object here; createTextQuery and createRawSqlQuery are the
        // methods that attach SQL text to the view.
        if(isTextQuery)
            return new Object[]{ businessViewClientId, "",resStatus.name()};

        // A visual query starts with one SQL query, created through createSQLQuery and tagged as
        // the MAIN relation.
        AbstractQuery query = createSQLQuery(businessViewClientId, QueryRelationType.MAIN);

        return new Object[]{ businessViewClientId, query,resStatus.name() };
    }

    /**
     * Same as createBusinessView, except that the BusinessViewBO is built with the caller-supplied
     * bizViewBoId instead of through its no-argument constructor.
     */
    public Object[] createBusinessViewWithId(String bizViewBoId, String dsId, boolean isTextQuery){
        BusinessViewBO bo = new BusinessViewBO(bizViewBoId);
        bo.setDataSourceID(dsId);
        String businessViewClientId = UUIDGenerator.generate();
        GaltaNorModule.getInstance().getStateModule().setSessionAttribute(businessViewClientId, bo);

        ResourceStatus resStatus = ResourceStatus.NULL;
        String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
        if("true".equals(value))
        {
           resStatus = ResourceStatus.BLANK; 
        }
        
        if(isTextQuery)
            return new Object[]{ businessViewClientId, "",resStatus.name()};

        AbstractQuery query = createSQLQuery(businessViewClientId, QueryRelationType.MAIN);

        return new Object[]{ businessViewClientId, query,resStatus.name() };
    }
    
    /**
     * 使用主题
     * @param dsId
     * @param isTextQuery
     * @param bizThemeId
     */
    public Object[] createBusinessViewByBizThemeId(String dsId, boolean isTextQuery, String bizThemeId)
    {
        // Same flow as createBusinessView, but the main SQL query is created through
        // createSQLQueryByBizThemeId, which passes bizThemeId on to the BusinessViewBO.
        BusinessViewBO bo = new BusinessViewBO();
        bo.setDataSourceID(dsId);
        String businessViewClientId = UUIDGenerator.generate();
        GaltaNorModule.getInstance().getStateModule().setSessionAttribute(businessViewClientId, bo);
        
        ResourceStatus resStatus = ResourceStatus.NULL;
        String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
        if("true".equals(value))
        {
           resStatus = ResourceStatus.BLANK; 
        }

        if(isTextQuery)
            return new Object[]{ businessViewClientId, "" ,resStatus.name()};

        AbstractQuery query = createSQLQueryByBizThemeId(businessViewClientId, QueryRelationType.MAIN,bizThemeId);

        return new Object[]{ businessViewClientId, query ,resStatus.name()};
    }

    public AbstractQuery createSQLQuery(String businessViewClientId, QueryRelationType relation)
    {
        // Adds a new SQL query to the view and tags it with the given relation before returning
        // it, so the caller receives the query already classified, for example as MAIN.
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = bo.createSQLQuery();
        query.setQueryRelation(relation);
        return query;
    }
    
    public AbstractQuery createSQLQueryByBizThemeId(String businessViewClientId, QueryRelationType relation,String bizThemeId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = bo.createSQLQuery(bizThemeId);
        query.setQueryRelation(relation);
        return query;
    }

    public String createTextQuery(String businessViewClientId, String sql)
    {
        // Only the new query's id is returned, unlike createSQLQuery, which returns the query
        // object itself.
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        TextQuery query = bo.createTextQuery(sql);
        return query.getId();
    }
    
    public String createRawSqlQuery(String businessViewClientId, String sql)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        RawSqlQuery query = bo.createRawSqlQuery(sql);
        return query.getId();
    }

    public ProcedureQuery createProcedureQuery(String businessViewClientId, String procId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        ProcedureQuery query = bo.createProcedureQuery(procId);
        return query;
    }

    public JavaQuery createJavaQuery(String businessViewClientId, String javaQueryDefineId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        JavaQuery query = bo.createJavaQuery(javaQueryDefineId);
        return query;
    }

    public String getSqlString(String businessViewClientId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        return bo.getSqlString();
    }

    public String getTextQueryValue(String businessViewClientId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // Reads the first entry of the view's query map and casts it. The view is therefore
        // expected to hold a TextQuery there: an empty map throws NoSuchElementException, and
        // another query type throws ClassCastException.
        TextQuery query = (TextQuery) bo.getQueries().values().iterator().next();
        return query.getExpressionText();
    }
    
    public String getRawSqlQueryValue(String businessViewClientId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // Same lookup as getTextQueryValue, expecting a RawSqlQuery as the first query.
        RawSqlQuery query = (RawSqlQuery) bo.getQueries().values().iterator().next();
        return query.getExpressionText();
    }

    public void setTextQueryValue(String businessViewClientId, String value)
    {
    	// Strips any run of line feeds and carriage returns at the very end before storing. For
    	// example, "select 1\r\n\n" is stored as "select 1", while line breaks inside the text are
    	// kept.
    	Matcher matcher = Pattern.compile("([\n\r]+)$").matcher(value);
    	if ( matcher.find() )
    		value = value.substring(0, matcher.start());
    	
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        bo.setTextQueryValue(value);
    }
    
    public void setRawSqlQueryValue(String businessViewClientId, String value)
    {
        // Trims trailing CR/LF exactly as setTextQueryValue does before handing the text to the
        // BusinessViewBO.
        Matcher matcher = Pattern.compile("([\n\r]+)$").matcher(value);
        if ( matcher.find() )
            value = value.substring(0, matcher.start());
        
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        bo.setRawSqlQueryValue(value);
    }

    public String getBOIdByClientId(String businessViewClientId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        return bo.getId();
    }

    public void deleteQuery(String businessViewClientId, String queryId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        bo.deleteQuery(queryId);
    }

    public AbstractQuery getQuery(String businessViewClientId, String queryId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        return bo.getQueryById(queryId);
    }

    public void setQueryRelation(String businessViewClientId, String qid, QueryRelationType relation)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // The relation can only be set on SQL queries; getSQLQueryById throws TYPE_ERROR for any
        // other query type.
        getSQLQueryById(bo, qid).setQueryRelation(relation);
    }

    /**
     * Adds fieldId to the select list of either a SQL query or a procedure query and returns the
     * new field. A null result from the query becomes BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR. Any
     * other query type, or a null query from getQueryById, gives TYPE_ERROR, since instanceof
     * fails on null.
     */
    public IField createSelectField(String businessViewClientId, String queryID, String fieldId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        AbstractQuery querytmp = bo.getQueryById(queryID);
        if(querytmp instanceof SQLQuery){
        	IField field = ((SQLQuery)querytmp).createSelectField(fieldId);
            if (field == null) {
                throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR);
            }else{
                return field;
            }
        }else if(querytmp instanceof ProcedureQuery){
        	IField field = ((ProcedureQuery)querytmp).createSelectField(fieldId);
            if (field == null) {
                throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR);
            }else{
                return field;
            }
        }
        
        else {
            throw new BOFException(GaltaNorErrorCode.TYPE_ERROR);
        }
    }

    public void removeSelectField(String businessViewClientId, String queryID, String fieldId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // Removal is limited to SQL queries; procedure and Java queries are rejected with
        // TYPE_ERROR by getSQLQueryById.
        SQLQuery query = getSQLQueryById(bo, queryID);
        query.removeSelectField(fieldId);
    }

    /**
     * Makes the query's select list equal fieldIdList, in that order. Fields already selected keep
     * their existing objects, and with them any alias, aggregate or format set earlier. Ids not
     * yet selected are created afresh, and selected fields absent from the list are dropped.
     */
    public void updateSelectFields(String businessViewClientId, String queryID, List<String> fieldIdList) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = getSQLQueryById(bo, queryID);
        // The old fields are copied out before removeAllSelectField, so they stay reachable for
        // reuse whatever that call does to the query's own list.
        List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO>();
        oldSelectFields.addAll(query.getSelectFields());
        List<String> oldSelectFieldIdList = new ArrayList<String>();
        for (AbstractFieldBO oldField : oldSelectFields) {
            oldSelectFieldIdList.add(oldField.getId());
        }
        query.removeAllSelectField();
        // Example: old selection [a, b, c] and fieldIdList [c, d] leave c as the reused object, d
        // newly created, and a and b removed. A repeated old id re-adds the same object, since
        // indexOf finds its first position.
        for (String newFieldId : fieldIdList) {
            if (oldSelectFieldIdList.contains(newFieldId)) {
                query.addSelectField(oldSelectFields.get((oldSelectFieldIdList.indexOf(newFieldId))));
            } else {
                query.createSelectField(newFieldId);
            }
        }
    }

    public void updateProcSelectFields(String businessViewClientId, String queryID, List<String> fieldIdList) {
        // Called only to fail early with BUSINESSVIEW_CLIENT_ERROR for an unknown client id and to
        // register the view for the request; the returned object is discarded because getQuery
        // repeats the lookup.
        getBusinessViewBOByClientId(businessViewClientId);
        // A direct cast, so a non-procedure query fails with ClassCastException rather than the
        // TYPE_ERROR used for SQL queries; the rebuild below follows the same rules as
        // updateSelectFields.
        ProcedureQuery query = (ProcedureQuery)getQuery(businessViewClientId, queryID);
        List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO>();
        oldSelectFields.addAll(query.getSelectFields());
        List<String> oldSelectFieldIdList = new ArrayList<String>();
        for (AbstractFieldBO oldField : oldSelectFields) {
            oldSelectFieldIdList.add(oldField.getId());
        }
        query.removeAllSelectField();
        for (String newFieldId : fieldIdList) {
            if (oldSelectFieldIdList.contains(newFieldId)) {
                query.addSelectField(oldSelectFields.get((oldSelectFieldIdList.indexOf(newFieldId))));
            } else {
                query.createSelectField(newFieldId);
            }
        }
    }
    
    /**
     * Same rebuild as updateSelectFields, applied to a JavaQuery, with a direct cast in place of a
     * type check.
     */
    public void updateJavaSelectFields(String businessViewClientId, String queryID, List<String> fieldIdList) {
        getBusinessViewBOByClientId(businessViewClientId);
        JavaQuery query = (JavaQuery)getQuery(businessViewClientId, queryID);
        List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO>();
        oldSelectFields.addAll(query.getSelectFields());
        List<String> oldSelectFieldIdList = new ArrayList<String>();
        for (AbstractFieldBO oldField : oldSelectFields) {
            oldSelectFieldIdList.add(oldField.getId());
        }
        query.removeAllSelectField();
        for (String newFieldId : fieldIdList) {
            if (oldSelectFieldIdList.contains(newFieldId)) {
                query.addSelectField(oldSelectFields.get((oldSelectFieldIdList.indexOf(newFieldId))));
            } else {
                query.createSelectField(newFieldId);
            }
        }
    }
    
    /**
     * Resolves queryID on the view and narrows it to SQLQuery. It throws TYPE_ERROR for any other
     * type, and also when getQueryById yields null. The SQL-only methods, such as the where and
     * having accessors, go through it.
     */
    private SQLQuery getSQLQueryById(BusinessViewBO bo, String queryID){
        AbstractQuery querytmp = bo.getQueryById(queryID);
        SQLQuery query = null;
        if(querytmp instanceof SQLQuery){
            query = (SQLQuery)querytmp;
        }else{
            throw new BOFException(GaltaNorErrorCode.TYPE_ERROR);
        }
        
        return query;
    }

    public String getExcel(String businessViewClientId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        ExcelTemplate et = bo.getExcel();
        // Returns null both when the view has no Excel template and when the template has no
        // definition bytes. Otherwise the bytes are decoded with the platform default charset, the
        // same charset setExcelDefine uses to encode.
        if (et == null) return null;
        if (et.getExcelDefine() == null) return null;
        return new String(et.getExcelDefine());
    }

    public boolean hasExcelTemplate(String businessViewClientId) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // Checks getExcelTemplate, whereas getExcel and setExcelDefine go through getExcel.
        return bo.getExcelTemplate() != null;
    }

    public boolean delExcelTemplate(String businessViewClientId) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        return bo.delExcelTemplate();
    }

    /**
     * Central lookup behind nearly every public method: it fetches the BusinessViewBO stored in
     * session state under the client id. It throws BUSINESSVIEW_CLIENT_ERROR when nothing is
     * stored there, for example after closeBusinessView has removed it, so callers get a non-null
     * result.
     */
    public BusinessViewBO getBusinessViewBOByClientId(String businessViewClientId) {
        BusinessViewBO bo = (BusinessViewBO) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(businessViewClientId);
        if (bo == null) {
            throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_CLIENT_ERROR);
        }
        // Each successful lookup also records the object in MetaDataRuntimeContext for the current
        // request, so calling this method is not a pure read.
        MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(bo);
        return bo;
    }

    public BusinessViewBO getBusinessViewBOById(String businessViewId)
    {
        // Looks a saved view up by its persistent id through MetaDataRuntimeContext, not through
        // the session; overwrite hands the result back to BusinessViewBOPool afterwards.
        BusinessViewBO bo = MetaDataRuntimeContext.getInstance().searchBusinessView(businessViewId);
        return bo;
    }

    public void setExcelDefine(String businessViewClientId, String xmlDefine)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        ExcelTemplate et = bo.getExcel();
        // Only an existing template can receive a definition; the XML text is stored as the bytes
        // from getBytes, in the platform default charset.
        if (et == null) throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_EXCEL_TEMPLATE_NOT_FOUND);
        bo.setExcelTemplateDefine(et.getExcelTemplate(), xmlDefine.getBytes());
    }

    public void setClientConfig(String businessViewClientId, String clientConfig) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        if (bo == null) {
            throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_VIEW_DELETED);
        } else {
            bo.setClientConfig(clientConfig);
        }
    }

    public List<IField> getOutputFieldList(String businessViewClientId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        List<BusinessViewOutputFieldBO> bvOutputFieldList = bo.getOutputFieldList();
        List<IField> ret = new ArrayList<IField>();
        if (bvOutputFieldList != null) {
            for (BusinessViewOutputFieldBO outputField : bvOutputFieldList) {
                ret.add((IField) outputField);
            }
        }
        return ret;
    }

    /**
     * Sets one bean property from its string form, using the JavaBeans PropertyDescriptor for
     * propertyName on obj's class. Enum properties take the constant named by propertyValue, and
     * primitive boolean properties take Boolean.parseBoolean. Every other type receives the raw
     * string, so a property of another type, such as int, fails inside invoke. Each reflection
     * failure is rethrown as BUSINESSVIEW_SET_PROP_ERROR, with the property name as detail.
     */
    private void invokeObjSetProperty(Object obj, String propertyName, String propertyValue) {
        try {
            // The descriptor needs both a read and a write accessor that follow bean naming; if
            // either is missing, IntrospectionException is raised and converted below.
            PropertyDescriptor p = new PropertyDescriptor(propertyName, obj.getClass());
            Class clz = p.getPropertyType();
            if (clz.isEnum()) {
                // Enum.valueOf needs the exact constant name: for an AggregateMethod property,
                // "COUNT" works but "count" throws IllegalArgumentException, which is caught
                // below.
                p.getWriteMethod().invoke(obj, Enum.valueOf(clz, propertyValue));
            } else if (clz.equals(boolean.class)) {
                // Only the primitive boolean type is matched here. parseBoolean yields true for
                // "true" in any letter case and false for everything else, including null.
                p.getWriteMethod().invoke(obj, Boolean.parseBoolean(propertyValue));
            } else {
                p.getWriteMethod().invoke(obj, propertyValue);
            }
        } catch (IntrospectionException e) {
            throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e).setDetail(propertyName);
        } catch (IllegalArgumentException e) {
            throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e).setDetail(propertyName);
        } catch (IllegalAccessException e) {
            throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e).setDetail(propertyName);
        } catch (InvocationTargetException e) {
            throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e).setDetail(propertyName);
        }
    }

    public void setOutputFieldInfo(String businessViewClientId, String fieldId, String propertyName,
            String propertyValue) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        BusinessViewOutputFieldBO tmp = bo.getWorkspace().getOutputFieldByID(fieldId);
        invokeObjSetProperty(tmp, propertyName, propertyValue);
        // After the output field's property changes, the main query, if present, is flagged
        // through setSelectFieldsChanged(true); with no main query, only the field is updated.
        AbstractQuery query = bo.getMainQuery();
        if (query != null) {
            query.setSelectFieldsChanged(true);
        }
    }
    /**
     * Encodes each workspace output field as its id and aggregate method name joined by "@@##",
     * for example "f1@@##COUNT"; setOutputFieldAggregateInfo reads the same format.
     */
    public ArrayList<String> getOutputFieldAggregateInfo(String bvClientId){
        ArrayList<String> result = new ArrayList<String>();
        BusinessViewBO bo = this.getBusinessViewBOByClientId(bvClientId);
        List<BusinessViewOutputFieldBO> bvOutputFieldList = bo.getWorkspace().getOutputFieldList();
        for (int i = 0; i < bvOutputFieldList.size();i++) {
            result.add(bvOutputFieldList.get(i).getId()+"@@##"+bvOutputFieldList.get(i).getAggregateMethod().name());
        }
        return result;
    }
    public void setOutputFieldAggregateInfo(String bvClientId,ArrayList<String> info){
        BusinessViewBO bo = this.getBusinessViewBOByClientId(bvClientId);
        for (int i = 0; i < info.size(); i++) {
            String s = info.get(i);
            // Entries are split on "@@##". An entry without the separator is skipped, parts after
            // the second are ignored, and an id not found in the workspace is skipped. A method
            // name that is not an AggregateMethod constant throws IllegalArgumentException from
            // valueOf.
            String[] item = s.split("@@##");
            if (item.length >= 2) {
                BusinessViewOutputFieldBO bvOutputFieldBO = bo.getWorkspace().getOutputFieldByID(item[0]);
                if (bvOutputFieldBO != null) {
                    bvOutputFieldBO.setAggregateMethod(AggregateMethod.valueOf(item[1]));
                }
            }
        }
    }

    public void setCalcFieldInfo(String businessViewClientId, String fieldId, String propertyName,
            String propertyValue) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // The property is set on the calc field by name through invokeObjSetProperty; unlike
        // setOutputFieldInfo, no query is flagged as changed.
        BusinessViewCalcFieldBO tmp = bo.getBusinessViewCalcField(fieldId);
        invokeObjSetProperty(tmp, propertyName, propertyValue);

    }

    public void setQueryInfo(String businessViewClientId, String queryId, String propertyName, String propertyValue) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // Sets a property on any query type by reflection, so the accepted property names are
        // those the concrete query class exposes as bean properties.
        AbstractQuery tmp = bo.getQueryById(queryId);
        invokeObjSetProperty(tmp, propertyName, propertyValue);
    }

    public BusinessViewOutputFieldBO getOutputFieldByID(String businessViewClientId, String fieldId)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        BusinessViewOutputFieldBO rtn = bo.getWorkspace().getOutputFieldByID(fieldId);
        return rtn;
    }

    public List<AbstractFieldBO> getSelectedFieldsOfQuery(String businessViewClientId, String queryID)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = getSQLQueryById(bo, queryID);
        // Returns the SQL query's select fields as getSelectFields gives them; getSelectExpression
        // builds the select text from this same list.
        return query.getSelectFields();
    }

    /**
     * Builds the editor model from three node sequences, select, where and having, each parsed by
     * ExpressionService from the text returned by the matching getter; each getter resolves the
     * view and the SQL query again.
     */
    public SQLQueryModel getExpressions(String businessViewClientId, String queryID)
    {
        ExpressionService es = ExpressionService.getInstance();
        return new SQLQueryModel(es.getExprNodeSequence(this.getSelectExpression(businessViewClientId, queryID)), es
                .getExprNodeSequence(this.getWhereExpression(businessViewClientId, queryID)), es.getExprNodeSequence(this
                .getHavingExpression(businessViewClientId, queryID)));
    }

    public String getSelectExpression(String businessViewClientId, String queryID)
    {
        List<AbstractFieldBO> fields = getSelectedFieldsOfQuery(businessViewClientId, queryID);
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // Collects the selected fields as items of one Expression owned by the view's id and
        // returns its text, so the select part is produced by Expression and not assembled here.
        Expression expression = new Expression("", bo.getId());
        for (AbstractFieldBO field : fields) {
            expression.addExpressionItem(field);
        }
        return expression.getExpressionText();
    }

    public String getWhereExpression(String businessViewClientId, String queryID)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = getSQLQueryById(bo, queryID);
        return query.getWherePartExpressionText();
    }

    public void setWhereExpression(String businessViewClientId, String queryID, String expText)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        AbstractQuery querytmp = bo.getQueryById(queryID);
        // Java queries accept a where text directly; every other type goes through
        // getSQLQueryById, so it must be a SQL query or TYPE_ERROR is thrown.
        if(querytmp instanceof JavaQuery){
            ((JavaQuery)querytmp).setWherePartExpressionText(expText);
        }else{
            SQLQuery query = getSQLQueryById(bo, queryID);
            query.setWherePartExpressionText(expText);            
        }

    }
    
    public String getHavingExpression(String businessViewClientId, String queryID)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = getSQLQueryById(bo, queryID);
        return query.getHavingPartExpressionText();
    }

    public void setHavingExpression(String businessViewClientId, String queryID, String expText)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = getSQLQueryById(bo, queryID);
        query.setHavingPartExpressionText(expText);
    }

    public String saveAs(String businessViewClientId, String parentId, String name, String alias, String desc)
    {
        // Saves the session view as a new catalog element under parentId, then logs a create entry
        // typed by the query kind, and returns the view's id as it stands after saving.
        ICatalogElement catalog = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(parentId);
        // The parent must exist and the current user must hold WRITE on it; both checks run before
        // the session view is even looked up.
        if(catalog == null)throw new BOFException(GaltaNorErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(catalog.getId(), PurviewType.WRITE);
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        bo.saveAs(parentId, name, alias, desc);
        String logDetail = "";
        // Only the five listed query types produce a log entry; any other value is saved without
        // one.
        switch(bo.getQueryType()){
        case BUSINESS_VIEW: //可视化查询
            // The full catalog path is read after saveAs, so it reflects where the view has just
            // been placed.
            logDetail = "{可视化查询名称:"+bo.getAlias()+";可视化查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_CREATE, logDetail);
            break;
        case TEXT_BUSINESS_VIEW://SQL查询
            logDetail = "{SQL查询名称:"+bo.getAlias()+";SQL查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.TEXT_BUSINESS_VIEW_CREATE, logDetail);
            break;
        case RAWSQL_BUSINESS_VIEW://原生SQL查询
            logDetail = "{原生SQL查询名称:"+bo.getAlias()+";原生SQL查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.RAWSQL_BUSINESS_VIEW_CREATE, logDetail);
            break;
        case PROC_BUSINESS_VIEW://存储过程查询
            logDetail = "{存储过程查询名称:"+bo.getAlias()+";存储过程查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.PROC_BUSINESS_VIEW_CREATE, logDetail);
            break;
        case JAVA_BUSINESS_VIEW://Java查询
        	logDetail = "{Java查询名称:"+bo.getAlias()+";Java查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
        	OperationLog.getInstance().addOperationLog(OperationType.JAVA_BUSINESS_VIEW_CREATE, logDetail);
        	break;
        }
        
        return bo.getId();
    }

    public String overwrite(String businessViewClientId, String targetId, String desc)
    {
        // Writes the session view over the saved view targetId, or over its own id when targetId
        // is null, then updates the catalog element's name and description and logs an update
        // entry by query kind.
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        if (null == targetId) {
            targetId = bo.getId();
        } else{
        	BusinessViewBO targetBO = null;
        	// Before another view is overwritten, that target is fetched and must pass
        	// assertDeletable; the finally hands it back to BusinessViewBOPool whether or not the
        	// check throws.
        	try {
				targetBO = getBusinessViewBOById(targetId);
				targetBO.assertDeletable();
			}finally{
				if (targetBO != null)
					BusinessViewBOPool.getInstance().returnObject(targetId, targetBO);
			}
        }

        // A null desc keeps the view's current description, and that description is also written
        // to the catalog element below.
        if (null == desc) {
            desc = bo.getDesc();
        }
        bo.setDesc(desc);
        bo.overwrite(targetId);
        // The catalog element takes the session view's alias, so after overwriting another view,
        // the target shows the source's alias.
        GaltaNorModule.getInstance().getCatalogTreeModule().updateCatalogElement(targetId, bo.getAlias(), desc);

        String logDetail = "";
        switch(bo.getQueryType()){
        case BUSINESS_VIEW: //可视化查询
            logDetail = "{可视化查询名称:"+bo.getAlias()+";可视化查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_UPDATE, logDetail);
            break;
        case TEXT_BUSINESS_VIEW://SQL查询
            logDetail = "{SQL查询名称:"+bo.getAlias()+";SQL查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.TEXT_BUSINESS_VIEW_UPDATE, logDetail);
            break;
        case RAWSQL_BUSINESS_VIEW://原生SQL查询
            logDetail = "{原生SQL查询名称:"+bo.getAlias()+";原生SQL查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.RAWSQL_BUSINESS_VIEW_UPDATE, logDetail);
            break;
        case PROC_BUSINESS_VIEW://存储过程查询
            logDetail = "{存储过程查询名称:"+bo.getAlias()+";存储过程查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.PROC_BUSINESS_VIEW_UPDATE, logDetail);
            break;
        case JAVA_BUSINESS_VIEW://Java查询
        	logDetail = "{Java查询名称:"+bo.getAlias()+";Java查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
        	OperationLog.getInstance().addOperationLog(OperationType.JAVA_BUSINESS_VIEW_UPDATE, logDetail);
        	break;
        }
                
        return bo.getId();
    }

    public void delete(String businessViewClientId, String ceshi)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // Deletes the saved view that the session copy refers to, addressed by its persistent id.
        delete(bo.getId());
    }
    /**
     * Keeps this overload out of the published web-service interface.
     */
    @WebMethod(exclude=true)
    public void delete(String vid){
    	// Pooled copies of the view are cleared before its catalog element is deleted.
    	BusinessViewBOPool.getInstance().cleanInvalidateObjects(vid);
    	GaltaNorModule.getInstance().getCatalogTreeModule().deleteCatalogElement(vid);
    }

    /**
     * 加载此视图的关系图
     * 
     * @param businessViewClientId
     * @param queryID
     * @return
     */
    public List refreshRelationGraph(String businessViewClientId, String queryID)
    {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        // The query is cast directly, so this works only for SQL queries and fails with
        // ClassCastException otherwise.
        SQLQuery query = (SQLQuery) bo.getQueryById(queryID);
        List list = query.refreshRelationGraph();
        return list;
    }

    /**
     * 根据可视化查询ID打开查询对象
     * 
     * @param businessViewId
     * @return
     */
    public Object[] openBusinessView(String businessViewId)
    {
        // Opens a saved view for editing: the status is read from the catalog tree, the view is
        // loaded, stored under a new client id, and the open is logged. Returns the client id, the
        // data source id, the query map, the status name and the client config.
        ResourceStatus resStatus = GaltaNorModule.getInstance().getCatalogTreeModule().getResourceTreeNodeStatus(businessViewId);
        BusinessViewBO bo = new BusinessViewBO(businessViewId, false);
        String businessViewClientId = UUIDGenerator.generate();
        GaltaNorModule.getInstance().getStateModule().setSessionAttribute(businessViewClientId, bo);
        // dsid stays null when the loaded view has no data source.
        String dsid = bo.getDataSource() == null ? null : bo.getDataSourceID();
       

        Map<String, AbstractQuery> queries =  bo.getQueries();
        String logDetail = "";
        switch(bo.getQueryType()){
        case BUSINESS_VIEW: //可视化查询
            logDetail = "{可视化查询名称:"+bo.getAlias()+";可视化查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_SEARCH, logDetail);
            break;
        case TEXT_BUSINESS_VIEW://SQL查询
            logDetail = "{SQL查询名称:"+bo.getAlias()+";SQL查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.TEXT_BUSINESS_VIEW_SEARCH, logDetail);
            break;
        case RAWSQL_BUSINESS_VIEW://原生SQL查询
            logDetail = "{原生SQL查询名称:"+bo.getAlias()+";原生SQL查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.RAWSQL_BUSINESS_VIEW_SEARCH, logDetail);
            break;
        case PROC_BUSINESS_VIEW://存储过程查询
            logDetail = "{存储过程查询名称:"+bo.getAlias()+";存储过程查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.PROC_BUSINESS_VIEW_SEARCH, logDetail);
            break;
        case JAVA_BUSINESS_VIEW://Java查询
            logDetail = "{Java查询名称:"+bo.getAlias()+";Java查询ID:"+bo.getId()+";路径:"+GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId())+"}";
            OperationLog.getInstance().addOperationLog(OperationType.JAVA_BUSINESS_VIEW_SEARCH, logDetail);
            // For a Java query, the returned data source id is replaced by the id of the catalog
            // parent of its Java query definition.
            JavaQuery javaQuery = (JavaQuery) bo.getMainQuery();
            dsid = GaltaNorModule.getInstance().getCatalogTreeModule().getParentCatalogElement(javaQuery.getJavaQueryDefineId()).getId();
            break;
        }
        
        return new Object[]{ businessViewClientId, dsid, queries,resStatus.name(),bo.getClientConfig() };
    }

    public String getDataSourceId(String businessViewId) {
        // The argument is looked up as a session client id, not as a persistent view id.
        return this.getBusinessViewBOByClientId(businessViewId).getDataSourceID();
    }

    /**
     * 获取自定义字段信息
     * 
     * @param businessViewClientId
     * @return
     */
    public List<BusinessViewCalcFieldBO> getBusinessViewCalcFieldList(String businessViewClientId)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return bo.getBusinessViewCalcFields();
    }

    /**
     * 根据用户计算字段ID获取计算字段信息
     * 
     * @param businessViewClientId
     * @param fieldID
     * @return
     */
    public BusinessViewCalcFieldBO getBusinessViewCalcFieldInfo(String businessViewClientId, String fieldID)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return bo.getBusinessViewCalcField(fieldID);
    }

    /**
     * 创建用户自定义字段
     */
    public String createBusinessViewCalcField(String businessViewClientId, String name, String alias, String type,
            String format, String desc, String expr, String consition, String takePartInGroup, boolean buildSql)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        // The arguments are passed in the BusinessViewBO's own order: desc and expr move ahead of
        // format, and type comes after format. Changing either signature must keep this mapping.
        return bo.createBusinessViewCalcField(name, alias, desc, expr, format, type, takePartInGroup, buildSql);
    }

    /**
     * 更新用户自定义字段
     */
    public void updateBusinessViewCalcField(String businessViewClientId, String fieldID, String name, String alias,
            String type, String format, String desc, String expr, String condition, String takePartInGroup,
            boolean buildSql)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        // Same argument mapping as createBusinessViewCalcField, with fieldID placed first.
        bo.updateBusinessViewCalcField(fieldID, name, alias, desc, expr, format, type, takePartInGroup, buildSql);
    }

    /**
     * 删除用户自定义字段
     * 
     * @param businessViewClientId
     * @param fieldID
     */
    public void deleteBusinessViewCalcField(String businessViewClientId, String fieldID)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        bo.removeBusinessViewCalcField(fieldID);
    }

    public List<Parameter> getCustomParams(String businessViewClientId)
    {
       throw new UnsupportedOperationException();
    }

    /**
     * 根据属性或参数更改最后一个输出参数的名称
     * 
     * @param businessViewClientId
     * @param attrid
     * @param paramid
     */
    public void reNameOutputParameters(String businessViewClientId, String attrid, String paramid)
    {
        // Gives the last output parameter the alias of business attribute attrid and marks it
        // non-public. Nothing changes when the attribute or parameter is not found, when the view
        // has no output parameters, or when the parameter reports checkCombinPara. With three
        // output parameters, the one at index 2 is changed.
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        List<OutputParameter> ops = bo.getOutputParameters();

        BusinessAttribute ba = BusinessThemeService.getInstance().getBusinessAttributeByID(attrid);
        Parameter pa = ParamService.getInstance().getParamById(paramid);
        if (ba == null || pa == null || ops.size() == 0 || pa.checkCombinPara())
            return;
        OutputParameter temp = ops.get(ops.size() - 1);
        temp.setPublicParam(false);
        temp.setAlias(ba.getAlias());
    }

    /**
     * 获取所有输出参数信息
     * 
     * @return
     */
    public List<OutputParameter> getOutputParameters(String businessViewClientId)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return bo.getOutputParameters();
    }

    /**
     * 根据参数ID获取
     * 
     * @param paramId
     * @return
     */
    public OutputParameter getOutputParameterByID(String businessViewClientId, String paramId)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        OutputParameter rtn = bo.getOutputParameterById(paramId);
        return rtn;
    }

    public String createOutputParameter(String businessViewClientId, String name, String alias, String desc)
    {
       throw new UnsupportedOperationException();
    }

    public void removeOutputParameter(String businessViewClientId, String outputParamId)
    {
       throw new UnsupportedOperationException();
    }

    /**
     * 设置输出参数的相关信息
     * 
     * @param paramId
     * @param propertyName
     * @param propertyValue
     */
    public void setOutputParamInfo(String businessViewClientId, String paramId, String propertyName, String propertyValue)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        // The parameter found by id is cast to OutputParameter, so an id that resolves to another
        // parameter type fails with ClassCastException before any property is set.
        OutputParameter tmp = ((OutputParameter) (bo.searchParameter(paramId)));
        invokeObjSetProperty(tmp, propertyName, propertyValue);
    }

    public void setOutputParamInfoByParam(String businessViewClientId, String outputParamId, String paramId)
    {
       throw new UnsupportedOperationException();
    }

    public void addParamToOutputParam(String businessViewClientId, String paramId, String outputParameterId)
    {
       throw new UnsupportedOperationException();
    }

    public void removeParamToOutputParam(String businessViewClientId, String paramId, String outputParameterId)
    {
       throw new UnsupportedOperationException();
    }

    public List<Parameter> getAllParameters(String businessViewClientId)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @param businessViewClientId
     * @return
     */
    public Map<String, AbstractQuery> getQueries(String businessViewClientId)
    {
        return this.getBusinessViewBOByClientId(businessViewClientId).getQueries();
    }

    public Parameter getCustomParam(String businessViewClientId, String customParamID)
    {
       throw new UnsupportedOperationException();
    }

    public void deleteCustomParam(String businessViewClientId, String customParamID)
    {
       throw new UnsupportedOperationException();
    }
    
    public void updateCustomParam(String businessViewClientId, String customParamId, String alias,String desc,
	    ValueType type, ParamExprType standByType, String standByValue,
	    ParamExprType defaultType, String defaultValue, boolean display, boolean manual,
	    ComponentType componentType, String componentDefine)
    {
       throw new UnsupportedOperationException();
    }

    public String createCustomParam(String businessViewClientId, String name, String alias, String desc, ValueType type, ParamExprType standByType,
            String standByValue, ParamExprType defaultType, String defaultValue, boolean display, boolean manual,
            ComponentType componentType, String componentDefine)
    {
       throw new UnsupportedOperationException();
    }

    public void setSelectFieldInfo(String businessViewClientId, String queryID, String fieldID, String alias,
            AggregateMethod aggregateMethod, String format)
    {
        // Updates the select field's alias, aggregate and format on the SQL query; then, for the
        // main query only, keeps the matching output field's data type in step with the aggregate.
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = getSQLQueryById(bo, queryID);
        query.setSelectFieldInfo(fieldID, alias, aggregateMethod, format);
        // Identity comparison with the view's main query object; queries other than the main query
        // leave the output fields untouched.
        if(bo.getMainQuery() == query){
            for(BusinessViewOutputFieldBO fieldBO : bo.getOutputFieldList()){
                // Only the first output field that references fieldID is adjusted; the break after
                // the switch ends the search.
                if(fieldBO.getReferencedFieldId().equals(fieldID)){
                    // Counting aggregates force INTEGER, and any other aggregate restores the
                    // source field's type from MetaDataRuntimeContext. Example: a text field set
                    // to COUNT is output as INTEGER, and switching it to another method gives it
                    // the text type again.
                    switch (aggregateMethod) {
                    case COUNT:
                    case DISTINCT_COUNT:
                        fieldBO.setDataType(ValueType.INTEGER);
                        break;
                    default:
                        AbstractFieldBO abstractField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldID);
                        ValueType originalType = abstractField.getDataType();
                        fieldBO.setDataType(originalType);
                        break;
                    }
                    break;
                }
            }
        }
    }

    public AbstractFieldBO getSelectFieldInfo(String businessViewClientId, String queryID, String fieldID)
    {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        SQLQuery query = getSQLQueryById(bo, queryID);
        return query.getSelectField(fieldID);
    }

    public void closeBusinessView(String businessViewClientId) {
        BusinessViewBO bo = null;
        // Tolerates an unknown or already closed client id: the lookup failure is swallowed and
        // the session entry is removed regardless. Only a found view closes its kept connection
        // and goes back to BusinessViewBOPool under its persistent id.
        try {
            bo = this.getBusinessViewBOByClientId(businessViewClientId);
        } catch (Exception e) {}
        // Removal happens before the pool return, so once the object is back in the pool, this
        // client id no longer reaches it.
        GaltaNorModule.getInstance().getStateModule().removeSessionAttribute(businessViewClientId);

        if (bo != null) {
            bo.closeKeepConnection();
            BusinessViewBOPool.getInstance().returnObject(bo.getId(), bo);
        }
    }

    public List<WarningBean> getWarnings(String businessViewClientId) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        // Wraps each WarningBO of the view in a WarningBean; an empty warning list gives an empty
        // result.
        List<WarningBean> result = new ArrayList<WarningBean>();
        for(WarningBO warnBo : bo.getWarnings()){
            result.add(new WarningBean(warnBo));
        }
        return result;
    }

    public String createWarning(String businessViewClientId, String name, String expr, String format) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return bo.createWarning(name, expr, format);
    }

    public boolean removeWarning(String businessViewClientId, String warnId) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return bo.removeWarning(warnId);
    }
    public WarningBean getWarning(String businessViewClientId, String warnId) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return new WarningBean(bo.getWarning(warnId));
    }

    public void updateWarning(String businessViewClientId, String warnId, String name, String expr, String format) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        bo.updateWarning(warnId, name, expr, format);
    }

    public String getMultiHeaders(String businessViewClientId) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return bo.getMultiHeaders();
    }

    public void setMultiHeaders(String businessViewClientId, String multiHeaders) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        bo.setMultiHeaders(multiHeaders);
    }

    public String getParamLayout(String businessViewClientId) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        return bo.getParamLayout();
    }

    public void setParamLayout(String businessViewClientId, String paramLayout) {
        BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
        bo.setParamLayout(paramLayout);
    }

    private boolean isFuncTypeAccssible(FunctionType funcType){
        IUserManagerModule userManagerModule = GaltaNorModule.getInstance().getUserManagerModule();
        return userManagerModule.isCurUserFuncTypeAccessible(funcType.name());
    }

    public BizViewPermissionModel getPermission(boolean doOpen, String vid) {
        // Fills five query-kind flags from the current user's function rights; READ and WRITE on
        // view vid are checked only when doOpen is true, and otherwise stay as the model's
        // defaults.
        BizViewPermissionModel permission = new BizViewPermissionModel();
        permission.setTextQuery( isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_SQLQUERY) );
        permission.setRawSqlQuery( isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_RAWSQLQUERY) );
        permission.setBizViewManager( isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_VISUALQUERY) );
        permission.setProcQuery( isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_PROCEDUREQUERY) );
        permission.setJavaQuery( isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_JAVAQUERY));
        if(doOpen){
        	ICatalogTreeModule treeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
            permission.setRead(treeModule.isAccessible(vid, PurviewType.READ));
            permission.setWrite(treeModule.isAccessible(vid, PurviewType.WRITE));
        }
        return permission;
    }

	public void bindParamToProcParam(String businessViewClientId,
			String queryID, String basicProcParamId, String paramId) {
		BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		// For any query type other than a procedure query, the binding request is ignored without
		// error; bindParamToJavaParam does the same for Java queries.
		if(query instanceof ProcedureQuery){
			((ProcedureQuery)query).bindParamToProcParam(basicProcParamId, paramId);
		}
	}

	public void bindParamToJavaParam(String businessViewClientId,
			String queryID, String basicProcParamId, String paramId) {
		BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		if(query instanceof JavaQuery){
			((JavaQuery)query).bindParamToJavaParam(basicProcParamId, paramId);
		}
	}
	
	public List<BasicProcedureParam> getProcParams(
			String businessViewClientId, String queryID) {
		BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		if(query instanceof ProcedureQuery){
			return ((ProcedureQuery)query).getProcParams();
		}
		// Returns null, not an empty list, for queries that are not procedure queries.
		return null;
	}

	public Map<String,String> getParamMap(
			String businessViewClientId, String queryID) {
		BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		// Procedure and Java queries each supply their own parameter map; every other type yields
		// null.
		if(query instanceof ProcedureQuery){
			return ((ProcedureQuery)query).getParamMap();
		}
		if(query instanceof JavaQuery){
			return ((JavaQuery)query).getParamMap();
		}
		return null;
	}
	
	public List<NameValuePair> getAllTransformRules(){
		List<TransformRule> rules = MetaDataServiceImpl.getInstance().getAllTransformRules();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		Iterator<TransformRule> iter = rules.iterator();
		while(iter.hasNext()){
			TransformRule rule = iter.next();
			String alias = rule.getAlias();
			// Each rule becomes an id/label pair, labelled by its alias, or by its name when the
			// alias is null or empty.
			if(StringUtil.isNullOrEmpty(alias))alias = rule.getName();
			NameValuePair pair = new NameValuePair(rule.getId(),alias);
			pairs.add(pair);
		}
		return pairs;
	}
	
	public List<NameValuePair> getAllTransformRulesByDataSourceId(String dataSourceId){
	    // Same pairing as getAllTransformRules, limited to the rules MetaDataServiceImpl returns
	    // for dataSourceId.
	    List<TransformRule> rules = MetaDataServiceImpl.getInstance().getAllTransformRulesByDataSourceId(dataSourceId);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        Iterator<TransformRule> iter = rules.iterator();
        while(iter.hasNext()){
            TransformRule rule = iter.next();
            String alias = rule.getAlias();
            if(StringUtil.isNullOrEmpty(alias))alias = rule.getName();
            NameValuePair pair = new NameValuePair(rule.getId(),alias);
            pairs.add(pair);
        }
        return pairs;
	}

	public void insertAudit(String id, String auditType, String status) {
		// A null status is passed on as null, while auditType and a non-null status must be exact
		// enum constant names, or valueOf throws IllegalArgumentException.
		ResAuditStatus rs = status == null ? null : ResAuditStatus.valueOf(status);
		ResAuditBO.getInstance().insertAudit(id, ResAuditType.valueOf(auditType), rs);
	}

	public void ignorePermissionAndStatus(boolean enabled) {
		// Turning the bypass on requires the current user's avoid-audit right; turning it off is
		// allowed for anyone.
		if (enabled && !ResAuditBO.getInstance().isCurrentUserHasAvoidAudit())
			throw new BOFException(GaltaNorErrorCode.NO_PERMISSION);
		// The flag is kept in session state as a Boolean under the key
		// "IgnorePermissionAndStatus".
		GaltaNorModule.getInstance().getStateModule().setSessionAttribute("IgnorePermissionAndStatus", enabled) ;
	}

	/**
	 * 检查 SQL 查询到的输出字段。
	 * 
	 * @param businessViewClientId
	 * 				可视化查询的客户端 ID
	 * @return 检查结果
	 */
	public String checkOutputFields(String businessViewClientId) {
		BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
		return bo.checkOutputFields();
	}
	
	/**
	 * 获取一个格式化的SQL语句。
	 * 
	 * @param businessViewClientId
	 * 				可视化查询的客户端 ID
	 * @return
	 */
	public String getFormatedSqlString(String businessViewClientId) {
		BusinessViewBO bo = this.getBusinessViewBOByClientId(businessViewClientId);
		String ret = "";
		
		// For a raw SQL main query, the stored text is used verbatim; for other views, the SQL
		// comes from the view's expression text.
		if(bo.getMainQuery()!=null && bo.getMainQuery() instanceof RawSqlQuery) {
			ret = ((RawSqlQuery)bo.getMainQuery()).getExpressionText();
		}else {
			ret = bo.getExpression().getExpressionText();
		}
		// Either source goes through SqlText before returning, so callers always get the
		// reformatted text.
		ret = (new SqlText(ret)).format();

		return ret;
	}


	/**
	 * 根据存储过程ID获取数据库中属于需要的存储过程的catalogtree
	 *  newTree[0]->数据源节点
	 *  newTree[1]->当前bvBO所对应的存储过程对象
	 *  newTree[2]->该存储过程已有的子树结构
	 * @param dsId
	 * @param procId
	 * @return
	 */
	public List getBusinessViewCatalogTreeByProcedureId(String dsId,String procId){
		// Returns a three-element list: the data source element, the procedure element, and the
		// procedure's child elements as one nested list. REF access is asserted on the data source
		// only, and a missing data source or procedure throws its own not-exists error.
		List result = new ArrayList();
		ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		ICatalogElement dsElement = catalogTreeModule.getCatalogElementById(dsId);
		if(dsElement == null)throw new BOFException(GaltaNorErrorCode.META_DATASOURCE_NOT_EXIST);
    	catalogTreeModule.assertAccessible(dsElement.getId(), PurviewType.REF);
    	result.add(dsElement);
		
    	ICatalogElement procElement = catalogTreeModule.getCatalogElementById(procId);
    	if(procElement == null)throw new BOFException(GaltaNorErrorCode.META_PROC_NOT_EXISTS);
    	result.add(procElement);
    	result.add(catalogTreeModule.getChildElements(procElement.getId()));

		return result;
	}


	/**
	 * 根据数据源ID返回可视化查询使用的catalogtree：
	 * 数据源节点、其子节点、参数节点、业务主题和函数节点、用户属性节点、
	 * 以及非Sybase数据源时的默认文件夹和个人文件夹。
	 * @param dsId
	 * @return
	 */
	public List getBusinessViewCatalogTree(String dsId) {
    	// Element order in the result: the data source, its children as one nested list, PARAMS if
    	// present, business-theme and function roots in root order, USER_PROPERTIES if present,
    	// then the default and personal folders.
    	List result = new ArrayList();
    	ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
    	ICatalogElement dsElement = catalogTreeModule.getCatalogElementById(dsId);
    	if(dsElement == null)throw new BOFException(GaltaNorErrorCode.META_DATASOURCE_NOT_EXIST);
    	catalogTreeModule.assertAccessible(dsElement.getId(), PurviewType.REF);
    	result.add(dsElement);
    	result.add(catalogTreeModule.getChildElements(dsElement.getId()));
    	
    	IDataSource ds = GaltaNorDAOFactory.getDataSourceDAO().load(dsId);
    	// A data source that cannot be loaded counts as non-Sybase, so its folders are still
    	// included.
    	boolean isSybase = ds!=null && ds.getDriverType() == DBType.SYBASE;
    	ICatalogElement tempElement = catalogTreeModule.getCatalogElementById("PARAMS");
    	if(tempElement != null)
    		result.add(tempElement);
    	
    	//查找根节点
    	ICatalogElement rootFolder=null,selfFolder=null;
    	for(ICatalogElement element : catalogTreeModule.getRootElements()){
    		try {
				// valueOf throws IllegalArgumentException for a root type that is not a
				// CatalogElementType constant; the empty catch below skips such roots.
				switch(CatalogElementType.valueOf(element.getType())){
            		case BUSINESS_THEMES:
					case FUNCTIONS:
					case DB_FUNCTIONS:
	    				result.add(element);
						break;
					case DEFAULT_TREENODE:
						// For Sybase sources, both folders stay null and are left out; if several
						// roots share a folder type, the last one wins.
						if(!isSybase)
							rootFolder = element;
						break;
					case SELF_TREENODE:
						if(!isSybase)
							selfFolder = element;
						break;						
            		default:break;
				}
    		} catch (IllegalArgumentException e) {
    			
			}
    	}
    	
    	tempElement = catalogTreeModule.getCatalogElementById("USER_PROPERTIES");
    	if(tempElement != null)
    		result.add(tempElement);
    	if(rootFolder != null)
    		result.add(rootFolder);
    	if(selfFolder != null)
    		result.add(selfFolder);
		return result;
	}
    
	/**
	 * 根据主题Id返回catalogtree，仅含有当前主题节点：
	 * 主题节点、其子节点、参数节点、函数节点、用户属性节点。
	 * @param bizThemeId
	 * @return
	 */
	public List getBusinessViewByBizThemeCatalogTree(String bizThemeId) {
    	// Like getBusinessViewCatalogTree, but rooted at a business theme, with no business-theme
    	// roots and no default or personal folders.
    	List result = new ArrayList();
    	ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
    	ICatalogElement bizElement = catalogTreeModule.getCatalogElementById(bizThemeId);
    	if(bizElement == null)throw new BOFException(GaltaNorErrorCode.META_BIZ_THEME_NOT_EXIST);
    	catalogTreeModule.assertAccessible(bizElement.getId(), PurviewType.REF);
    	result.add(bizElement);
    	result.add(catalogTreeModule.getChildElements(bizElement.getId()));
    	
    	ICatalogElement tempElement = catalogTreeModule.getCatalogElementById("PARAMS");
    	if(tempElement != null)
    		result.add(tempElement);
    	
    	//查找根节点
    	for(ICatalogElement element : catalogTreeModule.getRootElements()){
    		// Only function roots are taken here; roots of unknown type are skipped as in
    		// getBusinessViewCatalogTree.
    		try {
    			switch(CatalogElementType.valueOf(element.getType())){
					case FUNCTIONS:
					case DB_FUNCTIONS:
	    				result.add(element);
						break;
            		default:break;
				}
    		} catch (IllegalArgumentException e) {
    			
			}
    	}
    	
    	tempElement = catalogTreeModule.getCatalogElementById("USER_PROPERTIES");
    	if(tempElement != null)
    		result.add(tempElement);
		return result;
	}
    
	/**
	 * 传入数据源ID返回catalogtree,仅仅把系统预置的一些树结构显示出来：
	 * 数据源节点、其子节点、业务主题和函数节点、用户属性节点、参数节点。
	 * @param dsId
	 * @return
	 */
	public List getSystemResourceTree(String dsId) {
    	// Same data-source rooting as getBusinessViewCatalogTree, without the folders or the
    	// Sybase check.
    	List result = new ArrayList();
    	ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
    	ICatalogElement dsElement = catalogTreeModule.getCatalogElementById(dsId);
    	if(dsElement == null)throw new BOFException(GaltaNorErrorCode.META_DATASOURCE_NOT_EXIST);
    	catalogTreeModule.assertAccessible(dsElement.getId(), PurviewType.REF);
    	result.add(dsElement);
    	result.add(catalogTreeModule.getChildElements(dsElement.getId()));
    	
    	//查找根节点
    	for(ICatalogElement element : catalogTreeModule.getRootElements()){
    		try {
    			switch(CatalogElementType.valueOf(element.getType())){
					case BUSINESS_THEMES:
					case FUNCTIONS:
					case DB_FUNCTIONS:
	    				result.add(element);
						break;
            		default:break;
				}
    		} catch (IllegalArgumentException e) {
    			
			}
    	}
    	
    	// USER_PROPERTIES comes before PARAMS here, the reverse of the order in the other tree
    	// methods.
    	ICatalogElement tempElement = catalogTreeModule.getCatalogElementById("USER_PROPERTIES");
    	if(tempElement != null)
    		result.add(tempElement);
    	
    	tempElement = catalogTreeModule.getCatalogElementById("PARAMS");
    	if(tempElement != null)
    		result.add(tempElement);
		return result;
	}


	/**
	 * 如果是权限树的Id,那么返回它的dataSourceID
	 * 按照节点类型的不同,返回值的含义有以下两种：
	 * A：返回的值是dataSourceID
	 * B: 返回值是ALL_DATASOURCE,表明此节点无需判断数据源ID
	 * 
	 * 注意调用点妥善处理空指针。
	 * @param nodeId
	 * @return
	 */
	public String getDataSourceIdByTreeId(String nodeId) {
    	// Maps a catalog node to the data source id it belongs to. Returns null for an unknown
    	// node id or an unlisted type.
    	ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
    	ICatalogElement node = catalogTreeModule.getCatalogElementById(nodeId);
    	if(node == null)return null;
    	BusinessView view;
    	// Unlike in the tree builders, no IllegalArgumentException is caught here, so a node whose
    	// type is not a CatalogElementType constant makes this method throw.
    	switch(CatalogElementType.valueOf(node.getType())){
		case BUSINESS_VIEW:
		case RAWSQL_BUSINESS_VIEW:
			// View nodes read the data source from the persisted view record.
			view = GaltaNorDAOFactory.getBusinessViewDAO().load(node.getId());
			return view.getDataSource().getId();
		case DATASOURCE:
            return node.getId();
            
        // Data source, metric data source and union data source nodes are their own answer.
        case METRICDATASOURCE:
            return node.getId();
        case UNIONDATASOURCE:
            return node.getId();
            
		case SCHEMA:	
		case BASETABLE:
		case BASETABLE_REF:
		case BASEVIEW:
		case BASEVIEW_REF:
		case BASEPROCEDURE:
		case PROC_FIELD:
		case FIELD:
		case LINK_VIEWS:
		case LINK_VIEW:
		case CALC_FIELD:
		case CALC_FIELDS:
			// Structural nodes walk up their parents until a data source of any of the three kinds
			// is reached; running off the top of the tree yields null. Example: a field under a
			// table under a schema under a data source reaches that data source after three steps.
			while(node!=null && !node.getType().equals(CatalogElementType.DATASOURCE.name())
			    && !node.getType().equals(CatalogElementType.METRICDATASOURCE.name()) //增加指标库的判断
			    && !node.getType().equals(CatalogElementType.UNIONDATASOURCE.name())){ //增加共享表空间的判断
				node = catalogTreeModule.getParentCatalogElement(node.getId());
			}
			return node==null ? null : node.getId();
		case FILTER:
		case FILTERS:
			while(node!=null && !node.getType().equals(CatalogElementType.DATASOURCE.name())
			    && !node.getType().equals(CatalogElementType.METRICDATASOURCE.name()) //增加指标库的判断
                && !node.getType().equals(CatalogElementType.UNIONDATASOURCE.name())){//增加共享表空间的判断
				node = catalogTreeModule.getParentCatalogElement(node.getId());
				// Filters may sit under a business theme; the walk stops at the first such
				// ancestor and answers with the theme's data source. Example: filter, then FILTERS
				// folder, then theme gives the theme's data source on the second step.
				if(node != null && node.getType().equals(CatalogElementType.BUSINESS_THEME.name()) ){
					BusinessTheme bt = GaltaNorDAOFactory.getBusinessThemeDAO().load(node.getId());
					DataSource ds = bt.getDataSource();
					String dsId = ds.getId();
					return dsId;
				}
			}
			return node==null ? null : node.getId();
		case BUSINESS_THEME:
			// Theme, object and attribute nodes load their persisted record and answer with its
			// data source.
			return GaltaNorDAOFactory.getBusinessThemeDAO().load(nodeId).getDataSource().getId();
		case BUSINESS_OBJECT:
			return GaltaNorDAOFactory.getBusinessObjectDAO().load(nodeId).getDataSource().getId();
		case BUSINESS_ATTRIBUTE:
			return GaltaNorDAOFactory.getBusinessAttributeDAO().load(nodeId).getDataSource().getId();
		case BUSINESS_VIEW_FIELD:
			// A view field's answer comes from its parent view's record.
			node = catalogTreeModule.getParentCatalogElement(node.getId());
			view = GaltaNorDAOFactory.getBusinessViewDAO().load(node.getId());
			return view.getDataSource().getId();
		case PARAM:
		case USER_PROPERTY:
			// Parameter and user-property nodes are not tied to one data source.
			return "ALL_DATASOURCE";
		default:
			return null;
    	}
	}

	/**
	 * 检查子查询（递归）是否引用了指定的查询，引用时返回true
	 * @param businessViewClientId
	 * @param queryId 这个Id可能是任意一个SQLQuery;
	 * @param subQueryId
	 * @return
	 */
	public boolean checkNotLoop(String businessViewClientId,String queryId,String subQueryId){
		// Returns true when subQueryId itself equals queryId, or when any sub-query nested in its
		// expression, at any depth, has that id.
		AbstractQuery subQuery = this.getQuery(businessViewClientId, subQueryId);
		return this.checkNotLoopByQuery(subQuery,queryId);
	}

	private boolean checkNotLoopByQuery(AbstractQuery subQuery, String queryId) {
		boolean isNotLoop = false;
		// A direct id match ends the search with true before the expression is examined.
		if(StringUtil.equals(subQuery.getId(), queryId)){
			return true;
		}

		isNotLoop = checkNotLoopByExpression(subQuery.getExpression(),queryId);
		
		return isNotLoop;
	}
	
	
	
	private boolean checkNotLoopByExpression(Expression expression,String queryId){
		
		boolean isNotLoop = false;
		
		// Walks the expression's items: nested Expressions are searched recursively, and each
		// SubQueryItem restarts the check on its own query. Example: with queryId Q1, a Q2
		// containing sub-query Q3 whose expression contains Q1 yields true. The first hit returns
		// at once, and no hit gives false.
		List<IExpressionItem> expressionItems = expression.getExpressionItems();
		for(int i=0;i<expressionItems.size();i++){
			IExpressionItem item = expressionItems.get(i);
			
			if(item instanceof Expression){
				Expression expressionItem = (Expression)item;
				isNotLoop = checkNotLoopByExpression(expressionItem, queryId);
				if(isNotLoop){
					return isNotLoop;
				}
			}
			
			if(item instanceof SubQueryItem){
				SubQueryItem queryItem = (SubQueryItem)item;
				isNotLoop = checkNotLoopByQuery(queryItem.getQuery(), queryId);
				if(isNotLoop){
					return isNotLoop;
				}
			}
			
		}
		
		return isNotLoop;
	}
	
	public boolean isAccessibleDBFunctionNode(String nodeId, String checkDbType){
		String typeFromID = "";
		// Compares the second dot-separated segment of nodeId with checkDbType, ignoring case; for
		// example, "x.typeA.y" matches "TYPEA". An id without a dot matches no non-empty type.
		String[] ids = nodeId.split("\\.");
		if(ids.length>=2){
			typeFromID = ids[1];
		}
		return typeFromID.equalsIgnoreCase(checkDbType);
	}

	/**
	 * 检查文本查询是否合法，至少需要一条以 select、sel 或 with 开头的语句，否则抛出异常。
	 * 
	 * @param sql
	 * 				文本查询的 SQL
	 */
	public void checkTextQueryValid(String sql) {
		// Only screens the text and stores nothing; BUSINESSVIEW_SELECT_FIELD_NULL is thrown when
		// no statement qualifies.
		splitExp(sql);
	}
	
    private void splitExp(String sql) {
        // Statements are split at each semicolon, which also consumes any spaces and one line
        // break right after it, so "set x=1;\nselect a from t" yields "set x=1" and "select a from
        // t".
        String[] sqlList = sql.split(";(( )*(\\n|\\r))?");
        int len  = sqlList.length;
        for(int i = 0 ; i < len ; i ++){
            String sqlStr = sqlList[i].trim().toLowerCase();
            // A statement passes when, trimmed and lower-cased, it starts with select, sel or
            // with, followed by a space or a line feed. So "SELECT a" passes, but a tab or
            // carriage return right after the keyword, or a leading parenthesis, does not. One
            // passing statement is enough.
            if(sqlStr.startsWith("select ") || sqlStr.startsWith("select\n")
            		|| sqlStr.startsWith("sel ") || sqlStr.startsWith("sel\n")
            		|| sqlStr.startsWith("with ") || sqlStr.startsWith("with\n")){
                return;
            }
        }
        throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_SELECT_FIELD_NULL);
    }

	public ArrayList<String> getThemeIdsByBizViewId(String bizViewId) {
		// 从池中借出的对象在返回前需归还
		BusinessViewBO bizViewBO = BusinessViewBOPool.getInstance().borrowObject(bizViewId);
		try{
			ArrayList<String> ret = bizViewBO.getRefThemeIds();
			return ret;
		}finally{
			BusinessViewBOPool.getInstance().returnObject(bizViewId, bizViewBO);
		}
	}

	public String getDataSourceType(String businessViewClientId) {
	       BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
	       // Returns the data source's driver type as its enum constant name.
	       return bo.getDataSource().getDriverType().name();
	}

	/**
	 * 检查子可视化查询（递归）是否引用了主可视化查询
	 * @param mainBizViewClientId	主可视化查询客户端 ID - 就是正在使用的意思
	 * @param subBizViewId			子可视化查询 ID
	 * @return
	 */
	public boolean checkRAWSQLQueryNotLoop(String mainBizViewClientId, String subBizViewId) {
		// Returns true when saved view subBizViewId, through its raw SQL and the raw SQL views
		// referenced from it at any depth, references the session view's business view id. True
		// also comes back without searching when the sub view is deleted, has no main query, or is
		// the session view itself.
		BusinessViewBO mainBizViewBO = getBusinessViewBOByClientId(mainBizViewClientId);
		
		// 如果获取不到主可视化查询就不触发子可视化查询
		if ( mainBizViewBO == null ) {
			return true;
		}
		
		AbstractQuery subQuery = null;
		try{
			BusinessViewBO subBizViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(subBizViewId);
			if ( subBizViewBO != null ) {
				subQuery = subBizViewBO.getMainQuery();
			}
		}catch(BOFException e){
			// Only a deleted sub view is tolerated; any other BOFException from the lookup
			// propagates.
			if(e.getErrorCode().equals(GaltaNorErrorCode.BUSINESSVIEW_VIEW_DELETED)){
				return true;
			}else {
				throw e;
			}
		}
		
		String mainBizViewId = mainBizViewBO.getBusinessViewId();
		if ( subQuery == null || StringUtil.equals(subBizViewId, mainBizViewId) ) {
			return true;
		}
		
		// The sub view's main query must be a RawSqlQuery, since it is cast here; its text is
		// parsed into an Expression owned by the sub view's id, whose items are then searched.
		Expression subQueryExpr = new Expression( ((RawSqlQuery)subQuery).getExpressionText(), subBizViewId );
		
		boolean isNotLoop = checkRAWSQLQueryNotLoopByExpression(subQueryExpr, mainBizViewId);
		
		return isNotLoop;
	}
	
	private boolean checkRAWSQLQueryNotLoopByExpression(Expression subQueryExpr, String mainBizViewId) {
		boolean isNotLoop = false;
		
		List<IExpressionItem> expressionItems = subQueryExpr.getExpressionItems();
		for( int i = 0; i < expressionItems.size(); i ++ ){
			IExpressionItem item = expressionItems.get(i);
			
			if( item instanceof Expression){
				Expression expressionItem = (Expression) item;
				isNotLoop = checkRAWSQLQueryNotLoopByExpression(expressionItem, mainBizViewId);
				if ( isNotLoop ) {
					return isNotLoop;
				}
			}
			
			// Each raw SQL reference either matches the main view's id or has its own text parsed
			// and searched in turn. Example: main M, sub S referencing T, and T referencing M
			// returns true at the second level.
			if ( item instanceof RAWSQLQueryItem ) {
				RAWSQLQueryItem queryItem = (RAWSQLQueryItem) item;
				RawSqlQuery query = (RawSqlQuery) queryItem.getQuery();
				if ( StringUtil.equals(query.getViewId(), mainBizViewId) ) {
					isNotLoop = true;
				} else {
					Expression expr = new Expression( query.getExpressionText(), query.getViewId() );
					isNotLoop = checkRAWSQLQueryNotLoopByExpression(expr, mainBizViewId);
				}
				if( isNotLoop ) {
					return isNotLoop;
				}
			}
		}
		
		return isNotLoop;
	}

	/**
     *开启和关闭KeepConnection
     * @param businessViewClientId
     * @param keepConnection
     */
	public void switchToKeepConnection(String businessViewClientId, boolean keepConnection){
		// The client id is passed to the view together with the flag, besides being used for the
		// lookup.
		getBusinessViewBOByClientId(businessViewClientId).setKeepConnection(businessViewClientId,keepConnection);
	}
	
	/**
	 * 从可视化查询ID中获取 SQL。
	 * 
	 * @param businessViewId
	 * 			可视化查询 ID
	 * @return
	 * 			获取到的 SQL 或 {@literal null}。
	 */
	public String getSQLStringByBusinessViewId(String businessViewId) {
		String clientId = null;
		try{
			// Opens the view in a temporary editing session only to read its SQL; opening also
			// writes an open entry to the operation log.
			Object[] objs = openBusinessView(businessViewId);
			clientId = (String) objs[0];
			
			return getSqlString(clientId);
		} finally {
			// If openBusinessView throws, clientId stays null and nothing is closed; errors from
			// closing are swallowed, so they cannot replace the returned SQL or an exception
			// already in flight.
			if ( clientId != null ) {
				try{
					closeBusinessView(clientId);
				} catch(Exception e) {
				}
			}
		}
	}
	
}
