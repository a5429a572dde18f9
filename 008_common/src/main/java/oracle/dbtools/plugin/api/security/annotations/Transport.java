package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The transport a resource must be reached over.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
public @interface Transport
{
    /**
     * The required transport.
     */
    Requirement value();

    /**
     * The transport requirements; {@link #INHERIT} takes the requirement of the enclosing element.
     */
    enum Requirement
    {
        /**
         * INHERIT defers to the enclosing element, for example a method to its class and a class
         * to its package.
         */
        INHERIT, ANY, SECURE
    }
}
