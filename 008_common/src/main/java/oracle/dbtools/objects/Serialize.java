package oracle.dbtools.objects;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the {@link SerializationPolicy} of a property (an accessor method) of an
 * {@link ImmutableBean}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Serialize
{
    /**
     * @return the policy for the annotated property
     */
    SerializationPolicy value() default SerializationPolicy.DEFAULT;
}
