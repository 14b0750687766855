/*
 * Resolves runtime metadata objects by id: business views, queries, tables, fields, parameters and
 * filters. A business view is found by first scanning session attributes and copying any match
 * into a per-request map kept as a request attribute. If the view is not in that map, it is
 * borrowed from BusinessViewBOPool. The other lookups derive the owning view's id from the object
 * id through TableFieldUtil, then ask that view, and fall back to the DAOs. The single lazily
 * created instance holds no fields of its own; all shared state lives in request and session
 * attributes.
 */
package com.galtanor.statemanager;

import bof.catalogtree.ICatalogElement;
import bof.oltp.GaltaNorModule;
import bof.pool.BusinessViewBOPool;
import bof.state.IStateModule;
import bof.util.ValueType;

import com.galtanor.client.businesstheme.BusinessThemeService;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.AbstractQuery;
import com.galtanor.metadata.AbstractTable;
import com.galtanor.metadata.BasicTableBO;
import com.galtanor.metadata.BusinessAttributeBO;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.TextFieldBO;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;
import com.galtanor.util.ComponentType;
import com.galtanor.util.FieldType;
import com.galtanor.util.ParamExprType;
import com.galtanor.util.ParameterType;
import com.galtanor.util.TableFieldUtil;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 用于缓存各种对象以提高数据访问速度
 */
public class MetaDataRuntimeContext {
	private static MetaDataRuntimeContext _instance ;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MetaDataRuntimeContext getInstance()
	{
		if(_instance==null)
		{
			_instance = new MetaDataRuntimeContext() ;
		}
		return _instance ;
	}
	
	public static final String BUSINESSVIEWPOOL = "businessViewPool";
	public static final String FILTER_MAP = "filterMap";
	
	/**
	 * The map is created on the first access in a request and stored under BUSINESSVIEWPOOL, so
	 * later calls in the same request see and update the same map.
	 */
	private Map<String,BusinessViewBO> getRequestBusinessViewMap()
	{
		Map<String,BusinessViewBO> requestBizViewPool = (Map<String,BusinessViewBO>)GaltaNorModule.getInstance().getStateModule().getRequestAttribute(BUSINESSVIEWPOOL);
		if(requestBizViewPool==null)
		{
			requestBizViewPool = new HashMap<String,BusinessViewBO>()  ;
			GaltaNorModule.getInstance().getStateModule().setRequestAttribute(BUSINESSVIEWPOOL, requestBizViewPool);
		}
		return requestBizViewPool ;
	}
	
	private MetaDataRuntimeContext()
	{
		
	}
	
	/**
	 * Keyed by the view's own id; putting a second view with the same id replaces the first.
	 */
	public synchronized void putRequestBusinessViewBO(BusinessViewBO value)
	{
		getRequestBusinessViewMap().put(value.getId(),value);
	}
	
	/**
	 * The key may differ from value.getId(). An entry stored under a different key is not reached
	 * by removeBusinessViewBOFromMap, which removes by id.
	 */
	public synchronized void putRequestBusinessViewBO(String key , BusinessViewBO value)
	{
		getRequestBusinessViewMap().put(key,value);
	}
	
	public synchronized void removeBusinessViewBOFromMap(BusinessViewBO value)
	{
		getRequestBusinessViewMap().remove(value.getId());
	}
	

	
	/*
	 * 在session属性中查找指定ID的BusinessViewBO
	 */
	private BusinessViewBO findBizViewBOFromSession(String bizViewId)
	{
		// Checks every session attribute, so the cost grows with the number of attributes in the
		// session.
		HttpSession session = GaltaNorModule.getInstance().getStateModule().getSession();
		
		//取属性列表时可能抛出ConcurrentModificationException，因此重试
		Enumeration<String> attributeNames = null;
		// Reads the attribute names up to three times; a third ConcurrentModificationException
		// propagates to the caller.
		try
		{
			attributeNames = session.getAttributeNames();
		}
		catch(java.util.ConcurrentModificationException e)
		{
			try
			{
				attributeNames = session.getAttributeNames();
			}
			catch(java.util.ConcurrentModificationException exp)
			{	
				attributeNames = session.getAttributeNames();
			}
		}
		while(attributeNames!=null && attributeNames.hasMoreElements())
		{
			String name = attributeNames.nextElement();
			Object value = session.getAttribute(name);
			// The first BusinessViewBO whose id equals bizViewId is returned, even if later
			// attributes also match.
			if(value!=null && value instanceof BusinessViewBO&&((BusinessViewBO)value).getId().equals(bizViewId))
			{
				return (BusinessViewBO)value ;
			}
		}
		return null ;
	}
	
