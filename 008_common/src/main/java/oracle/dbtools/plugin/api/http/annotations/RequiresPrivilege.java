package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the privilege a user needs to use a servlet, or the servlets of a package. A name without
 * a dot is taken to be in the package of the annotated element.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
public @interface RequiresPrivilege
{
    /**
     * The privilege name.
     *
     * @return the name
     */
    String value();
}
