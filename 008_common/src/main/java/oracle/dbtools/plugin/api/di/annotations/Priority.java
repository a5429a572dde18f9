package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Orders the providers of a service type. Providers in a lower ring come first; within a ring a
 * higher value comes first. A provider without this annotation ranks as value 0 in ring 0.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Priority
{
    /**
     * The rank within the ring; higher values come first.
     */
    int value();

    /**
     * The ring; lower rings come first.
     */
    int ring() default 0;
}
