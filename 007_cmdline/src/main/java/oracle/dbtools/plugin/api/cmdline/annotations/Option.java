package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An option of a {@link Command}, given as {@code --name}. An option without an argument is a
 * flag, passed to the command as {@link Boolean#TRUE} when given and {@link Boolean#FALSE} when
 * not; an option with an argument takes the next word as its value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Option
{
    /**
     * @return the name of the option, without the leading {@code --}
     */
    String name();

    /**
     * @return true if the option takes a value
     */
    boolean hasArgument() default false;

    /**
     * @return the type of the value of an option that takes one
     */
    Class<?> type() default String.class;
}
