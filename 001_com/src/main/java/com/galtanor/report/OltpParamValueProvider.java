/*
 * Supplies parameter values to a parameter panel. Each public lookup finds the parameter
 * definition by id through the runtime metadata context and returns an empty result when none is
 * found. Otherwise it passes the matching type and definition text to getValues. getValues either
 * splits a constant definition or, for an SQL definition, runs querySQL on the parameter's data
 * source with the panel's values substituted into the expression. getParamValue separately turns a
 * submitted string into a typed value object.
 */
package com.galtanor.report;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.param.IParamValueProvider;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.DateValue;
import com.galtanor.expression.Expression;
import com.galtanor.expression.MemberValue;
import com.galtanor.expression.MultiValue;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.repository.Parameter;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.ComponentType;
import com.galtanor.util.ParamExprType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务视图参数（OLTP）的值：缺省值、备选值与树形参数的根值、子值取自参数定义，
 * 定义为常量时直接取用，为SQL时在参数的数据源上执行（其中引用的参数取面板上的当前值）。
 * 常量的各项以“;”或换行分隔，每项为“值[,显示值[,上级值]]”；SQL结果的第1、2、3列依次为值、显示值、上级值。
 */
public class OltpParamValueProvider implements IParamValueProvider {

	/**
	 * Accepts every id; unknown ids are not refused here but produce empty results below.
	 */
	public boolean accept(String paramId) {
		return true;
	}

	public ArrayList<String> getDefaultValue(IParameterPanel panel, String paramId) {
		Parameter param = MetaDataRuntimeContext.getInstance().searchParameter(paramId);
		ArrayList<ArrayList<String>> values = param == null ? new ArrayList<ArrayList<String>>()
				: getValues(panel, param, param.getDefaultType(), param.getDefaultValue(), null, null);
		ArrayList<String> ret = new ArrayList<String>();
		// Even with no values the result has two entries, both empty, so callers can always read
		// value at index 0 and display at index 1.
		if (values.isEmpty()) {
			ret.add("");
			ret.add("");
		} else if (values.size() == 1 || param.isMultSelect() == false) {
			ret.add(values.get(0).get(0));
			ret.add(values.get(0).get(1));
		} else {
			// A multi-select parameter with several rows joins values and display texts by commas.
			// Example: rows (1,A) and (2,B) give "1,2" and "A,B".
			StringBuilder value = new StringBuilder();
			StringBuilder display = new StringBuilder();
			for (ArrayList<String> v : values) {
				value.append(value.length() > 0 ? "," : "").append(v.get(0));
				display.append(display.length() > 0 ? "," : "").append(v.get(1));
			}
			ret.add(value.toString());
			ret.add(display.toString());
		}
		return ret;
	}

	public ArrayList<ArrayList<String>> getStandbyValue(IParameterPanel panel, String paramId) {
		Parameter param = MetaDataRuntimeContext.getInstance().searchParameter(paramId);
		return param == null ? new ArrayList<ArrayList<String>>()
				: getValues(panel, param, param.getStandByType(), param.getStandByValue(), null, null);
	}

	public ArrayList<ArrayList<String>> getRootValue(IParameterPanel panel, String paramId) {
		Parameter param = MetaDataRuntimeContext.getInstance().searchParameter(paramId);
		return param == null ? new ArrayList<ArrayList<String>>()
				: getValues(panel, param, param.getRootType(), param.getRootValue(), null, null);
	}

	public ArrayList<ArrayList<String>> getChildValue(IParameterPanel panel, String paramId, String parentField,
			String parentId) {
		Parameter param = MetaDataRuntimeContext.getInstance().searchParameter(paramId);
		// Child values reuse the standby definition, filtered to items whose parent equals
		// parentId. In constant definitions that is the third part; in SQL, parentField is used as
		// a column name.
		return param == null ? new ArrayList<ArrayList<String>>()
				: getValues(panel, param, param.getStandByType(), param.getStandByValue(), parentField, parentId);
	}

	public ParamValue getParamValue(String paramId, String value) {
		if (value == null) {
			return null;
		}
		Parameter param = MetaDataRuntimeContext.getInstance().searchParameter(paramId);
		// A parameter that is not found is treated as a string.
		ValueType type = param == null ? ValueType.STRING : param.getType();
		boolean numeric = type == ValueType.INTEGER || type == ValueType.DOUBLE;
		if (param != null && param.isMultSelect()) {
			if (numeric && value.trim().length() == 0) {
				return null;
			}
			// Split on commas without trimming. Example: numeric "1, 2" checks "1" and " 2"
			// (toNumber trims each), but the untrimmed parts are what MultiValue receives.
			List<String> values = Arrays.asList(value.split(","));
			// 数值的各部分不加引号写入SQL，须都是数
			for (int i = 0; numeric && i < values.size(); i++) {
				toNumber(paramId, value, values.get(i));
			}
			return new MultiValue(values, !numeric);
		}
		if (numeric) {
			if (value.trim().length() == 0) {
				return null;
			}
			return new NumValue(toNumber(paramId, value, value));
		}
		if (type == ValueType.DATE || type == ValueType.TIME || type == ValueType.DATETIME) {
			return new DateValue(value);
		}
		if (param != null && param.getComponentType() == ComponentType.OLAPMEMBERPARAM) {
			return new MemberValue(value);
		}
		return new StrValue(value);
	}

