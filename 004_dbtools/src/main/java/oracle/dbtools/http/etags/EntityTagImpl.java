package oracle.dbtools.http.etags;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.plugin.api.servlet.EntityTag;

/**
 * {@link EntityTag} implementation
 */
class EntityTagImpl extends CharSequenceMixin implements EntityTag {

    private final Strength strength;
    private final String   value;
    
    /**
     * The encoded form is computed once and handed to the CharSequence base, so it cannot change
     * after construction.
     */
    EntityTagImpl(String value, Strength strength) {
        super(encode(value, strength));
        this.value = value;
        this.strength = strength;
    }
    
    /**
     * Get the strength of the tag. Can be either weak or strong.
     * @return strength
     */
    public Strength strength() {
        return strength;
    }

    /**
     * Get the unquoted value of the tag.
     * @return the value
     */
    public String value() {
        return value;
    }

    /**
     * Encode the value including the quotes and the weak indicator if present
     * @param value    unquoted tag value
     * @param strength tag strength
     * @return encoded string
     */
    private static CharSequence encode(String value, Strength strength) {
        // Five extra characters cover the "W/" prefix and both quotes; escapes beyond that grow
        // the builder.
        final StringBuilder consumer = new StringBuilder(value.length() + 5);
        if (Strength.WEAK == strength) {
            consumer.append("W/");
        }
        consumer.append('"');
        for (int i=0;i<value.length();i++) {
            final int c = value.charAt(i);
            // escape quotes and backslashes
            if ('"' == c || '\\' == c) {
                consumer.append('\\');
            }
            consumer.append((char) c);
        }
        consumer.append('"');

        return consumer.toString();
    }
}
