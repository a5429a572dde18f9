package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the versioned API a servlet belongs to, so its path templates are published under each
 * version of that API.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BelongsTo
{
    /**
     * The name of the API.
     */
    String value();

    /**
     * The document describing the servlet's resources, empty when there is none.
     */
    String describedBy() default "";
}
