package oracle.dbtools.data.readservice;

import java.nio.charset.StandardCharsets;

/**
 * How delimited text is read: character encoding, field delimiter, line end, maximum line length
 * and the characters that enclose fields.
 */
public final class ReadParmsDelimitedAPI
{
    /**
     * Builds the read parameters: UTF-8, comma delimited, lines ended by a line feed (an optional
     * carriage return before it is dropped), fields optionally enclosed in double quotes, a doubled
     * closing quote standing for one quote, and no limit on the line length.
     */
    public static final class Builder
    {
        /**
         * Starts with the defaults.
         */
        public Builder()
        {
        }

        /**
         * Creates the parameters.
         *
         * @return the parameters
         */
        public ReadParmsDelimitedAPI build()
        {
            // Every field is a String, int or boolean, so a built instance shares nothing mutable
            // with the builder. Setter calls made after build do not affect it.
            return new ReadParmsDelimitedAPI(this);
        }

        /**
         * Sets the field delimiter.
         *
         * @param delimiter the delimiter, such as {@code ,} or {@code |}
         * @return this
         */
        public Builder delimiter(final String delimiter)
        {
            // The delimiter is a String, not a char, so a delimiter longer than one character can
            // be stored. No check is made here for a null or empty delimiter.
            this.delimiter = delimiter;
            return this;
        }

        /**
         * Sets the character encoding of the input.
         *
         * @param encoding the encoding name
         * @return this
         */
        public Builder encoding(final String encoding)
        {
            this.encoding = encoding;
            return this;
        }

        /**
         * Sets the character opening an enclosed field.
         *
         * @param enclosureLeft the character
         * @return this
         */
        public Builder enclosureLeft(final String enclosureLeft)
        {
            this.enclosureLeft = enclosureLeft;
            return this;
        }

        /**
         * Sets the character closing an enclosed field.
         *
         * @param enclosureRight the character
         * @return this
         */
        public Builder enclosureRight(final String enclosureRight)
        {
            this.enclosureRight = enclosureRight;
            return this;
        }

        /**
         * Sets whether a doubled closing character inside an enclosed field stands for one.
         *
         * @param enclosureRightDouble true when it does
         * @return this
         */
        public Builder enclosureRightDouble(final boolean enclosureRightDouble)
        {
            this.enclosureRightDouble = enclosureRightDouble;
            return this;
        }

        /**
         * Sets the line end.
         *
         * @param lineEnd the characters ending a line
         * @return this
         */
        public Builder lineEnd(final String lineEnd)
        {
            this.lineEnd = lineEnd;
            return this;
        }

        /**
         * Sets the longest line accepted.
         *
         * @param lineMax the length in characters, 0 for no limit
         * @return this
         */
        public Builder lineMax(final int lineMax)
        {
            // Negative values are stored as given. Only 0 is documented, as meaning no limit.
            this.lineMax = lineMax;
            return this;
        }

        private String delimiter = ",";
        private String encoding = StandardCharsets.UTF_8.name();
        /**
         * Both enclosure characters default to the same double quote. They are kept as separate
         * settings so that a field can be opened and closed by different characters.
         */
        private String enclosureLeft = "\"";
        private String enclosureRight = "\"";
        /**
         * With this on, a doubled closing quote inside an enclosed field reads as one. For
         * example, the field "a""b" reads as a"b.
         */
        private boolean enclosureRightDouble = true;
        private String lineEnd = "\n";
        /**
         * The field is left at the int default of 0, which means no limit on the line length.
         */
        private int lineMax;
    }

    /**
     * Values are copied exactly as set, without checks for null or empty strings. The constructor
     * is private, so instances come only from build().
     */
    private ReadParmsDelimitedAPI(final Builder b)
    {
        this.delimiter = b.delimiter;
        this.encoding = b.encoding;
        this.enclosureLeft = b.enclosureLeft;
        this.enclosureRight = b.enclosureRight;
        this.enclosureRightDouble = b.enclosureRightDouble;
        this.lineEnd = b.lineEnd;
        this.lineMax = b.lineMax;
    }

    /**
     * @return the field delimiter
     */
    public String delimiter()
    {
        return delimiter;
    }

    /**
     * @return the character encoding
     */
    public String encoding()
    {
        return encoding;
    }

    /**
     * @return the character opening an enclosed field, null for none
     */
    public String enclosureLeft()
    {
        return enclosureLeft;
    }

    /**
     * @return the character closing an enclosed field, null for none
     */
    public String enclosureRight()
    {
        return enclosureRight;
    }

    /**
     * @return whether a doubled closing character inside an enclosed field stands for one
     */
    public boolean enclosureRightDouble()
    {
        return enclosureRightDouble;
    }

    /**
     * @return the line end
     */
    public String lineEnd()
    {
        return lineEnd;
    }

    /**
     * @return the longest line accepted, 0 for no limit
     */
    public int lineMax()
    {
        return lineMax;
    }

    private final String delimiter;
    private final String encoding;
    private final String enclosureLeft;
    private final String enclosureRight;
    private final boolean enclosureRightDouble;
    private final String lineEnd;
    private final int lineMax;
}
