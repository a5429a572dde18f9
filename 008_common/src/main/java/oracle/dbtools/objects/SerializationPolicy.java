package oracle.dbtools.objects;

/**
 * Whether a property of an {@link ImmutableBean} is written when the bean is serialized.
 */
public enum SerializationPolicy
{
    /**
     * The property is always written, even when it has no value.
     */
    ALWAYS,
    /**
     * The property is written only when it has a value (the default).
     */
    DEFAULT,
    /**
     * The property is never written.
     */
    NEVER
}
