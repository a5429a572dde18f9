package oracle.dbtools.http.entities;

/**
 * One HTTP header, by name, with all its values; iterating gives the values.
 */
public interface EntityHeader extends Iterable<String>
{
    /**
     * The first value read as an RFC 1123 date, in milliseconds; -1 when there is no value.
     */
    long dateValue();

    /**
     * The first value read as an integer; -1 when there is no value.
     */
    int intValue();

    /**
     * The name of the header, as first spelled.
     */
    String name();

    /**
     * The first value, or null.
     */
    String value();

    /**
     * All values, in order.
     */
    Iterable<String> values();
}
