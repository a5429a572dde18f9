package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A positional argument of a {@link Command}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Argument
{
    /**
     * @return the name under which the value is passed to the command
     */
    String name();

    /**
     * @return the type of the value; an array type takes all the remaining arguments
     */
    Class<?> type() default String.class;

    /**
     * @return what the argument is, shown by {@code help}
     */
    TranslatableText description();
}
