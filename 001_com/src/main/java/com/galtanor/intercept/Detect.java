/*
 * Singleton that decides whether a query may run now. It reads the busy-period setting on every
 * call and checks the current time of day against each period that applies to one of the given
 * data sources, or to all of them when the name is *.
 */
package com.galtanor.intercept;

import java.util.Calendar;

import bof.util.StringUtil;

import com.galtanor.config.ConfigService;
import com.galtanor.util.SysParams;

/**
 * 查询前检查数据源是否处于繁忙时段。繁忙时段由系统参数 BUSY_PERIOD 给出，形如
 * "数据源名:08:00-10:00,14:00-15:30;*:23:00-23:59"，数据源名 * 表示所有数据源。
 */
public class Detect {
	private static final Detect instance = new Detect();

	private Detect() {
	}

	public static Detect getInstance() {
		return instance;
	}

	/**
	 * 所有数据源都不在繁忙时段时返回true，即可以执行查询。
	 */
	public boolean before(String[] dataSourceNames) {
		String setting = ConfigService.getInstance().getConfigValue(SysParams.BUSY_PERIOD);
		if (StringUtil.isNullOrEmpty(setting)) {
			return true;
		}
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, e.g. 14:30 gives 870; periods are compared in the same unit,
		// with both bounds inclusive.
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		for (String entry : setting.split(";")) {
			// Only the first colon splits the name from the periods, so the colons inside times
			// stay in the period text.
			int colon = entry.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = entry.substring(0, colon).trim();
			if (!"*".equals(name) && !contains(dataSourceNames, name)) {
				continue;
			}
			for (String period : entry.substring(colon + 1).split(",")) {
				String[] bounds = period.trim().split("-");
				// A period without exactly one dash is skipped; a malformed time makes parseInt
				// throw NumberFormatException out of before.
				if (bounds.length == 2 && toMinutes(bounds[0]) <= minutes && minutes <= toMinutes(bounds[1])) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean contains(String[] names, String name) {
		for (String n : names) {
			if (name.equals(n)) {
				return true;
			}
		}
		return false;
	}

	private static int toMinutes(String time) {
		String[] parts = time.trim().split(":");
		// For example, "08:15" gives 8*60+15 = 495.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}
