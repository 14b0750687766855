package com.galtanor.client.userproperty;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.repository.UserProperty;

/**
 * 用户属性：其表达式是在属性的数据源上执行的查询（可引用当前用户等函数），
 * 查询结果第一列的各行值即当前用户的属性值。
 */
public class UserPropertyBO {
	private final UserProperty property;

	public UserPropertyBO(UserProperty property) {
		this.property = property;
	}

	/**
	 * 当前用户的属性值，写成SQL常量：多个值以逗号分隔，字符串加单引号，空值为 null。
	 */
	public String getValue() {
		String sql = new Expression(property.getExpression(), null).getSQLPart().getSqlStr();
		boolean numeric = property.getDataType() == ValueType.INTEGER || property.getDataType() == ValueType.DOUBLE;
		StringBuilder result = new StringBuilder();
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(property.getDataSource().getId());
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					String value = rs.getString(1);
					if (result.length() > 0) {
						result.append(",");
					}
					if (value == null) {
						result.append("null");
					} else if (numeric) {
						result.append(value);
					} else {
						result.append('\'').append(value.replace("'", "''")).append('\'');
					}
				}
				rs.close();
			} finally {
				stmt.close();
			}
		} catch (BOFException e) {
			throw e;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		return result.toString();
	}
}
