package com.galtanor.util;

public enum DropDownTreeExtendType {
	/**
	 * Renaming a constant breaks any valueOf lookup by the old name.
	 */
	PARENT_CHILD, EXT_STANDARD;
}
