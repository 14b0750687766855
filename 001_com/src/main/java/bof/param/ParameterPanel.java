/*
 * Keeps registered parameters and separately set values in insertion order. Every value lookup
 * asks the owning service for the provider that accepts the parameter id, and that lookup throws
 * if no provider accepts it. close removes the panel from the session through the service.
 */
package bof.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import bof.util.JSONFields;

import com.galtanor.expression.ParamValue;

/**
 * 参数面板的实现，值由参数面板服务登记的提供者给出。
 */
@JSONFields(fields = { "clientId", "params" })
public class ParameterPanel implements IParameterPanel {

	private final String clientId;

	private final ParameterPanelService service;

	// Parameters in registration order, keyed by id.
	private final Map<String, IParameter> params = new LinkedHashMap<String, IParameter>();

	// Values set through setParameterValue, stored as {value, display value}. They may exist for
	// ids that have no registered parameter.
	private final Map<String, String[]> values = new LinkedHashMap<String, String[]>();

	ParameterPanel(String clientId, ParameterPanelService service) {
		this.clientId = clientId;
		this.service = service;
	}

	public String getClientId() {
		return clientId;
	}

	public Map<String, IParameter> getParams() {
		// Returns a copy, so callers cannot change the panel's parameters through it.
		return new LinkedHashMap<String, IParameter>(params);
	}

	public IParameter getParameter(String id) {
		return params.get(id);
	}

	public void addParameter(IParameter parameter) {
		params.put(parameter.getId(), parameter);
	}

	public void removeParameter(String id) {
		params.remove(id);
		values.remove(id);
	}

	public void setParameterValue(String id, String value, String displayValue) {
		// The value is stored even when no parameter has this id; a registered parameter is
		// updated as well.
		values.put(id, new String[] { value, displayValue });
		IParameter param = params.get(id);
		if (param != null) {
			param.setValue(value, displayValue);
		}
	}

	public boolean hasParameterValue(String id) {
		return values.containsKey(id) || (params.get(id) != null && params.get(id).getValue() != null);
	}

	public ArrayList<String> getParamDefaultValue(String paramId) {
		return service.getProvider(paramId).getDefaultValue(this, paramId);
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String paramId) {
		return service.getProvider(paramId).getStandbyValue(this, paramId);
	}

	public Map<String, ParamValue> getParamValues() {
		Map<String, ParamValue> result = new LinkedHashMap<String, ParamValue>();
		// Values set through the panel come first. A parameter's own value is added only for ids
		// that the panel has not set.
		for (Map.Entry<String, String[]> e : values.entrySet()) {
			result.put(e.getKey(), service.getProvider(e.getKey()).getParamValue(e.getKey(), e.getValue()[0]));
		}
		// 直接设在参数上的值(如报表参数的默认值)
		for (IParameter p : params.values()) {
			if (!result.containsKey(p.getId()) && p.getValue() != null) {
				result.put(p.getId(), service.getProvider(p.getId()).getParamValue(p.getId(), p.getValue()));
			}
		}
		return result;
	}

	public void close() {
		service.closeParameterPanel(clientId);
	}
}
