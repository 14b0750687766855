/*
 * Data access for session monitoring settings; unlike most DAOs here, its constructor is public.
 */
package com.galtanor.repository;

public class SessionConfigDAO extends BaseDAO<SessionConfig> {
	public SessionConfigDAO() {
		super(SessionConfig.class);
	}
}
