package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a privilege: its name and the roles that are granted it. A privilege with no roles is
 * granted to any authenticated principal.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Privilege
{
    /**
     * @return the fully qualified name of the privilege
     */
    String name();

    /**
     * @return the roles granted the privilege
     */
    String[] roles() default {};
}
