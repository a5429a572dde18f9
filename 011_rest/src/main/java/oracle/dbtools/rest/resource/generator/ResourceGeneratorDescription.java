package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Describes a {@link ResourceGenerator} to people: a short label, a description and an example of
 * the handler source it takes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceGeneratorDescription
{
    /**
     * Label and description have no default, so every annotated generator must give both.
     */
    TranslatableText label();

    TranslatableText description();

    /**
     * This may be omitted by generators that have no example to show.
     */
    String example() default "";
}
