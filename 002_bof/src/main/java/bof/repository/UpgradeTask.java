/*
 * Base class for one step of the upgrade chain that Upgrader runs: it finds the task from the
 * current version and then moves on to getNewVersion.
 */
package bof.repository;

import bof.CommonConfiguration;
import bof.util.DBType;

import java.sql.Connection;
import java.util.ResourceBundle;

/**
 * 资源库升级任务：把版本为类名所示版本的资源库升级到getNewVersion()。
 * 任务类名为bof.oltp.upgrade.UpgradeTask_主_次_修订（原版本号，点换成下划线）。
 */
public abstract class UpgradeTask {

	/**
	 * 执行升级，成功时返回true；提交由调用者负责
	 */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();

	/**
	 * 本地化文本，取自与任务类同名的资源文件
	 */
	protected String getProperty(String key) {
		// The bundle is found by the task's class name, with its class loader and the configured
		// locale; a missing key throws MissingResourceException.
		return ResourceBundle.getBundle(getClass().getName(), CommonConfiguration.getInstance().getLocale(),
				getClass().getClassLoader()).getString(key);
	}
}
