/*
 * Defines the aggregate functions, each with an optional display label; NULL has none, so getMsg,
 * getDesc and getDetail fall back to the constant's name.
 */
package com.galtanor.util;

public enum AggregateMethod {
	SUM("合计"),
	MIN("最小值"),
	MAX("最大值"),
	COUNT("计数"),
	DISTINCT_COUNT("唯一计数"),
	AVG("平均值"),
	NULL;
	
	private final String msg;
	
	private AggregateMethod() {
		this.msg = null;
	}
	
	private AggregateMethod(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg==null ? this.name() : msg;
	}
	
	public String getDesc() {
		return "聚合函数:" + this.getMsg();
	}
	
	public String getDetail(){
		return this.name() + (msg==null ? "" : ":" + msg);
	}
}
