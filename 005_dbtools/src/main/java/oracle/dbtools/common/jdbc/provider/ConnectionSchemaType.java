package oracle.dbtools.common.jdbc.provider;

/**
 * Connection schema types.
 * <p>
 * I.e. type of connection needed.
 */
public enum ConnectionSchemaType {

	/**
	 * Default, "normal", connection without any elevated privileges required.
	 */
    DEFAULT,
    /**
     * An administrator connection that requires elevated permissions.
     */
    ADMINISTRATOR,
    /**
     * Container database administrator connection that requires elevated permissions.
     */
    CDB_ADMINISTRATOR
}
