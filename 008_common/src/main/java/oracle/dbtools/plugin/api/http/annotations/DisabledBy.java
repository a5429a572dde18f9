package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration settings that switch a servlet off: the servlet answers 403 while any of them is
 * set to {@code true}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisabledBy
{
    /**
     * The names of the settings.
     */
    String[] value();
}
