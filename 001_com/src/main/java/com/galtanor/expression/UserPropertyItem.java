/*
 * Expression item for a user property, named at construction. Its SQL is the property's stored
 * value, looked up by name on each call, and it belongs to no business view.
 */
package com.galtanor.expression;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.client.userproperty.UserPropertyBO;
import com.galtanor.expression.ast.UserPropNode;
import com.galtanor.metadata.SQLPart;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.util.SQLPartType;

/**
 * 用户属性转换为具体sql
 */
public class UserPropertyItem implements IExpressionItem {
	private String propName;

	public SQLPart getSQLPart() {
		// Not cached, so a changed property value takes effect on the next call.
		UserPropertyBO prop = GaltaNorDAOFactory.getUserPropertyDAO()
				.getPropertyByName(propName);
		if (prop == null) {
			// A missing property raises an error whose detail is the property name.
			throw new BOFException(GaltaNorErrorCode.USER_PROPERTY_NOT_EXIST)
					.setDetail(propName);
		}
		String sqlPart = prop.getValue();
		// The stored value is used as a plain SQL string without further processing.
		SQLPart rtn = new SQLPart(SQLPartType.SQLSTR, sqlPart);
		return rtn;
	}

	public String getPropertyName() {
		return this.propName;
	}

	public UserPropertyItem(String propName) {
		this.propName = propName;
	}

	public UserPropertyItem(UserPropNode node) {
		this.propName = node.getPropName();
	}

	public String getBusinessViewId() {
		// Null, because a user property is not tied to any business view.
		return null;
	}

}
