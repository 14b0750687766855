/*
 * Walks the upgrade tasks on one connection, starting from the stored version and committing after
 * each version write. A later failure therefore leaves the earlier steps applied. The loop ends at
 * the first version that has no task class.
 */
package bof.repository;

import bof.BOFException;
import bof.util.CommonErrorCode;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 按资源库版本（t_version）依次执行升级任务，每个任务成功后记录新版本并提交。
 * 没有版本记录的资源库按2.0.50处理。
 */
final class Upgrader {
	private static final Logger log = Logger.getLogger(Upgrader.class);
	private static final String TASK_PREFIX = "bof.oltp.upgrade.UpgradeTask_";
	private static final String BASE_VERSION = "2.0.50";
	private static final String VERSION_ID = "REPOSITORY";

	private Upgrader() {
	}

	static void upgrade(Connection conn, DBType type) {
		try {
			String version = readVersion(conn);
			// A missing row is stored as the base version and committed before any task runs.
			if (version == null) {
				version = BASE_VERSION;
				writeVersion(conn, "insert into t_version (c_version, c_id) values (?, ?)", version);
			}
			while (true) {
				Class<?> taskClass;
				try {
					// For example, version 2.0.50 loads UpgradeTask_2_0_50; if that task reports
					// 2.1.0, the next lookup is UpgradeTask_2_1_0.
					taskClass = DAOModule.getInstance().loadClass(TASK_PREFIX + version.replace('.', '_'));
				} catch (ClassNotFoundException e) {
					break;
				}
				UpgradeTask task = (UpgradeTask) taskClass.getDeclaredConstructor().newInstance();
				log.info("升级资源库: " + version + " -> " + task.getNewVersion());
				// A failed task's uncommitted work is rolled back, so the stored version stays at
				// the last successful step.
				if (!task.doUpgrade(conn, type)) {
					conn.rollback();
					throw new BOFException(CommonErrorCode.SQL_ERROR).setDetail("资源库升级失败: " + version);
				}
				version = task.getNewVersion();
				// The new version is written and committed right after each task, so a rerun
				// resumes from here.
				writeVersion(conn, "update t_version set c_version = ? where c_id = ?", version);
			}
		} catch (BOFException e) {
			throw e;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.SQL_ERROR, e);
		}
	}

	private static String readVersion(Connection conn) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("select c_version from t_version where c_id = ?");
		try {
			prep.setString(1, VERSION_ID);
			ResultSet rs = prep.executeQuery();
			// Returns the first matching row only, or null when there is none.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			prep.close();
		}
	}

	private static void writeVersion(Connection conn, String sql, String version) throws SQLException {
		PreparedStatement prep = conn.prepareStatement(sql);
		try {
			prep.setString(1, version);
			prep.setString(2, VERSION_ID);
			prep.executeUpdate();
		} finally {
			prep.close();
		}
		conn.commit();
	}
}
