/*
 * A joinable table identified only by its id.
 */
package com.galtanor.repository;

/**
 * 可参与关联的表
 */
public interface ITable {
	String getId();
}
