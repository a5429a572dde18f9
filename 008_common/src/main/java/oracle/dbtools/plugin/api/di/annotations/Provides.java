package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a service provider, or a static field as a source of a service instance.
 * <p>
 * A provider class provides itself, its superclasses and all its interfaces, unless {@link #value()}
 * names the types it provides. A marked static field provides the types of {@link #value()} its
 * value is an instance of, else the declared type of the field. Within a scope, one instance of a
 * marked class is made for each scope that asks for it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Provides
{
    /**
     * The service types provided, or none to provide every type the class or field has.
     */
    Class<?>[] value() default {};
}
