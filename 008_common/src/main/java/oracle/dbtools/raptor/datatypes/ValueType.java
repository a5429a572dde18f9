package oracle.dbtools.raptor.datatypes;

/**
 * The forms a database value can take in Java: the driver's own representation ({@link #DATUM}),
 * the standard JDBC class ({@link #JDBC}), or whatever the type prefers ({@link #DEFAULT}).
 */
public enum ValueType
{
    /** The form the type prefers. */
    DEFAULT,
    /** The standard JDBC class, such as {@link java.math.BigDecimal} for numbers. */
    JDBC,
    /** The driver's own representation. */
    DATUM
}
