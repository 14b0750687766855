/*
 * Declares an operation to attach a parameter panel, one to create parameters for
 * application-level ids, and close to release the proxy.
 */
package com.galtanor.client.simplereport;

import bof.param.IParameter;
import bof.param.IParameterPanel;

/**
 * 应用级参数（APPARAM.*）的代理，由独立的OLAP模块按类名 bof.olap.OlapParameterProxy 提供。
 */
public interface IParameterProxy {

	void setPanel(IParameterPanel panel);

	/**
	 * 为应用级参数ID创建参数面板中的参数，参数未知时返回null。
	 */
	IParameter createParameter(String apParamId);

	void close();
}