	/*
	 * 把session属性中找到的BO放入当前请求的缓存中，
	 * 然后先从请求缓存取，取不到再从池中借
	 */
	private BusinessViewBO getBusinessViewBO(String id) {
		
		// A view found in the session is put into the request map first, so it replaces any entry
		// already stored under that id. A view borrowed from the pool is not put into the request
		// map, so each later lookup that misses borrows again.
		BusinessViewBO ret = null ;
		BusinessViewBO tmpViewBO = findBizViewBOFromSession(id);
		if(tmpViewBO!=null)
		{
			getInstance().putRequestBusinessViewBO(tmpViewBO);
		}
		
		ret =getRequestBusinessViewMap().get(id);
		
		if(ret==null)
		{
			ret = BusinessViewBOPool.getInstance().borrowObject(id);
		}
		return ret ;
	}
	
	/**
	 * The view id is derived from the query id. The view must resolve, because getQueryById is
	 * called on the result without a null check.
	 */
	public AbstractQuery searchQuery(String ID) {
		String tmpId = TableFieldUtil.getBusinessViewIdByQueryId(ID);
		BusinessViewBO tmpView = searchBusinessView(tmpId);
		return tmpView.getQueryById(ID);
	}

	/**
	 * A basic table with this id takes precedence over a business view with the same id. A new
	 * BasicTableBO wrapper is built on every call.
	 */
	public AbstractTable searchInnerTable(String ID) {
		// 常规表格
		BasicTable tmpOriginalTable = GaltaNorDAOFactory.getBasicTableDAO().load(ID);
		if (tmpOriginalTable != null) {
			BasicTableBO tmpInnerTable = new BasicTableBO(tmpOriginalTable);
			return tmpInnerTable;
		}
		// 嵌套查询
		BusinessViewBO tmpInnerTable = searchBusinessView(ID);
		if (tmpInnerTable != null) {
			return tmpInnerTable;
		}
		return null;
	}

	public AbstractFieldBO searchAbstractFieldBO(String ID) {

		FieldType fieldType = TableFieldUtil.parseFieldTypeFromID(ID);
		// When a view-owned field's view is not found, or a business attribute is not found, the
		// case breaks and the lookup falls through to the DAO below. If the view is found but
		// holds no such field, null is returned with no fallback.
		switch (fieldType) {
		case BUSINESSVIEW_CALC_FIELD: {
			String tmpId = TableFieldUtil.getBusinessViewIdByFieldId(ID);
			BusinessViewBO tmpView = searchBusinessView(tmpId);
			if (tmpView != null) {
				return tmpView.getBusinessViewCalcField(ID);
			} else {
				break;
			}
		}
		case BUSINESSVIEW_OUTPUT_FIELD: {
			String tmpId = TableFieldUtil.getBusinessViewIdByFieldId(ID);
			BusinessViewBO tmpView = searchBusinessView(tmpId);
			if (tmpView != null) {
				return tmpView.getOutputFieldById(ID);
			} else {
				break;
			}
		}
		case TEXT_FIELD: {
			// The text after the prefix becomes the text value; for example, "TEXT_FIELD.abc"
			// yields "abc".
			return new TextFieldBO(ID.substring("TEXT_FIELD.".length()));
		}
		case BUSINESS_ATTRIBUTE: {
			String themeName = TableFieldUtil.getThemeNameByBizAttrId(ID);
			// The theme name is taken from the attribute id and mapped to a client id; if there is
			// no client id, the lookup goes to the DAO.
			String themeClientId = BusinessThemeService.getInstance().getThemeClientIDByName(themeName);
			if (themeClientId != null) {
				BusinessAttribute attr = BusinessThemeService.getInstance().getBusinessAttribute(themeClientId, ID);
				if (attr != null) {
					return new BusinessAttributeBO(attr);
				}
			}
			break;
		}
		default: {
			break;
		}
		}
		// Covers unrecognised field types and the cases that broke out above.
		return GaltaNorDAOFactory.getCommonDAO().searchAbstractFieldBO(ID);
	}

