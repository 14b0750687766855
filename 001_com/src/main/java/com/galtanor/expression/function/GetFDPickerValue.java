/*
 * Abstract base for functions that take one picker value of the form date#segment#segment and
 * return one piece of it, chosen by the subclass through getValueType. checkParams tests the
 * argument against a regex, and both execute and getMDXValue strip surrounding quotes, extract the
 * piece and put the same quote back. setFDPickerValue lets a caller supply the value directly
 * instead of through prepareParams.
 */
package com.galtanor.expression.function;

import com.galtanor.expression.Expression;
import com.galtanor.metadata.SQLPart;
import com.galtanor.metadata.SQLPartList;
import com.galtanor.util.SQLPartType;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 相应的pickerValue的形式为:2011-01-01#国家标准#78954
 */
public abstract class GetFDPickerValue extends Function{

	public static final String VALUE_DELIMITER = "#";
    public static final String DATE_DELIMITER = "-";
    
    /**
     * Codes returned by getValueType that pick the segment in getInternalValue.
     */
    public static class ValueTypeID{
		public static final byte VALUE_TYPE_FREQUENCY_VALUE	 = 0;
		public static final byte VALUE_TYPE_FREQUENCY_CAPTION = 1;
		public static final byte VALUE_TYPE_DATE = 2;
		public static final byte VALUE_TYPE_YEAR = 3;
		public static final byte VALUE_TYPE_MONTH = 4;
		public static final byte VALUE_TYPE_DAY = 5;
 
		private ValueTypeID(){
		}
	}
    
	public abstract byte getValueType();
	 

	public void execute() {
			int i = 0;
			// Only the first argument is read; checkParams requires exactly one.
			String pickerValue = params[i].getSqlStr().trim();
			String quote = null;
			// One character is dropped from each end, so '2011-01-01#x#78954' with the year type
			// becomes '2011'.
			if ((pickerValue.startsWith("'")) || pickerValue.startsWith("\"")){
				quote = pickerValue.charAt(0)+"";
				pickerValue = pickerValue.substring(1, pickerValue.length() - 1);
			}

			String sqlStr = getInternalValue(pickerValue);
			if(quote != null){
				sqlStr = quote + sqlStr + quote;
			}
			result.setType(SQLPartType.SQLSTR);
			result.add(new SQLPart(SQLPartType.SQLSTR, sqlStr));

	}

	public boolean checkParams(){
		if (params.length != 1) {
			return false;
		}

		SQLPartType paramType = params[0].getType();
		if (SQLPartType.SQLSTR != paramType && SQLPartType.SQLUnknown != paramType) {
			return false;
		}

		String value = params[0].getSqlStr();
		if(null == value){
			return false;
		}

		// find rather than matches, so the pattern may sit anywhere in the text, including inside
		// quotes: four digits, two, two, then a Unicode word segment, then a non-space segment.
		Pattern pattern = Pattern.compile(getRegex());
		Matcher matcher = pattern.matcher(value);
		return matcher.find();
	}

	public String getMDXValue() {
		// apParams must already be filled by initApParamCount and initApParam.
		String pickerValue = apParams[0].trim();
		String quote = null;
		if ((pickerValue.startsWith("'")) || pickerValue.startsWith("\"")){
			quote = pickerValue.charAt(0)+"";
			pickerValue = pickerValue.substring(1, pickerValue.length() - 1);
		}

		String sqlStr = getInternalValue(pickerValue);
		if(quote != null){
			sqlStr = quote + sqlStr + quote;
		}
		return sqlStr;
	}

	/**
	 * Sets params and result directly, so execute can run without prepareParams or checkParams.
	 */
	public void setFDPickerValue(String pickerValue){
		params = new SQLPart[1];
		result = new SQLPartList();
		params[0] = new SQLPart(SQLPartType.SQLSTR, pickerValue);
	}

	private String getRegex(){
		StringBuffer buf = new StringBuffer();
		buf.append("\\d{4}");
		buf.append(DATE_DELIMITER);
		buf.append("\\d{2}");
		buf.append(DATE_DELIMITER);
		buf.append("\\d{2}");

		buf.append(VALUE_DELIMITER);

		buf.append("(?U)\\w+");
		buf.append(VALUE_DELIMITER);

		buf.append("\\S+");

		return buf.toString();
	}

	private String getInternalValue(String pickerValue){
		// For 2011-01-01#a#78954, values is [2011-01-01, a, 78954] and dates is [2011, 01, 01];
		// the month type returns "01" and the frequency value type returns "a".
		String values[] = pickerValue.split(VALUE_DELIMITER);
		String dates[] = values[0].split(DATE_DELIMITER);
		switch(getValueType()){
		case ValueTypeID.VALUE_TYPE_FREQUENCY_VALUE:
			return values[1];
		case ValueTypeID.VALUE_TYPE_FREQUENCY_CAPTION:
			return values[2];
		case ValueTypeID.VALUE_TYPE_DATE:
			return values[0];
		case ValueTypeID.VALUE_TYPE_YEAR:
			return dates[0];
		case ValueTypeID.VALUE_TYPE_MONTH:
			return dates[1];
		case ValueTypeID.VALUE_TYPE_DAY:
			return dates[2];
		}
		// Any other type code gives null.
		return null;
	}
	
	@Override
	protected void setExprParametersValue(Expression expr) {
		super.setExprParametersValue(expr);
		// Runs after the base class has applied the parameter values, with this view id and an
		// empty map.
		expr.changeParamToOutputParam(this.getBusinessViewId(),new HashMap<>());
	}
}
