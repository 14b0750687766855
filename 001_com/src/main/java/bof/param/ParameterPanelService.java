/*
 * Keeps panels as session attributes through the state module, which must be set before any call.
 * It creates providers from registered classes and picks the first provider that accepts a
 * parameter id.
 */
package bof.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import bof.BOFException;
import bof.state.IStateModule;
import bof.util.CommonErrorCode;
import bof.util.UUIDGenerator;

/**
 * 参数面板服务：面板保存在会话中（属性名为类名加面板 id），参数值由按参数类型登记的提供者给出。
 */
public class ParameterPanelService implements IParameterPanelService {

	/**
	 * Key prefix, for example "bof.param.ParameterPanel." followed by the panel's generated id.
	 */
	private static final String PANEL_ATTRIBUTE = ParameterPanel.class.getName() + ".";

	private IStateModule stateModule;

	/**
	 * Kept in registration order. Registering a type again replaces its instance but keeps the
	 * type's original position.
	 */
	private final Map<ParamType, IParamValueProvider> providers = new LinkedHashMap<ParamType, IParamValueProvider>();

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public IParameterPanel openParameterPanel() {
		ParameterPanel panel = new ParameterPanel(UUIDGenerator.generate(), this);
		stateModule.setSessionAttribute(PANEL_ATTRIBUTE + panel.getClientId(), panel);
		return panel;
	}

	public IParameterPanel getParameterPanel(String panelClientId) {
		IParameterPanel panel = (IParameterPanel) stateModule.getSessionAttribute(PANEL_ATTRIBUTE + panelClientId);
		if (panel == null) {
			// A missing panel, for example after close or in another session, is reported as
			// PARAM_TYPE_ERROR.
			throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR).setDetail("参数面板不存在: " + panelClientId);
		}
		return panel;
	}

	void closeParameterPanel(String panelClientId) {
		stateModule.removeSessionAttribute(PANEL_ATTRIBUTE + panelClientId);
	}

	public ArrayList<String> getParamDefaultValue(String panelClientId, String paramId) {
		return getParameterPanel(panelClientId).getParamDefaultValue(paramId);
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String panelClientId, String paramId) {
		return getParameterPanel(panelClientId).getParamStandbyValue(paramId);
	}

	public ArrayList<ArrayList<String>> getParamRootValue(String panelClientId, String paramId) {
		return getProvider(paramId).getRootValue(getParameterPanel(panelClientId), paramId);
	}

	public ArrayList<ArrayList<String>> getParamChildValue(String panelClientId, String paramId,
			String parentField, String parentId) {
		return getProvider(paramId).getChildValue(getParameterPanel(panelClientId), paramId, parentField, parentId);
	}

	public void registerProvider(ParamType type, Class<?> providerClass) {
		try {
			// Needs a public no-argument constructor; instantiation or cast failures are wrapped
			// as UNKOWN_ERROR.
			providers.put(type, (IParamValueProvider) providerClass.newInstance());
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(providerClass.getName());
		}
	}

	/** 接受该参数的第一个提供者 */
	IParamValueProvider getProvider(String paramId) {
		for (IParamValueProvider provider : providers.values()) {
			if (provider.accept(paramId)) {
				return provider;
			}
		}
		throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR).setDetail(paramId);
	}
}
