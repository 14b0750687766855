/*
 * Generic DAO for one persistent class. It fetches the Hibernate session from the module on every
 * call, so each operation joins whatever session is current.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;

import bof.catalogtree.IResourceDAO;
import bof.oltp.GaltaNorModule;

/**
 * 一个持久类的DAO，读写当前工作单元的Hibernate会话
 */
public abstract class BaseDAO<T> implements IResourceDAO<T> {
	private final Class<T> clazz;

	protected BaseDAO(Class<T> clazz) {
		this.clazz = clazz;
	}

	protected Session getSession() {
		return GaltaNorModule.getInstance().getDaoModule().getSession();
	}

	protected Criteria createCriteria() {
		return getSession().createCriteria(clazz);
	}

	/**
	 * 不存在时返回null
	 */
	@SuppressWarnings("unchecked")
	public T load(String id) {
		// A null id returns null without touching the session.
		if (id == null) {
			return null;
		}
		return (T) getSession().get(clazz, id);
	}

	public void save(T obj) {
		getSession().save(obj);
	}

	/**
	 * 把对象的状态写入同一标识的持久对象
	 */
	public void update(T obj) {
		// merge copies obj's state onto the managed instance; the managed copy isn't returned, so
		// obj itself stays detached.
		getSession().merge(obj);
	}

	public void delete(T obj) {
		getSession().delete(obj);
	}

	public void deleteById(String id) {
		T obj = load(id);
		if (obj != null) {
			getSession().delete(obj);
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return createCriteria().list();
	}
}
