/*
 * A per-session set of parameters with current values. Value lookups are delegated to the
 * providers for each parameter id.
 */
package bof.param;

import java.util.ArrayList;
import java.util.Map;

import com.galtanor.expression.ParamValue;

/**
 * 参数面板：一个会话中若干报表共用的一组参数及其当前值。
 */
public interface IParameterPanel {

	String getClientId();

	/** 按登记顺序 */
	Map<String, IParameter> getParams();

	IParameter getParameter(String id);

	void addParameter(IParameter parameter);

	void removeParameter(String id);

	void setParameterValue(String id, String value, String displayValue);

	/**
	 * True if a value was set through the panel or the parameter itself holds one.
	 */
	boolean hasParameterValue(String id);

	/** [值, 显示值] */
	ArrayList<String> getParamDefaultValue(String paramId);

	ArrayList<ArrayList<String>> getParamStandbyValue(String paramId);

	/** 已设置值的参数在表达式中的值 */
	Map<String, ParamValue> getParamValues();

	/** 关闭面板，从会话中移走 */
	void close();
}
