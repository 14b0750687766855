/*
 * Three constants, NONE, TNUMBER and ENUMBER, with no fields or methods.
 */
package com.galtanor.util;

public enum DataFormatViewType {
	NONE, TNUMBER, ENUMBER
}
