package oracle.dbtools.rest.resource.modules;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * A parameter declared by a module handler: the bind variable it fills, the name it has in the
 * request (its alias), where its value comes from, its direction and its type.
 */
public interface ResourceParameter
{
    /**
     * The naming scheme of a parameter type: the one used in module XML ({@code string},
     * {@code int}...) or the one the database stores ({@code STRING}, {@code INT}...).
     */
    enum TypeSystem
    {
        /**
         * A type name means something only together with its scheme, so read type() and
         * typeSystem() as a pair.
         */
        XML, DATABASE
    }

    /**
     * @return the bind variable name
     */
    String name();

    /**
     * @return the name of the value in the request (URI parameter, header...), or null if it is
     *         the bind variable name
     */
    String aliasing();

    /**
     * @return where the value comes from
     */
    ResourceGeneratorParameter.Kind kind();

    /**
     * @return the direction of the parameter
     */
    ParameterAccess access();

    /**
     * @return the type name, in the naming scheme {@link #typeSystem()} gives
     */
    String type();

    /**
     * @return the naming scheme of {@link #type()}
     */
    TypeSystem typeSystem();
}
