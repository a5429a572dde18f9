package oracle.dbtools.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.util.Text;

/**
 * Renders name and value pairs, such as headers or parameters, one {@code name: value} a line,
 * for logs and diagnostics, masking values that carry secrets: credentials in
 * {@code Authorization}, cookies, and anything whose name mentions a password, secret or token.
 */
public final class MaskedRenderer
{
    /**
     * Decides how a value is shown.
     */
    public interface Masker
    {
        /**
         * The text to show for the value of the named entry.
         */
        String mask(CharSequence name, String value);
    }

    private MaskedRenderer(Map<String, Masker> maskers, Masker defaultMasker)
    {
        // LinkedHashMap keeps the rules in the order they were added, which is the order toString
        // lists them.
        this.maskers = Collections.unmodifiableMap(new LinkedHashMap<String, Masker>(maskers));
        this.defaultMasker = defaultMasker;
    }

    /**
     * A builder starting from this renderer's rules.
     */
    public Builder modify()
    {
        return new Builder(maskers, defaultMasker);
    }

    /**
     * One line per entry, the value masked as the entry's name requires.
     */
    public String render(Iterable<? extends Map.Entry<? extends CharSequence, ? extends String>> entries)
    {
        StringBuilder b = new StringBuilder();
        if (entries != null)
        {
            for (Map.Entry<? extends CharSequence, ? extends String> entry : entries)
            {
                // A newline separates entries but does not end the last one, so no entries give an
                // empty string.
                if (b.length() > 0)
                {
                    b.append('\n');
                }
                CharSequence name = entry.getKey();
                // A null name prints as "null" and is looked up as an empty name.
                b.append(name).append(": ").append(masker(name).mask(name, entry.getValue()));
            }
        }
        return b.toString();
    }

    @Override
    public String toString()
    {
        return "MaskedRenderer [masked=" + maskers.keySet() + "]";
    }

    private Masker masker(CharSequence name)
    {
        // Lower cased with Locale.ROOT, as Builder.mask stores names, so lookup ignores case
        // whatever the default locale.
        String key = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        Masker masker = maskers.get(key);
        if (masker != null)
        {
            return masker;
        }
        // The keyword test applies only while there are named rules, so after clear every value
        // goes through the default masker. Substrings count: db_password and X-Auth-Token are both
        // masked.
        if (!maskers.isEmpty() && (key.contains("password") || key.contains("secret") || key.contains("token")))
        {
            return FALLBACK_MASKING;
        }
        return defaultMasker;
    }

    /**
     * The shared renderer, masking the usual secrets and showing everything else.
     */
    public static MaskedRenderer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Changes the rules of a renderer.
     */
    public static final class Builder
    {
        private Builder(Map<String, Masker> maskers, Masker defaultMasker)
        {
            // Copied so that changes to the builder leave the source renderer's rules alone.
            this.maskers.putAll(maskers);
            this.defaultMasker = defaultMasker;
        }

        public MaskedRenderer build()
        {
            return new MaskedRenderer(maskers, defaultMasker);
        }

        /**
         * Removes every rule for named entries, so all values go through the default masker.
         */
        public Builder clear()
        {
            maskers.clear();
            return this;
        }

        /**
         * The masker for entries without a rule of their own.
         */
        public Builder defaultMasker(Masker masker)
        {
            // Null means values are shown unmasked.
            this.defaultMasker = masker == null ? NO_MASKING : masker;
            return this;
        }

        /**
         * The masker for entries of the given name, ignoring case.
         */
        public Builder mask(String name, Masker masker)
        {
            // A later rule for the same name, in any case, replaces the earlier one.
            maskers.put(name.toLowerCase(Locale.ROOT), masker);
            return this;
        }

        private Masker defaultMasker;
        private final Map<String, Masker> maskers = new LinkedHashMap<>();
    }

    /**
     * Hides most of every value, leaving a few characters so values can still be told apart.
     */
    public static final Masker FALLBACK_MASKING = new Masker()
    {
        @Override
        public String mask(CharSequence name, String value)
        {
            // Null and empty values are shown as they are, since there is nothing to hide.
            return value == null || value.isEmpty() ? value : Text.mask(value);
        }
    };

    /**
     * Shows the value as it is.
     */
    public static final Masker NO_MASKING = new Masker()
    {
        @Override
        public String mask(CharSequence name, String value)
        {
            return value;
        }
    };

    /**
     * Shows the scheme of a credential, such as {@code Basic}, and masks the rest.
     */
    private static final Masker CREDENTIALS_MASKING = new Masker()
    {
        @Override
        public String mask(CharSequence name, String value)
        {
            if (value == null)
            {
                return null;
            }
            // Only the first space splits the value: "Basic abc" keeps "Basic " and masks "abc". A
            // value with no space is masked whole.
            int space = value.indexOf(' ');
            if (space == -1)
            {
                return FALLBACK_MASKING.mask(name, value);
            }
            return value.substring(0, space + 1) + FALLBACK_MASKING.mask(name, value.substring(space + 1));
        }
    };

    private final Masker defaultMasker;
    private final Map<String, Masker> maskers;

    /**
     * Starts with no rules and shows, unmasked, any value that has no rule and whose name mentions
     * no password, secret or token.
     */
    private static final MaskedRenderer INSTANCE = new Builder(Collections.<String, Masker>emptyMap(), NO_MASKING)
            .mask("Authorization", CREDENTIALS_MASKING)
            .mask("Proxy-Authorization", CREDENTIALS_MASKING)
            .mask("Cookie", FALLBACK_MASKING)
            .mask("Set-Cookie", FALLBACK_MASKING)
            .build();
}
