/*
 * Holds two session-context queries on dual: one returns the container id, the container name and
 * the session user; the other returns only the session user.
 */
package oracle.dbtools.common.jdbc;

public interface OracleStatements {
	public static final String MULTI_TENANT_DESCRIPTOR_QUERY = "select sys_context('userenv', 'con_id') con_id " +
																",sys_context('userenv', 'con_name') con_name" +
																", sys_context('userenv', 'session_user') user_name from dual";
	
	public static final String NON_CONTAINER_DESCRIPTOR_QUERY = "select sys_context('userenv', 'session_user') user_name from dual";
}
