// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.sql;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

/**
 * A TIMESTAMP WITH LOCAL TIME ZONE value: an instant shown in the session's time zone, held as a
 * {@link Timestamp}.
 */
public class TIMESTAMPLTZ extends Datum
{
    private final Timestamp value;

    /**
     * @param value the instant
     */
    public TIMESTAMPLTZ(final Timestamp value)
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
