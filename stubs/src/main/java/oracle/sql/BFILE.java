// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.sql;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Objects;

import oracle.jdbc.OracleBfile;

/**
 * A locator of a file held on the database server: a directory object name and a file name, with
 * the file's bytes readable as a {@link Blob} while the file is open.
 */
public class BFILE extends Datum implements OracleBfile
{
    private final Blob content;

    private final String directory;

    private final String name;

    private boolean open;

    /**
     * @param directory the directory object name
     * @param name the file name within the directory
     * @param content the file's bytes, or null when the file does not exist
     */
    public BFILE(final String directory, final String name, final Blob content)
    {
        this.directory = directory;
        this.name = Objects.requireNonNull(name);
        this.content = content;
    }

    @Override
    public synchronized void closeFile() throws SQLException
    {
        this.checkOpen();
        this.open = false;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        this.checkOpen();
        return this.content.getBinaryStream();
    }

    @Override
    public boolean isConvertibleTo(final Class<?> type)
    {
        return type == String.class || type == InputStream.class;
    }

    @Override
    public synchronized boolean isFileOpen()
    {
        return this.open;
    }

    @Override
    public long length() throws SQLException
    {
        this.checkOpen();
        return this.content.length();
    }

    @Override
    public synchronized void openFile() throws SQLException
    {
        if (this.content == null)
        {
            throw new SQLException("File does not exist: " + this.stringValue());
        }
        this.open = true;
    }

    /**
     * @return the locator as {@code BFILENAME('directory', 'name')}
     */
    @Override
    public String stringValue()
    {
        return "BFILENAME('" + this.directory + "', '" + this.name + "')";
    }

    private synchronized void checkOpen() throws SQLException
    {
        if (!this.open)
        {
            throw new SQLException("File is not open: " + this.stringValue());
        }
    }
}
