/*
 * Three-valued setting, with AUTO as a third state beside plain yes and no.
 */
package com.galtanor.util;

/**
 * 字段是否参与分组（GROUP BY）：自动判断、参与、不参与。
 */
public enum TakePartInGroup {
	AUTO, YES, NO
}
