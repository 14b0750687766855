/*
 * Parameter kinds, used as keys when registering value providers; only OLTP exists.
 */
package bof.param;

/**
 * 参数的类型，每种类型有自己的参数值提供者。
 */
public enum ParamType {
	OLTP
}
