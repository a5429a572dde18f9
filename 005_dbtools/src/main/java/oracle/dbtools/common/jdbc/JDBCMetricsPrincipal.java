/*
 * Carries a connection's end-to-end tracing values (ECID, user, module and action) as a Principal
 * that can sit inside a CompoundPrincipal. metrics() builds one from a compound principal's ECID
 * and name, principal() pulls it back out of a principal, and set() hands its values to a
 * connection. The values are fixed at construction, and only the user is exposed, through
 * getName().
 */
package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.ecid.ECIDPrincipals;
import oracle.dbtools.common.util.CompoundPrincipal;

public class JDBCMetricsPrincipal implements Principal, Serializable {
	private final EndToEndMetrics metrics;
	
	/**
	 * Package-private; outside code builds instances through metrics(), which takes the ECID and
	 * user from a CompoundPrincipal.
	 */
	JDBCMetricsPrincipal(String ecid, String name, String module, String action) {
		this.metrics = EndToEndMetrics
				.builder()
				.ecid(ecid)
				.user(name)
				.module(module)
				.action(action)
				.build();
	}
	
	@Override
	public String getName() {
		return metrics.user();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCMetricsPrincipal [metrics=");
		builder.append(metrics);
		builder.append("]");
		return builder.toString();
	}
	
	public static JDBCMetricsPrincipal metrics(CompoundPrincipal principal, String module, String action) {
		String ecid = ECIDPrincipals.ecid(principal);
		String user = principal.getName();
		return new JDBCMetricsPrincipal(ecid, user, module, action);
	}
	
	/**
	 * Returns null for any principal that is not a CompoundPrincipal; otherwise it returns
	 * whatever the compound holds for this class.
	 */
	static JDBCMetricsPrincipal principal(Principal principal) {
		JDBCMetricsPrincipal metrics = null;
		if (principal instanceof CompoundPrincipal) {
			CompoundPrincipal compound = (CompoundPrincipal)principal;
			metrics = compound.principal(JDBCMetricsPrincipal.class);
		}
		return metrics;
	}
	
	/**
	 * Does nothing when ENABLED is false or metrics is null, so the result of principal() can be
	 * passed straight in. Because the method declares no SQLException, the result of
	 * JDBCException.wrap must be unchecked.
	 */
	static void set(Connection conn, JDBCMetricsPrincipal metrics) {
		if (ENABLED && metrics != null) {
			try {
				metrics.metrics.set(conn);
			} catch (SQLException e) {
				throw JDBCException.wrap(e);
			}
		}
	}
	
	/**
	 * The switch read by set(); it starts as true.
	 */
	private static boolean ENABLED = true;
	private static final long serialVersionUID = 8330586484284763764L;
}
