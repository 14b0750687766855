/*
 * DAOModule calls these after a flush, once per listener for each changed entity.
 */
package bof.repository;

/**
 * 资源库对象修改或删除后得到通知，以便对象池作废相关对象
 */
public interface IObjectPoolChangeListener {
	void update(Object object);

	void delete(Object object);
}
