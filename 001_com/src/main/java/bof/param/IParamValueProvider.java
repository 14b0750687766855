/*
 * Contract for supplying the values of the parameters a provider accepts. Value lists come as
 * [value, display value] pairs, and each call receives the panel the parameter sits on.
 */
package bof.param;

import java.util.ArrayList;

import com.galtanor.expression.ParamValue;

/**
 * 一种参数（ParamType）的值提供者：默认值、备选值、树形参数的根值和子值，以及参数值的表达式值。值以
 * [值, 显示值] 给出。
 */
public interface IParamValueProvider {

	/** 是否提供该参数的值 */
	boolean accept(String paramId);

	ArrayList<String> getDefaultValue(IParameterPanel panel, String paramId);

	ArrayList<ArrayList<String>> getStandbyValue(IParameterPanel panel, String paramId);

	ArrayList<ArrayList<String>> getRootValue(IParameterPanel panel, String paramId);

	/**
	 * Children of the parentId node in a tree parameter, with parentField naming the field that
	 * holds the parent value.
	 */
	ArrayList<ArrayList<String>> getChildValue(IParameterPanel panel, String paramId, String parentField,
			String parentId);

	/** 参数的当前值在表达式中的值 */
	ParamValue getParamValue(String paramId, String value);
}
