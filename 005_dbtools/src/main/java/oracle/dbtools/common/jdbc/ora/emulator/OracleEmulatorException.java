package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.SQLException;

/**
 * An error reported by the Oracle emulator in the form the Oracle database would report it: the
 * vendor code is the Oracle error number and the message starts with {@code ORA-nnnnn}.
 */
class OracleEmulatorException extends SQLException
{
    private OracleEmulatorException(final int errorCode, final String sqlState, final String message,
            final Throwable cause)
    {
        // %05d pads the error number to five digits, so 1017 gives "ORA-01017: ..." and 65011
        // stays "ORA-65011: ...".
        super(String.format("ORA-%05d: %s", errorCode, message), sqlState, errorCode, cause);
    }

    /**
     * ORA-02003, raised for {@code sys_context('userenv', ...)} parameters a database without
     * containers does not know, such as {@code con_id}.
     *
     * @return the exception
     */
    static OracleEmulatorException invalidUserEnvParameter()
    {
        return new OracleEmulatorException(INVALID_USERENV_PARAMETER, "HY000", "invalid USERENV parameter", null);
    }

    /**
     * ORA-01017, raised when Derby refuses the user name or password.
     *
     * @param cause Derby's error
     * @return the exception
     */
    static OracleEmulatorException invalidCredentials(final SQLException cause)
    {
        // SQLState 28000 is the standard class for invalid authorization, so generic JDBC callers
        // can recognise a failed logon without parsing the message.
        return new OracleEmulatorException(INVALID_CREDENTIALS, "28000", "invalid username/password; logon denied",
                cause);
    }

    /**
     * ORA-65011, raised when switching to a container that does not exist.
     *
     * @param container the container name
     * @param cause Derby's error, may be null
     * @return the exception
     */
    static OracleEmulatorException containerDoesNotExist(final String container, final SQLException cause)
    {
        return new OracleEmulatorException(CONTAINER_DOES_NOT_EXIST, "HY000",
                "Pluggable database " + container + " does not exist.", cause);
    }

    /**
     * ORA-65090, raised when switching container on a database without containers.
     *
     * @return the exception
     */
    static OracleEmulatorException notAContainerDatabase()
    {
        return new OracleEmulatorException(NOT_A_CONTAINER_DATABASE, "HY000",
                "operation only allowed in a container database", null);
    }

    /**
     * These are the vendor codes that getErrorCode() returns, so callers can test for a case
     * without parsing the message text.
     */
    static final int CONTAINER_DOES_NOT_EXIST = 65011;
    static final int INVALID_CREDENTIALS = 1017;
    static final int INVALID_USERENV_PARAMETER = 2003;
    static final int NOT_A_CONTAINER_DATABASE = 65090;

    private static final long serialVersionUID = 1L;
}
