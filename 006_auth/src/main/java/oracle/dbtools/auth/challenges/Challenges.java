package oracle.dbtools.auth.challenges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Service that builds {@link AuthenticationChallenge} values in the form of RFC 7235, for example
 * {@code Bearer error="invalid_token", error_description="The token expired"}.
 */
@Provides
public class Challenges
{
    /**
     * No challenge at all: the client is refused without being invited to authenticate again.
     */
    public static final AuthenticationChallenge[] NO_CHALLENGE = new AuthenticationChallenge[0];

    /**
     * Holds no state; each builder is independent.
     */
    @Inject
    public Challenges()
    {
    }

    /**
     * @param scheme the authentication scheme, for example {@code Bearer}
     * @return a builder for a challenge of that scheme
     */
    public Builder builder(String scheme)
    {
        // A null scheme throws NullPointerException.
        return new Builder(scheme);
    }

    /**
     * Builds one challenge. Parameters are written in the order they are set.
     */
    public static final class Builder
    {
        /**
         * A list, so parameters keep the order they were set in; a parameter set twice is written
         * twice.
         */
        private final List<Parameter> parameters = new ArrayList<Parameter>();
        private final String scheme;

        private Builder(String scheme)
        {
            this.scheme = Objects.requireNonNull(scheme, "scheme");
        }

        /**
         * @return the challenge
         */
        public AuthenticationChallenge build()
        {
            // Copied so that further calls on this builder do not change challenges already built.
            return new Challenge(scheme, Collections.unmodifiableList(new ArrayList<Parameter>(parameters)));
        }

        /**
         * Sets the {@code error} parameter and, when a description is given, the
         * {@code error_description} parameter (RFC 6750).
         *
         * @param code the error code, for example {@code invalid_token}
         * @param description the text of the error, localized when the challenge is rendered
         * @return this builder
         */
        public Builder error(String code, Translatable description)
        {
            // Always added, even with a null code, which renders as error="".
            parameters.add(new Parameter("error", code, null));
            if (description != null)
            {
                // Has no fixed value; the text supplies it when rendered.
                parameters.add(new Parameter("error_description", null, description));
            }
            return this;
        }

        /**
         * @param realm the protection space, shown by browsers when they ask for credentials
         * @return this builder
         */
        public Builder realm(String realm)
        {
            // A null realm renders as realm="".
            parameters.add(new Parameter("realm", realm, null));
            return this;
        }
    }

    /**
     * An authentication parameter whose value is either fixed or localized.
     */
    private static final class Parameter
    {
        private final String name;
        private final Translatable text;
        private final String value;

        Parameter(String name, String value, Translatable text)
        {
            this.name = name;
            this.value = value;
            this.text = text;
        }

        void append(StringBuilder builder, Iterable<Locale> locales)
        {
            // A fixed value is used as it is. Localized text uses its default form when no locales
            // are given, and the preferred locales otherwise.
            String value = this.text == null ? this.value : (locales == null ? this.text.toString() : this.text.toString(locales));
            builder.append(name).append("=\"");
            if (value != null)
            {
                for (int i = 0; i < value.length(); i++)
                {
                    char c = value.charAt(i);
                    // a quoted-string escapes quotes and backslashes; line breaks are not allowed
                    if (c == '"' || c == '\\')
                    {
                        // For example, a"b is written as a\"b, and a\b as a\\b.
                        builder.append('\\').append(c);
                    }
                    else if (c == '\r' || c == '\n')
                    {
                        // Each CR or LF becomes a space, so "one\r\ntwo" is written as "one  two"
                        // with two spaces.
                        builder.append(' ');
                    }
                    else
                    {
                        builder.append(c);
                    }
                }
            }
            // The closing quote is always written, so a null value gives name="".
            builder.append('"');
        }
    }

    /**
     * The challenge made by {@link Builder}.
     */
    private static final class Challenge implements AuthenticationChallenge
    {
        private final List<Parameter> parameters;
        private final String scheme;

        Challenge(String scheme, List<Parameter> parameters)
        {
            this.scheme = scheme;
            this.parameters = parameters;
        }

        @Override
        public String scheme()
        {
            return scheme;
        }

        @Override
        public String toString()
        {
            // Rendered without locale preference, so localized text takes its default form.
            return render(null);
        }

        @Override
        public String toString(Iterable<Locale> localePreference)
        {
            return render(localePreference);
        }

        private String render(Iterable<Locale> locales)
        {
            StringBuilder builder = new StringBuilder(scheme);
            // A space follows the scheme and ", " separates the parameters, as in Bearer
            // realm="x", error="y". With no parameters only the scheme is written.
            String separator = " ";
            for (Parameter parameter : parameters)
            {
                builder.append(separator);
                parameter.append(builder, locales);
                separator = ", ";
            }
            return builder.toString();
        }
    }
}