	public BusinessViewBO searchBusinessView(String ID) {
		BusinessViewBO tmp1 = getBusinessViewBO(ID);
		return tmp1 ;
	}

	public Parameter searchParameter(String ID) {
		Parameter rtn = null;
		ParameterType paramType = TableFieldUtil.getParamTypeByParamId(ID);
		// OUTPUT parameters are looked up on the owning view, and CUSTOM parameters on that view's
		// workspace. Other ids are built from the catalog tree or loaded from the DAO.
		if (paramType != null && paramType.equals(ParameterType.OUTPUT)) {
			BusinessViewBO businessViewBO = searchBusinessView(TableFieldUtil.getBusinessViewIdByParamId(ID));
			if (businessViewBO != null) {
				rtn = businessViewBO.searchParameter(ID);
			}
		} else if (paramType != null && paramType.equals(ParameterType.CUSTOM)) {
			BusinessViewBO businessViewBO = searchBusinessView(TableFieldUtil.getBusinessViewIdByParamId(ID));
			if (businessViewBO != null) {
				rtn = businessViewBO.getWorkspace().getCustomParam(ID);
			}
		} else {
			// The catalog element must exist, because its name, alias and desc are read without a
			// null check. The parameter is built with MDX default and standby expressions and
			// displayed as an OLAP member parameter with an empty component definition and an
			// unknown value type.
			if (ID.startsWith("APPARAM.")) {
				Parameter p = new Parameter();
				p.setId(ID);
				ICatalogElement element = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(ID);
				p.setName(element.getName());
				p.setAlias(element.getAlias());
				p.setDesc(element.getDesc());
				p.setDefaultType(ParamExprType.MDX);
				p.setStandByType(ParamExprType.MDX);
				p.setComponentType(ComponentType.OLAPMEMBERPARAM);
				p.setComponentDefine("{}");
				p.setDisplay(true);
				p.setType(ValueType.UNKNOWN);
				rtn = p;
			} else {
				rtn = GaltaNorDAOFactory.getParameterDAO().load(ID);
				if (rtn != null) {
					// Calls into the loaded parameter's data source and discards the name, so a
					// loaded parameter must have a non-null data source.
					rtn.getDataSource().getName();
				}
			}
		}
		return rtn;
	}

	/**
	 * Returns the same mutable map for the whole request, creating it on first use; callers keep
	 * their counters in it directly.
	 */
	public Map<String, Integer> getRequestParamIndexCounterMap() {
		String key = "RequestParamIndexCounter";
		IStateModule stateModule = GaltaNorModule.getInstance().getStateModule();
		@SuppressWarnings("unchecked")
		Map<String, Integer> paramIndexCounter = (Map<String, Integer>) stateModule.getRequestAttribute(key);
		if (paramIndexCounter == null) {
			paramIndexCounter = new HashMap<String, Integer>();
			stateModule.setRequestAttribute(key, paramIndexCounter);
		}
		return paramIndexCounter;
	}
	
	/**
	 * 从Session中取过滤器
	 */
	public Filter getFilterFromSession(String filterId){
		// Returns null when the session has no filter map, when the attribute is not a HashMap, or
		// when filterId is absent from the map.
		Filter result = null;
		IStateModule stateModule = GaltaNorModule.getInstance().getStateModule();
        Object attr= stateModule.getSessionAttribute(FILTER_MAP);
        if (attr != null && attr instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String,Filter> map = (HashMap<String, Filter>) attr;
			result = map.get(filterId);
		}
        return result;
	}

}
