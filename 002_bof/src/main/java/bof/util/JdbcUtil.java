package bof.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * JDBC工具类
 */
public class JdbcUtil {
	private static final Logger log = Logger.getLogger(JdbcUtil.class);

	public static PreparedStatement prepareStatement(Connection conn, String sql) throws SQLException {
		log.debug(sql);
		return conn.prepareStatement(sql);
	}

	public static PreparedStatement prepareStatement(Connection conn, String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		log.debug(sql);
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}
}
