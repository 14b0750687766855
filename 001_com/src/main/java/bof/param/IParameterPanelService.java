/*
 * Entry point that resolves panels by client id and routes value requests to registered providers.
 */
package bof.param;

import java.util.ArrayList;

/**
 * 参数面板服务：打开、查找会话中的参数面板，按参数类型登记值提供者。
 */
public interface IParameterPanelService {

	IParameterPanel openParameterPanel();

	/** 不存在时抛出 BOFException */
	IParameterPanel getParameterPanel(String panelClientId);

	ArrayList<String> getParamDefaultValue(String panelClientId, String paramId);

	ArrayList<ArrayList<String>> getParamStandbyValue(String panelClientId, String paramId);

	/**
	 * Roots of a tree parameter, resolved through the given panel.
	 */
	ArrayList<ArrayList<String>> getParamRootValue(String panelClientId, String paramId);

	ArrayList<ArrayList<String>> getParamChildValue(String panelClientId, String paramId, String parentField,
			String parentId);

	/** providerClass 实现 IParamValueProvider，有无参构造函数 */
	void registerProvider(ParamType type, Class<?> providerClass);
}
