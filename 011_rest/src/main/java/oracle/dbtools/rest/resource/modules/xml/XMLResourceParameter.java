package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * A parameter of a handler of a module read from XML.
 */
public interface XMLResourceParameter extends ResourceParameter
{
    /**
     * Builds an {@link XMLResourceParameter}.
     */
    interface Builder
    {
        /**
         * Each setter returns a Builder so calls chain. The built parameter is added to a handler
         * through XMLResourceHandler.Builder.add.
         */
        Builder name(String name);

        Builder aliasing(String aliasing);

        Builder kind(ResourceGeneratorParameter.Kind kind);

        Builder access(ParameterAccess access);

        Builder type(String type);

        Builder typeSystem(TypeSystem typeSystem);

        XMLResourceParameter build();
    }
}
