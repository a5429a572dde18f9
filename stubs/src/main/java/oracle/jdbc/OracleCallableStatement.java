// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BFILE;

/**
 * A callable statement of the vendor's driver, with binds by placeholder name, PL/SQL index-by
 * table binds and the vendor's value types.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
    /**
     * @param parameterIndex the 1-based index of an OUT parameter registered as
     *        {@link OracleTypes#BFILE}
     * @return the file locator, or null
     * @throws SQLException if the value is not a file locator
     */
    BFILE getBFILE(int parameterIndex) throws SQLException;

    /**
     * @param parameterIndex the 1-based index of an OUT parameter
     * @return the value in the vendor's own representation
     * @throws SQLException if the value cannot be read
     */
    Object getOracleObject(int parameterIndex) throws SQLException;

    /**
     * Binds a BLOB to every placeholder {@code :name}.
     * @param parameterName the placeholder name, without the colon
     * @param value the value
     * @throws SQLException if there is no such placeholder
     */
    void setBlobAtName(String parameterName, Blob value) throws SQLException;

    /**
     * Binds a number to every placeholder {@code :name}.
     * @param parameterName the placeholder name, without the colon
     * @param value the value
     * @throws SQLException if there is no such placeholder
     */
    void setLongAtName(String parameterName, long value) throws SQLException;

    /**
     * Binds an array as a PL/SQL index-by table.
     * @param parameterIndex the 1-based index
     * @param arrayData an array of elements (for example {@code int[]} or {@code String[]})
     * @param maxLen the largest number of elements
     * @param curLen the number of elements to bind
     * @param elemSqlType the {@link java.sql.Types} code of the elements
     * @param elemMaxLen the largest element size, for character elements
     * @throws SQLException if the table cannot be bound
     */
    void setPlsqlIndexTable(int parameterIndex, Object arrayData, int maxLen, int curLen, int elemSqlType,
            int elemMaxLen) throws SQLException;

    /**
     * Binds a string to every placeholder {@code :name}.
     * @param parameterName the placeholder name, without the colon
     * @param value the value
     * @throws SQLException if there is no such placeholder
     */
    void setStringAtName(String parameterName, String value) throws SQLException;
}
