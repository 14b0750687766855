/*
 * Singleton pool of BusinessViewBO objects keyed by business view id strings. Every borrow
 * registers the view with MetaDataRuntimeContext. Every return unregisters it, closes its Java
 * query data, and then applies the base return rules. When a resource changes, the views that
 * refer to it are cleaned, and each cleanup also clears the cached SQL result stores for that view
 * id in DBSQLResultStorePool. Size limits come from system config: maxActive defaults to -1 and
 * maxTotal to 300.
 */
package bof.pool;

import bof.oltp.GaltaNorModule;
import bof.repository.IResource;
import bof.util.StringUtil;

import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.SysParams;

import java.util.ArrayList;
import java.util.List;

public class BusinessViewBOPool extends BaseBofObjectPool {
	private static BusinessViewBOPool _instance=new BusinessViewBOPool();
	
	private BusinessViewBOPool(){
		super(BusinessViewBOPoolFactory.getInstance());
	}
	public String getDebugInfo(){
		return super.getDebugInfo();
	}
	public static BusinessViewBOPool getInstance(){
		if(_instance==null){
			_instance=new BusinessViewBOPool();
		}
		return _instance;
	}
	
	public synchronized BusinessViewBO borrowObject(Object key){
		BusinessViewBO ret=(BusinessViewBO)super.borrowObject(key);
		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(ret);
		return ret;
	}
	
	/**
	 * Registers the view on every call, including when the request already holds a cached
	 * instance.
	 */
	public synchronized BusinessViewBO borrowRequestObject(Object key){
		BusinessViewBO ret=(BusinessViewBO)super.borrowRequestObject(key);
		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(ret);
		return ret;
	}
	/**
	 * Unregistering and closing happen before the base return, even when the base then invalidates
	 * the object.
	 */
	public synchronized void returnObject(Object key, Object obj){
		MetaDataRuntimeContext.getInstance().removeBusinessViewBOFromMap((BusinessViewBO)obj);
		BusinessViewBO view=(BusinessViewBO)obj;
		if(view.isJavaQuery()){
			((JavaQuery)view.getMainQuery()).closeJavaQueryData();
		}
		super.returnObject(key, obj);
	}
	
	public void updateResource(IResource resource) {
		// Restricts the referencing documents to business views.
		List<String> filters=new ArrayList<String>();
		filters.add(CatalogElementType.BUSINESS_VIEW.name());
		this.cleanInvalidateObjects(resource,filters);
	}
	
	protected void deleteResource(IResource resource){
		updateResource(resource);
	}
	
	/**
	 * The key is cast to String, so only business view ids can be passed.
	 */
	public synchronized void cleanInvalidateObjects(Object key){
		super.cleanInvalidateObjects(key);
		DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId((String)key);
	}
	@Override
	protected int getMaxActiveSetting() {
		String maxActive=GaltaNorModule.getInstance().getSystemConfigService().getValue(SysParams.BUSINESSVIEWBOPOOL_MAXACTIVE.name());
		// An unset or empty value gives -1. A non-numeric value makes Integer.parseInt throw.
		int ret=StringUtil.isNullOrEmpty(maxActive)?-1:Integer.parseInt(maxActive);
		return ret;
	}
	@Override
	protected int getMaxTotalSetting() {
		String maxTotal=GaltaNorModule.getInstance().getSystemConfigService().getValue(SysParams.BUSINESSVIEWBOPOOL_MAXTOTAL.name());
		int ret=StringUtil.isNullOrEmpty(maxTotal)?300:Integer.parseInt(maxTotal);
		return ret;
	}

}
