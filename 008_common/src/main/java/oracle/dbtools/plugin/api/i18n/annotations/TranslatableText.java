package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names a localizable text inside another annotation: the message bundle class and the key of the
 * text within it, plus any arguments that fill the text's {0}, {1}... placeholders.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface TranslatableText
{
    /**
     * @return the messages class whose bundle holds the text
     */
    Class<?> type();

    /**
     * @return the key of the text in the bundle
     */
    String id();

    /**
     * @return the arguments of the text, if any
     */
    String[] arguments() default {};
}
