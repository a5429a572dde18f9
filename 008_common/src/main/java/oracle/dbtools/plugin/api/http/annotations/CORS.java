package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The cross origin resource sharing policy of a resource.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
public @interface CORS
{
    /**
     * The sharing policy.
     */
    CrossOriginSharingPolicy value() default CrossOriginSharingPolicy.ALLOW;

    /**
     * The origins allowed; none listed means every origin.
     */
    String[] allowedOrigins() default {};
}
