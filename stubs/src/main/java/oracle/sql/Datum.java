// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.sql;

import java.sql.SQLException;

/**
 * A value in the vendor driver's own representation, as returned for columns and OUT parameters
 * of the vendor's types. Each subclass holds the value as a standard Java type.
 */
public abstract class Datum
{
    /**
     * For subclasses.
     */
    protected Datum()
    {
    }

    /**
     * @param type a Java type
     * @return true if the value can be given as that type ({@link #stringValue()} for text)
     */
    public abstract boolean isConvertibleTo(Class<?> type);

    /**
     * @return the value as text
     * @throws SQLException if the value has no text form
     */
    public abstract String stringValue() throws SQLException;

    @Override
    public String toString()
    {
        try
        {
            return this.stringValue();
        }
        catch (final SQLException e)
        {
            return super.toString();
        }
    }
}
