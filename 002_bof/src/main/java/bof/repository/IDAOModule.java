/*
 * DAOModule implements this contract and shares one instance through its getInstance method.
 */
package bof.repository;

import java.sql.Connection;

import org.hibernate.Session;

/**
 * 资源库模块：持久类的映射，当前线程的工作单元（Hibernate会话与其JDBC连接）及其提交、回滚。
 */
public interface IDAOModule {

	/**
	 * 登记持久类，映射取自类旁的同名.hbm.xml
	 */
	void addPOJOClass(Class<?> clazz);

	Repository getRepository();

	/**
	 * 当前工作单元的Hibernate会话，首次使用时打开，保留到doCommit或doRollback
	 */
	Session getSession();

	/**
	 * 当前工作单元的资源库连接（调用者不关闭它），会话中未写出的修改先写出
	 */
	Connection getConnection();

	/**
	 * In DAOModule this flushes and commits the thread's unit and then closes it; if no session
	 * was opened, it does nothing.
	 */
	void doCommit();

	void doRollback();

	void registerObjectPoolChangeListener(IObjectPoolChangeListener listener);
}
