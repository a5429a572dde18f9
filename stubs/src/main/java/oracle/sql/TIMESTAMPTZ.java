// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.sql;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Objects;

/**
 * A TIMESTAMP WITH TIME ZONE value, held as an {@link OffsetDateTime}.
 */
public class TIMESTAMPTZ extends Datum
{
    private final OffsetDateTime value;

    /**
     * @param value the date, time and offset
     */
    public TIMESTAMPTZ(final OffsetDateTime value)
    {
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean isConvertibleTo(final Class<?> type)
    {
        return type == String.class || type == Timestamp.class || type == Date.class
                || type == OffsetDateTime.class;
    }

    @Override
    public String stringValue()
    {
        return this.value.toString();
    }
}
