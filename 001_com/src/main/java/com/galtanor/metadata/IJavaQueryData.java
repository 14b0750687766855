/*
 * Contract for a query data source written in Java: configuration is loaded from and saved to a
 * string or set by name, and init prepares the source. The source then lists its parameters and
 * output fields, takes parameter values, and serves a row count and paged GridData until close.
 */
package com.galtanor.metadata;

import com.galtanor.expression.Expression;
import com.galtanor.querydata.GridData;
import com.galtanor.report.OrderByType;
import com.galtanor.util.AggregateMethod;

import java.util.List;
import java.util.Map;

public interface IJavaQueryData
{
	public void loadConfigs(String configs);

	public String saveConfigs();

	public List<JavaQueryConfig> getConfigs();

	public void setConfigValue(String name, String value);

	public void setConfigValues(Map<String, String> configs);

	public void init();

	public List<JavaQueryParameter> getParameters();

	public List<JavaQueryOutputField> getOutputFields();

	public void setParameterValue(String name, String operator, String value);

	public int getRowCount();

	public GridData getGridData(int pageNo, int pageSize);

	/**
	 * Declares no methods of its own; the capability interfaces below do not extend IJavaQueryData
	 * and are implemented alongside it.
	 */
	public interface ISimpleData extends IJavaQueryData
	{

	}

	public interface IAggregateSupport
	{
		public void setAggregate(Map<String, AggregateMethod> aggregateMethod);
	}

	public interface IWhereSupport
	{
		public void setWhereExpression(Expression where);
	}

	public interface ICalculateFieldSupport
	{
		public void addCalcField(String name, Expression expression);
	}

	public interface ISimpleCalculateFieldSupport
	{

	}

	public interface IOrderSupport
	{
		public void setOrderBy(Map<String, OrderByType> orderType);
	}

	public void close();
}
