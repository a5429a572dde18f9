package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * The pagination strategy a {@link ResourceGenerator} applies to its results. A generator without
 * this annotation is paged by item offset.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceGeneratorPagination
{
    /**
     * Runtime retention is needed because ResourceGenerators reads this from the registered
     * generator class by reflection.
     */
    PaginationStrategy value();
}
