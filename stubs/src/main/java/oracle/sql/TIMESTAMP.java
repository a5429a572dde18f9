// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.sql;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

/**
 * A TIMESTAMP value (date and time without a time zone), held as a {@link Timestamp}.
 */
public class TIMESTAMP extends Datum
{
    private final Timestamp value;

    /**
     * @param value the date and time
     */
    public TIMESTAMP(final Timestamp value)
    {
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean isConvertibleTo(final Class<?> type)
    {
        return type == String.class || type == Timestamp.class || type == Date.class
                || type == java.sql.Date.class;
    }

    @Override
    public String stringValue()
    {
        return this.value.toString();
    }
}
