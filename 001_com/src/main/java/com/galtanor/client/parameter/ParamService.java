/*
 * Eagerly created singleton whose lookup calls GaltaNorDAOFactory's parameter DAO on every request
 * and keeps no cache of its own.
 */
package com.galtanor.client.parameter;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;

/**
 * 参数定义的服务。
 */
public class ParamService {
	private static final ParamService instance = new ParamService();

	private ParamService() {
	}

	public static ParamService getInstance() {
		return instance;
	}

	/**
	 * 按ID取参数定义，不存在时返回null。
	 */
	public Parameter getParamById(String paramId) {
		return GaltaNorDAOFactory.getParameterDAO().load(paramId);
	}
}
