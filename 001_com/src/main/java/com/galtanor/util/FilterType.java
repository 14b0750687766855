package com.galtanor.util;

/**
 * Two constants, LOCAL and GLOBAL, with no fields or methods.
 */
public enum FilterType {
	LOCAL, GLOBAL;
}
