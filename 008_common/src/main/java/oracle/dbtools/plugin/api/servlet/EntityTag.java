package oracle.dbtools.plugin.api.servlet;

/**
 * An HTTP entity tag, as sent in the {@code ETag} header: its text is the quoted value, prefixed
 * by {@code W/} for weak tags. Two tags are equal when their texts are equal.
 */
public interface EntityTag extends CharSequence
{
    /**
     * Whether the tag is weak or strong.
     */
    Strength strength();

    /**
     * The unquoted value of the tag.
     */
    String value();

    /**
     * The strength of an entity tag.
     */
    enum Strength
    {
        STRONG, WEAK
    }

    /**
     * Builds an entity tag from text. By default the appended text is digested into the tag
     * value; with {@code digest(false)} it is used as the value as it stands.
     */
    interface Builder
    {
        Builder append(CharSequence text);

        EntityTag build();

        /**
         * With false, the appended text becomes the tag value unchanged instead of being digested.
         */
        Builder digest(boolean digest);

        /**
         * Strength decides whether the built tag's text carries the W/ prefix.
         */
        Builder strength(Strength strength);
    }
}
