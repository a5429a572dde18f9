package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Declares a command of the command line on its
 * {@link oracle.dbtools.plugin.api.cmdline.CommandProvider}: the name that selects it, its
 * description, its positional arguments in order and its {@code --name} options.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command
{
    /**
     * @return the name the user types to run the command
     */
    String name();

    /**
     * @return what the command does, shown by {@code help}
     */
    TranslatableText description();

    /**
     * @return the positional arguments, in the order they are given; only the last may be an
     *         array
     */
    Argument[] arguments() default {};

    /**
     * @return the options, given as {@code --name} anywhere after the command name
     */
    Option[] options() default {};
}
