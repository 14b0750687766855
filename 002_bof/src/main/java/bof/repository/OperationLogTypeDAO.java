/*
 * Singleton that reads logging switches through the current thread's DAOModule session.
 */
package bof.repository;

import java.util.List;

/**
 * 操作类型日志开关的读取
 */
public class OperationLogTypeDAO {
	private static final OperationLogTypeDAO instance = new OperationLogTypeDAO();

	public static OperationLogTypeDAO getInstance() {
		return instance;
	}

	private OperationLogTypeDAO() {
	}

	@SuppressWarnings("unchecked")
	public List<OperationLogType> findAll() {
		// All switches, sorted by type name.
		return DAOModule.getInstance().getSession().createQuery("from OperationLogType order by id").list();
	}

	public OperationLogType load(String id) {
		// Returns null when the type has no row, which isWirteLog treats as enabled.
		return (OperationLogType) DAOModule.getInstance().getSession().get(OperationLogType.class, id);
	}
}
