package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.jdbc.OracleBfile;

/**
 * Streams the content of an external file (BFILE). The file is opened when the stream is made
 * and closed, together with the statement that produced it when one is given, when the stream is
 * closed.
 */
public class OracleBfileInputStream extends BlobInputStream
{
    /**
     * Streams a BFILE.
     *
     * @param bfile the BFILE
     * @throws SQLException if the file cannot be opened
     */
    public OracleBfileInputStream(final OracleBfile bfile) throws SQLException
    {
        this(bfile, null);
    }

    /**
     * Streams a BFILE and closes the statement that produced it when done.
     *
     * @param bfile the BFILE
     * @param alsoClose closed with the stream, may be null
     * @throws SQLException if the file cannot be opened
     */
    public OracleBfileInputStream(final OracleBfile bfile, final AutoCloseable alsoClose) throws SQLException
    {
        // Arguments run left to right: the file is opened before its stream and length are read.
        // closeFile is handed on as the close action.
        super(open(bfile).getBinaryStream(), bfile.length(), bfile::closeFile, alsoClose);
    }

    private static OracleBfile open(final OracleBfile bfile) throws SQLException
    {
        // A file that is already open is not opened a second time.
        if (!bfile.isFileOpen())
        {
            bfile.openFile();
        }
        return bfile;
    }
}
