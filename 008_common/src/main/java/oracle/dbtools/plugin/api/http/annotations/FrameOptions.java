package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whether responses of a resource may be shown inside frames ({@code X-Frame-Options}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
public @interface FrameOptions
{
    /**
     * The framing option.
     */
    Option value();

    /**
     * The values of the {@code X-Frame-Options} header; {@link #INHERIT} takes the option of the
     * enclosing element.
     */
    enum Option
    {
        /**
         * ALLOW maps to no header because framing is permitted when X-Frame-Options is absent.
         * INHERIT has none because the enclosing element's option replaces it.
         */
        INHERIT(null), DENY("DENY"), SAMEORIGIN("SAMEORIGIN"), ALLOW(null);

        Option(String headerValue)
        {
            this.headerValue = headerValue;
        }

        /**
         * The header value to send, or null when no header is needed.
         */
        public String headerValue()
        {
            // Null for INHERIT and ALLOW, so check before setting the header.
            return headerValue;
        }

        private final String headerValue;
    }
}
