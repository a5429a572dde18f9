package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The media types a resource accepts in request bodies.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
public @interface Accepts
{
    /**
     * The accepted media types, for example {@code application/json}.
     */
    String[] value();
}