	private static double toNumber(String paramId, String value, String part) {
		try {
			// Parses the trimmed part. On failure it raises a BOFException whose detail is the
			// parameter id and the whole input, for example "p1:1,x" when the part "x" fails.
			return Double.parseDouble(part.trim());
		} catch (NumberFormatException e) {
			throw new BOFException(GaltaNorErrorCode.PARAM_VALUE_ERROR, e).setDetail(paramId + ":" + value);
		}
	}

	/**
	 * 按定义取值，parentField不为null时只取上级值为parentId的项
	 */
	private ArrayList<ArrayList<String>> getValues(IParameterPanel panel, Parameter param, ParamExprType type,
			String define, String parentField, String parentId) {
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
		if (type == null || StringUtil.isNullOrEmpty(define)) {
			return ret;
		}
		if (type == ParamExprType.CONST) {
			// Items are separated by ';', '\n' or '\r\n'; blank items are skipped.
			for (String item : define.split(";|\\r?\\n")) {
				if (item.trim().length() == 0) {
					continue;
				}
				// A limit of -1 keeps trailing empty parts. Example: "1,One,0" filtered by
				// parentId "0" gives [1, One]. "2" alone gives [2, 2] but is dropped under a
				// parent filter, having fewer than three parts. "a,,p" gives an empty display.
				String[] parts = item.split(",", -1);
				if (parentField != null && (parts.length < 3 || !parts[2].trim().equals(parentId))) {
					continue;
				}
				ret.add(new ArrayList<String>(Arrays.asList(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim())));
			}
		} else if (type == ParamExprType.SQL) {
			ret = querySQL(panel, param, define, parentField, parentId);
		}
		return ret;
	}

	/**
	 * 面板上的参数值; 报表参数的值也按其输出参数所引用的参数ID给出(级联参数的SQL引用的是这些ID)
	 */
	private static Map<String, ParamValue> paramValues(IParameterPanel panel) {
		// Starts from a copy of the panel values. For a report parameter that references an output
		// parameter, its value is also filed under each child id of that output parameter, without
		// overwriting ids already present.
		Map<String, ParamValue> values = new HashMap<String, ParamValue>(panel.getParamValues());
		for (Map.Entry<String, ParamValue> e : panel.getParamValues().entrySet()) {
			IParameter p = panel.getParameter(e.getKey());
			OutputParameter ref = p instanceof ReportParameterBO ? ((ReportParameterBO) p).getReferencedParameter() : null;
			if (ref != null) {
				for (String child : ref.getChildren()) {
					if (!values.containsKey(child)) {
						values.put(child, e.getValue());
					}
				}
			}
		}
		return values;
	}

	private ArrayList<ArrayList<String>> querySQL(IParameterPanel panel, Parameter param, String sqlText,
			String parentField, String parentId) {
		if (param.getDataSource() == null) {
			throw new BOFException(GaltaNorErrorCode.PARAM_VALUE_ERROR).setDetail("参数没有数据源:" + param.getId());
		}
		Expression expr = new Expression(sqlText, null);
		expr.setParametersValue(paramValues(panel));
		String sql = expr.getSQLPart().getSqlStr();
		if (parentField != null) {
			// parentField is concatenated into the SQL, so it is limited to word characters;
			// parentId is bound as a statement parameter.
			if (!parentField.matches("\\w+")) {
				throw new BOFException(GaltaNorErrorCode.PARAM_VALUE_ERROR).setDetail(parentField);
			}
			// Example: "select id,name,pid from t" with parentField "pid" becomes "select * from
			// (select id,name,pid from t) P_ where pid = ?".
			sql = "select * from (" + sql + ") P_ where " + parentField + " = ?";
		}
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
		Connection conn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(param.getDataSource().getId());
			stat = JdbcUtil.prepareStatement(conn, sql);
			if (parentField != null) {
				stat.setString(1, parentId);
			}
			rs = stat.executeQuery();
			int cols = rs.getMetaData().getColumnCount();
			String charset = param.getDataSource().getDbCharset();
			while (rs.next()) {
				String value = StringUtil.changeCharsetFrom(rs.getString(1), charset);
				// Column 1 is the value and column 2 the display, falling back to the value when
				// there is only one column; further columns are not read.
				String display = cols > 1 ? StringUtil.changeCharsetFrom(rs.getString(2), charset) : value;
				ret.add(new ArrayList<String>(Arrays.asList(value, display)));
			}
		} catch (BOFException e) {
			// BOFExceptions pass through unchanged; any other exception is wrapped as SQL_ERROR
			// with the SQL text as detail.
			throw e;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			// Closes in reverse order of opening. Exceptions while closing are swallowed so they
			// cannot replace the result or the error already thrown.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stat != null) {
					stat.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
		return ret;
	}
}
