/*
 * Four constants, OR, AND, NOT_OR and NOT_AND, with no fields or methods.
 */
package com.galtanor.util;

public enum ConditionGroupType {
	OR, AND, NOT_OR, NOT_AND
}
