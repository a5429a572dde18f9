package oracle.dbtools.rest.resource.modules.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * The {@code parameter} element of a handler:
 * {@code <parameter name="id" bind-variable-name="empno" source-type="URI" access-method="IN" param-type="int"/>}.
 * {@code name} is the name of the value in the request (URI parameter, header, body field) and
 * {@code bind-variable-name} the bind variable it fills (by default the same name).
 * {@code source-type} is URI (the default), HEADER or RESPONSE; {@code access-method} IN (the
 * default), OUT or INOUT; {@code param-type} one of string (the default), int, long, double,
 * boolean, timestamp or resultSet.
 */
@XmlAccessorType(XmlAccessType.FIELD)
/* package */ class Parameter implements XMLResourceParameter
{
    /**
     * Builds a {@link Parameter}.
     */
    static class Builder implements XMLResourceParameter.Builder
    {
        Builder()
        {
        }

        @Override
        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        @Override
        public Builder aliasing(String aliasing)
        {
            this.aliasing = aliasing;
            return this;
        }

        @Override
        public Builder kind(ResourceGeneratorParameter.Kind kind)
        {
            this.kind = kind;
            return this;
        }

        @Override
        public Builder access(ParameterAccess access)
        {
            this.access = access;
            return this;
        }

        @Override
        public Builder type(String type)
        {
            this.type = type;
            return this;
        }

        @Override
        public Builder typeSystem(TypeSystem typeSystem)
        {
            this.typeSystem = typeSystem;
            return this;
        }

        @Override
        public Parameter build()
        {
            return new Parameter(name, aliasing, kind, access, type, typeSystem);
        }

        private ParameterAccess access;
        private String aliasing;
        private ResourceGeneratorParameter.Kind kind;
        private String name;
        private String type;
        private TypeSystem typeSystem;
    }

    /**
     * Copies any parameter into the XML form, its type named as module XML names it.
     */
    Parameter(XMLResourceParameter existing)
    {
        this(existing.name(), existing.aliasing(), existing.kind(), existing.access(), existing.type(),
            existing.typeSystem());
    }

    private Parameter(String name, String aliasing, ResourceGeneratorParameter.Kind kind, ParameterAccess access,
        String type, TypeSystem typeSystem)
    {
        // The names cross over: this API's name is the bind variable (bind-variable-name), and its
        // alias is the XML name attribute.
        this.bindVariableName = name;
        this.name = aliasing;
        this.sourceType = kind == null ? null : kind.name();
        this.accessMethod = access == null ? null : access.name();
        // The type is converted to XML naming here, with a missing scheme taken as XML. That
        // conversion is why typeSystem() always answers XML.
        this.paramType = ResourceGeneratorParameter.Kind.xmlTypeName(type,
            typeSystem == null ? TypeSystem.XML : typeSystem);
    }

    /**
     * No-argument constructor needed for JAXB unmarshalling.
     */
    Parameter()
    {
    }

    @Override
    public String name()
    {
        // Without bind-variable-name, the request name also serves as the bind variable: name="id"
        // alone binds id.
        return bindVariableName == null || bindVariableName.isEmpty() ? name : bindVariableName;
    }

    @Override
    public String aliasing()
    {
        // An empty name reads as null, meaning the request name is the bind variable name.
        return name == null || name.isEmpty() ? null : name;
    }

    @Override
    public ResourceGeneratorParameter.Kind kind()
    {
        return ResourceGeneratorParameter.Kind.value(sourceType);
    }

    @Override
    public ParameterAccess access()
    {
        // A missing or blank access-method means IN. The value is trimmed before the lookup.
        return accessMethod == null || accessMethod.trim().isEmpty() ? ParameterAccess.IN
            : ParameterAccess.value(accessMethod.trim());
    }

    @Override
    public String type()
    {
        return paramType;
    }

    @Override
    public TypeSystem typeSystem()
    {
        // Always XML, because the constructor stores the type in XML naming.
        return TypeSystem.XML;
    }

    @Override
    public String toString()
    {
        return "Parameter [name=" + name() + ", alias=" + aliasing() + ", kind=" + sourceType + ", access="
            + accessMethod + ", type=" + paramType + "]";
    }

    @XmlAttribute(name = "access-method")
    private String accessMethod;

    @XmlAttribute(name = "bind-variable-name")
    private String bindVariableName;

    @XmlAttribute
    private String name;

    @XmlAttribute(name = "param-type")
    private String paramType;

    @XmlAttribute(name = "source-type")
    private String sourceType;
}
