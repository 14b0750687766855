/*
 * Resolves a field id across three DAOs from GaltaNorDAOFactory.
 */
package com.galtanor.repository;

import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BasicFieldBO;
import com.galtanor.metadata.BasicProcedureFieldBO;
import com.galtanor.metadata.BusinessAttributeBO;

/**
 * 跨持久类的查找
 */
public class CommonDAO {
	CommonDAO() {
	}

	/**
	 * 按ID在表字段、过程字段、业务属性中查找字段，都没有时返回null
	 */
	public AbstractFieldBO searchAbstractFieldBO(String id) {
		// The order sets precedence: an id stored as a table field wins over a procedure field or
		// an attribute, and an unknown id costs three loads before null is returned.
		BasicField field = GaltaNorDAOFactory.getBasicFieldDAO().load(id);
		if (field != null) {
			return new BasicFieldBO(field);
		}
		BasicProcedureField procField = GaltaNorDAOFactory.getBasicProcedureFieldDAO().load(id);
		if (procField != null) {
			return new BasicProcedureFieldBO(procField);
		}
		BusinessAttribute attr = GaltaNorDAOFactory.getBusinessAttributeDAO().load(id);
		if (attr != null) {
			return new BusinessAttributeBO(attr);
		}
		return null;
	}
}
