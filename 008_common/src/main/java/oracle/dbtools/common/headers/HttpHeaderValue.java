package oracle.dbtools.common.headers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One value of an HTTP header made of parameters, such as
 * {@code error="url", error_description*=UTF-8''Illegal%20characters}. Plain parameters are
 * quoted; extended parameters (RFC 8187) are percent encoded UTF-8, so any text can be carried.
 */
public final class HttpHeaderValue
{
    private HttpHeaderValue(final List<String> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * The header value: the parameters separated by {@code ", "}.
     */
    @Override
    public String toString()
    {
        return String.join(", ", parameters);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Adds parameters in order.
     */
    public static final class Builder
    {
        private Builder()
        {
        }

        public HttpHeaderValue build()
        {
            // The builder's list is copied, so values added after build() never show up in a value
            // already built.
            return new HttpHeaderValue(Collections.unmodifiableList(new ArrayList<String>(parameters)));
        }

        /**
         * Adds {@code name*=UTF-8''value}, the value percent encoded.
         */
        public Builder extendedParameter(final String name, final String value)
        {
            parameters.add(name + "*=UTF-8''" + percentEncode(value));
            return this;
        }

        /**
         * Adds {@code name="value"}.
         */
        public Builder parameter(final String name, final String value)
        {
            parameters.add(name + '=' + QuotedStringValue.encode(value));
            return this;
        }

        private final List<String> parameters = new ArrayList<String>();
    }

    /**
     * Percent encodes every byte of the UTF-8 form except the RFC 8187 attr-chars.
     */
    static String percentEncode(final String value)
    {
        final StringBuilder encoded = new StringBuilder();
        for (final byte b : value.getBytes(StandardCharsets.UTF_8))
        {
            // Java bytes are signed, so non-ASCII bytes would be negative; c >> 4 would then index
            // HEX below zero. Masking gives 0..255.
            final int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ATTR_CHAR_SYMBOLS.indexOf(c) >= 0)
            {
                encoded.append((char) c);
            }
            else
            {
                encoded.append('%');
                // High nibble first, then low nibble. For example, a space 0x20 gives "%20", and
                // "é" (UTF-8 C3 A9) gives "%C3%A9".
                encoded.append(HEX[c >> 4]);
                encoded.append(HEX[c & 0xf]);
            }
        }
        return encoded.toString();
    }

    private final List<String> parameters;

    /**
     * Together with letters and digits, these are the only bytes written as they stand. Space,
     * quotes and '%' are always encoded.
     */
    private static final String ATTR_CHAR_SYMBOLS = "!#$&+-.^_`|~";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
}
