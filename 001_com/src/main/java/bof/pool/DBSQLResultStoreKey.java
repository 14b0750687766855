/*
 * Key for cached SQL result stores. It combines a business view id, a view state and the full SQL
 * built from them. The constructor looks the view up and builds the SQL, so the view must already
 * be known to MetaDataRuntimeContext. Equality compares all three parts, and getCacheIdentity
 * joins them once.
 */
package bof.pool;

import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.report.BusinessViewState;
import com.galtanor.statemanager.MetaDataRuntimeContext;

public class DBSQLResultStoreKey{
	String bizViewId;
	BusinessViewState businessViewState;
	String expression;
	
	public DBSQLResultStoreKey(String businessViewId,BusinessViewState state){
		this.bizViewId=businessViewId;
		BusinessViewBO businessViewBO=MetaDataRuntimeContext.getInstance().searchBusinessView(businessViewId);
		// businessViewBO is used without a null check, so an unknown view id fails here.
		this.expression=SQLBuilder.getFullRawSQL(businessViewBO.getTableExpression(), state);
		this.businessViewState=state;
	}
	
	public boolean equals(Object obj){
		if(obj==null||!(obj instanceof DBSQLResultStoreKey)){
			return false;
		}
		DBSQLResultStoreKey key=(DBSQLResultStoreKey)obj;
		if(key==this||(key.bizViewId.equals(this.bizViewId)
				&&key.expression.equals(this.expression)
				&&key.businessViewState.equals(this.businessViewState))){
			return true;
		}
		return false;
	}
	
	/**
	 * Matches equals, because equal keys have equal view ids. All keys of one view share this
	 * hash.
	 */
	public int hashCode(){
		return bizViewId.hashCode();
	}
	
	private String cacheIdentity;
	/**
	 * Built on first call and cached, so later changes to the fields are not reflected.
	 */
	public String getCacheIdentity(){
		if(null==cacheIdentity){
			cacheIdentity=new StringBuffer().append(bizViewId).append(businessViewState.getCacheIdentity()).append(this.expression).toString();
		}
		return cacheIdentity;
	}
}
