/*
 * Singleton pool of DBSQLResultStore objects keyed by DBSQLResultStoreKey. BusinessViewBOPool
 * calls clearInvalidateByBizViewId for each view it cleans, which invalidates every borrowed or
 * idle store built for that view. Size limits come from system config: maxActive defaults to -1
 * and maxTotal to 50.
 */
package bof.pool;

import bof.oltp.GaltaNorModule;
import bof.util.StringUtil;

import com.galtanor.querydata.store.DBSQLResultStore;
import com.galtanor.util.SysParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBSQLResultStorePool extends BaseBofObjectPool {
	private static DBSQLResultStorePool _instance=new DBSQLResultStorePool();
	private DBSQLResultStorePool(){
		super(DBSQLResultStorePoolFactory.getInstance());
	}
	
	public static DBSQLResultStorePool getInstance(){
		return _instance;
	}
	
	public synchronized void clearInvalidateByBizViewId(String bizViewid){
		// Keys are collected first, because cleanInvalidateObjects clears entries from poolMap,
		// which must not change while it is being iterated.
		List<DBSQLResultStoreKey> keys=new ArrayList<DBSQLResultStoreKey>();
		// A key borrowed several times, or both borrowed and idle, is collected and cleaned more
		// than once.
		for (MyEntry entry:borrowList) {
			DBSQLResultStoreKey key = (DBSQLResultStoreKey)entry.getKey();
			if(key.bizViewId.equals(bizViewid)){
				keys.add(key);
			}
		}
		Iterator<DBSQLResultStoreKey> it=poolMap.keySet().iterator();
		while(it.hasNext()){
			DBSQLResultStoreKey key=it.next();
			if(key.bizViewId.equals(bizViewid)){
				keys.add(key);
			}
		}
		for(DBSQLResultStoreKey key:keys){
			super.cleanInvalidateObjects(key);
		}
	}
	
	public synchronized DBSQLResultStore borrowRequestObject(Object key){
		return (DBSQLResultStore)super.borrowRequestObject(key);
	}
	@Override
	protected int getMaxActiveSetting() {
		String maxActive=GaltaNorModule.getInstance().getSystemConfigService().getValue(SysParams.DBSQLRESULTSTOREPOOL_MAXACTIVE.name());
		// An unset or empty value gives -1. A non-numeric value makes Integer.parseInt throw.
		int ret=StringUtil.isNullOrEmpty(maxActive)?-1:Integer.parseInt(maxActive);
		return ret;
	}
	@Override
	protected int getMaxTotalSetting() {
		String maxTotal=GaltaNorModule.getInstance().getSystemConfigService().getValue(SysParams.DBSQLRESULTSTOREPOOL_MAXTOTAL.name());
		// Defaults to 50 stores in total when unset.
		int ret=StringUtil.isNullOrEmpty(maxTotal)?50:Integer.parseInt(maxTotal);
		return ret;
	}
}
