package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Set;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * Generator metadata of a resource built on a REST enabled program (a procedure, a function, or a
 * program of a package): the program to call and its arguments.
 */
public interface JDBCCallableGeneratorMetadata extends JDBCObjectGeneratorMetadata
{
    /**
     * An argument of the program.
     */
    interface Argument extends JDBCObjectGeneratorMember
    {
        /**
         * @return how the argument passes values: IN, OUT, IN OUT, or the return value
         */
        BindingMode bindingMode();

        /**
         * @return the direction of the argument as a statement parameter access
         */
        ParameterAccess direction();

        /**
         * Narrowed so that a changed copy of an argument keeps a builder with the access setters.
         */
        @Override
        Argument.Builder modify();

        /**
         * Builds an {@link Argument}.
         */
        interface Builder extends JDBCObjectGeneratorMember.Builder
        {
            /**
             * Sets the value read back by bindingMode(), for example IN OUT.
             */
            Builder access(BindingMode bindingMode);

            /**
             * Sets the direction as a statement parameter access, the form read back by
             * direction().
             */
            Builder access(ParameterAccess access);

            @Override
            Builder aliasing(String aliasing);

            @Override
            Argument build();

            @Override
            Builder name(String name);

            /**
             * A Java type clears any database type. A database type makes the Java type Object.
             * The last call wins.
             */
            @Override
            Builder type(Class<?> type);

            @Override
            Builder type(DataType datatype);
        }
    }

    /**
     * @return the arguments, in program order
     */
    Set<Argument> arguments();

    /**
     * Narrowed to Argument so code walking the members of a program can read their binding modes
     * without a cast.
     */
    @Override
    Iterable<? extends Argument> members();

    /**
     * Narrowed so a modified copy can still set arguments and objectCall.
     */
    @Override
    Builder modify();

    /**
     * @return the program of a package to call, or null when the object itself is the program
     */
    String objectCall();

    /**
     * Builds a {@link JDBCCallableGeneratorMetadata}.
     */
    interface Builder extends JDBCObjectGeneratorMetadata.Builder
    {
        /**
         * Adds an argument.
         */
        Builder argument(Argument argument);

        /**
         * Adds arguments.
         */
        Builder arguments(Iterable<Argument> arguments);

        /**
         * Sets the program of a package to call.
         */
        Builder objectCall(String objectCall);

        /**
         * These overrides only narrow the return type to this Builder. A chain that starts with an
         * inherited setter can then still reach argument(), arguments() and objectCall().
         */
        @Override
        Builder add(Iterable<ResourceGeneratorParameter> parameters);

        @Override
        Builder add(ResourceGeneratorParameter parameter);

        @Override
        Builder aliasing(String aliasing);

        @Override
        Builder allowedOrigins(String... allowedOrigins);

        @Override
        Builder content(CharSequence content);

        @Override
        Builder content(ResourceHandlerContent contentHandler);

        @Override
        Builder editable(boolean editable);

        @Override
        Builder etag(String etag);

        @Override
        Builder hasMetadata(boolean hasMetadata);

        @Override
        Builder ignoredFields(Iterable<String> ignoredFields);

        @Override
        Builder includeKeyFields(boolean includeKeyFields);

        @Override
        Builder keyFields(Iterable<String> keyFields);

        @Override
        Builder objectName(String objectName);

        @Override
        Builder objectType(JDBCObjectType objectType);

        @Override
        Builder pagination(int limit, PaginationStrategy strategy);

        @Override
        Builder pagination(PaginationMetadata pagination);

        @Override
        Builder pattern(RoutePattern pattern);

        @Override
        Builder remove(String parameterName);

        @Override
        Builder sourceType(String sourceType);

        /**
         * Narrowed so build() yields callable metadata without a cast.
         */
        @Override
        JDBCCallableGeneratorMetadata build();
    }
}
