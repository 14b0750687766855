/*
 * Interface for business-view modules: build views by id, store large-text query values, and
 * resolve business object ids.
 */
package bof.oltp;

import bof.framework.IModule;

/**
 * 业务视图模块接口
 *
 */
public interface IBusinessViewModule extends IModule {
	
	/**
	 * 生成业务视图
	 */
	Object[] createBusinessView(String businessViewId,boolean createAppendField);
	
	 /**
     * 设置大文本字段的值, 用于进行大文本查询
     */
    void setTextQueryValue(String key, String value);
    
    String getBOIdByClientId(String clientId);
}
