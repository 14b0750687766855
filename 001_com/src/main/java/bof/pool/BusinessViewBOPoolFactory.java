/*
 * Singleton factory that builds BusinessViewBO objects from string keys. The identity is the key
 * itself, and non-string keys get null, so pools skip them. The activate, passivate and destroy
 * hooks do nothing.
 */
package bof.pool;

import com.galtanor.metadata.BusinessViewBO;

public class BusinessViewBOPoolFactory extends BaseBofKeyedPoolableObjectFactory {

	private static BusinessViewBOPoolFactory _instance=new BusinessViewBOPoolFactory();
	
	private BusinessViewBOPoolFactory(){
	}
	
	public static BusinessViewBOPoolFactory getInstance(){
		return _instance;
	}

	@Override
	public void activateObject(Object key, Object value) throws Exception {
	}
	
	@Override
	public void destroyObjectInternal(Object key, Object value) throws Exception {
	}

	@Override
	public Object makeObjectInternal(Object key) throws Exception {
		BusinessViewBO businessViewBO=new BusinessViewBO((String)key,true);
		return businessViewBO;
	}

	@Override
	public void passivateObject(Object key, Object value) throws Exception {
	}

	@Override
	public String getCacheIdentity(Object key) {
		// For example, key "V1" yields identity "V1", and an Integer key yields null.
		if(key instanceof String){
			return (String)key;
		}
		return null;
	}
	

}
