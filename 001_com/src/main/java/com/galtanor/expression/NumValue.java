package com.galtanor.expression;

/**
 * 数值参数值
 */
public class NumValue extends ParamValue {
	private double number;

	public NumValue(double number) {
		this.number = number;
	}

	public double getNumber() {
		return number;
	}

	/**
	 * 整数值不带小数部分
	 */
	@Override
	public String getValue() {
		if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 1e15) {
			return String.valueOf((long) number);
		}
		return String.valueOf(number);
	}

	@Override
	public String toString() {
		return getValue();
	}
}
