package oracle.dbtools.auth.crypto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;

/**
 * A set of name and value pairs (a name may repeat) sealed by {@link CryptoMessages}: its text,
 * {@link #toString()}, can be handed to a client, which can neither read nor alter it.
 */
public final class CryptoMessage
{
    private final List<Map.Entry<String, String>> entries;
    private final String text;

    private CryptoMessage(List<Map.Entry<String, String>> entries, String text)
    {
        this.entries = entries;
        this.text = text;
    }

    /**
     * @return the name and value pairs, in the order they were added
     */
    public MultiAssociativeArray<String, String> payload()
    {
        MultiAssociativeArrays.Builder<String, String> payload = MultiAssociativeArrays.builder();
        for (Map.Entry<String, String> entry : entries)
        {
            payload.add(entry.getKey(), entry.getValue());
        }
        return payload.build();
    }

    /**
     * @return the sealed text of the message
     */
    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Unseals a text made by {@link #toString()}.
     *
     * @return the message, or null when the text is not a sealed message of this application
     */
    static CryptoMessage decode(CryptoCodec codec, String text)
    {
        byte[] plain = codec.decode(text);
        if (plain == null)
        {
            return null;
        }
        try
        {
            List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>();
            String form = new String(plain, StandardCharsets.UTF_8);
            // Without this, "" would split into one empty pair with no '=' and the message would
            // be rejected.
            if (!form.isEmpty())
            {
                // Limit -1 keeps trailing empty pieces, so a text ending in '&' is rejected rather
                // than accepted.
                for (String pair : form.split("&", -1))
                {
                    // URLEncoder encodes '=' in names and values, so the first '=' is always the
                    // separator.
                    int equals = pair.indexOf('=');
                    if (equals < 0)
                    {
                        // build never writes a pair without '=', so such text is not one of ours.
                        return null;
                    }
                    // URLDecoder throws IllegalArgumentException on a malformed % escape, which is
                    // caught below and yields null.
                    entries.add(entry(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8")));
                }
            }
            // Keeps the text it was given, so toString returns the same sealed text.
            return new CryptoMessage(entries, text);
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            return null;
        }
    }

    private static Map.Entry<String, String> entry(String name, String value)
    {
        return new AbstractMap.SimpleImmutableEntry<String, String>(name, value);
    }

    /**
     * Collects the pairs of a message and seals them.
     */
    public static final class Builder
    {
        private final CryptoCodec codec;
        private final List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>();

        Builder(CryptoCodec codec)
        {
            this.codec = codec;
        }

        /**
         * @param values pairs to add, each name with all its values
         * @return this builder
         */
        public Builder add(MultiAssociativeArray<String, String> values)
        {
            // A null array adds nothing; so does a name whose values are null.
            if (values != null)
            {
                for (String name : values.keys())
                {
                    Iterable<String> named = values.values(name);
                    if (named != null)
                    {
                        for (String value : named)
                        {
                            add(name, value);
                        }
                    }
                }
            }
            return this;
        }

        /**
         * @param name the name
         * @param value the value; a null value is not added
         * @return this builder
         */
        public Builder add(String name, String value)
        {
            // A null name is skipped as well as a null value.
            if (name != null && value != null)
            {
                entries.add(entry(name, value));
            }
            return this;
        }

        /**
         * @return the sealed message
         */
        public CryptoMessage build()
        {
            StringBuilder form = new StringBuilder();
            try
            {
                for (Map.Entry<String, String> entry : entries)
                {
                    // '&' goes only between pairs, never before the first.
                    if (form.length() > 0)
                    {
                        form.append('&');
                    }
                    // URLEncoder encodes '&' and '=', so no name or value can break the form; a
                    // space becomes '+', which URLDecoder turns back into a space.
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    form.append('=');
                    form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IllegalStateException(e);
            }
            // A snapshot, so pairs added to the builder after build do not change this message.
            List<Map.Entry<String, String>> copy = new ArrayList<Map.Entry<String, String>>(entries);
            // Every build draws a new nonce, so sealing the same pairs twice gives different
            // texts.
            return new CryptoMessage(copy, codec.encode(form.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }
}
