package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.Transport;

/**
 * One request path a servlet serves, given as a route pattern such as
 * {@code /things/:id}, with the settings that apply to requests matching it. Settings left at
 * their defaults are inherited from the servlet class and its package.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PathTemplate
{
    /**
     * The media types of request bodies accepted.
     *
     * @return the media types, none to inherit
     */
    String[] accepts() default {};

    /**
     * The origins allowed to make cross origin requests.
     *
     * @return the origins, none to inherit
     */
    String[] allowedOrigins() default {};

    /**
     * Whether cross origin requests are allowed.
     *
     * @return the policy
     */
    CrossOriginSharingPolicy cors() default CrossOriginSharingPolicy.INHERIT;

    /**
     * The API version that deprecated this path.
     *
     * @return the version number, empty to inherit
     */
    String deprecatedSince() default "";

    /**
     * A description of the path.
     *
     * @return the description, empty for none
     */
    String documentation() default "";

    /**
     * Whether responses may be shown in frames.
     *
     * @return the option
     */
    FrameOptions.Option frameOptions() default FrameOptions.Option.INHERIT;

    /**
     * The API version that introduced this path.
     *
     * @return the version number, empty to inherit
     */
    String introducedSince() default "";

    /**
     * The HTTP methods served on this path; none means those the servlet implements.
     *
     * @return the methods
     */
    String[] methods() default {};

    /**
     * The name the servlet tells this path by, see
     * {@link oracle.dbtools.plugin.api.routes.PathTemplateMatch#name()}.
     *
     * @return the name
     */
    String name() default "";

    /**
     * Whether this path may overlap the paths of other servlets.
     *
     * @return true when overlaps are expected
     */
    boolean overlaps() default false;

    /**
     * The number of items in a page of a collection.
     *
     * @return the size, 0 to inherit
     */
    int pageSize() default 0;

    /**
     * How collections on this path are paginated.
     *
     * @return the strategy, NONE to inherit
     */
    PaginationStrategy pagination() default PaginationStrategy.NONE;

    /**
     * Whether request paths are checked for unsafe syntax.
     *
     * @return the policy
     */
    PathSyntaxPolicy pathValidation() default PathSyntaxPolicy.CHECK;

    /**
     * The API version that removed this path.
     *
     * @return the version number, empty to inherit
     */
    String removedSince() default "";

    /**
     * The privilege needed to use this path.
     *
     * @return the privilege name, empty to inherit
     */
    String requiresPrivilege() default "";

    /**
     * Whether the path may only be used over a secure transport.
     *
     * @return the requirement
     */
    Transport.Requirement transport() default Transport.Requirement.INHERIT;

    /**
     * The route pattern.
     *
     * @return the pattern
     */
    String value();
}
