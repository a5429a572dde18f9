// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A locator of a file held on the database server (a BFILE): the file is opened, read as a stream
 * of bytes, and closed.
 */
public interface OracleBfile
{
    /**
     * Closes the file opened by {@link #openFile()}.
     * @throws SQLException if the file cannot be closed
     */
    void closeFile() throws SQLException;

    /**
     * @return the bytes of the opened file
     * @throws SQLException if the file is not open or cannot be read
     */
    InputStream getBinaryStream() throws SQLException;

    /**
     * @return true between {@link #openFile()} and {@link #closeFile()}
     * @throws SQLException if the locator cannot be read
     */
    boolean isFileOpen() throws SQLException;

    /**
     * @return the length of the file in bytes
     * @throws SQLException if the file cannot be read
     */
    long length() throws SQLException;

    /**
     * Opens the file for reading.
     * @throws SQLException if the file does not exist or cannot be opened
     */
    void openFile() throws SQLException;
}
