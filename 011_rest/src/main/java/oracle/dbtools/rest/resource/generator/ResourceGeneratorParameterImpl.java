/*
 * Immutable value for one handler bind parameter, made only through the nested builder. The
 * builder starts from a URI, IN, String parameter, and its setters turn a null kind, access or
 * Java type back into those defaults, so built parameters never have a null kind, access or type.
 * Only aliasing and datatype may be null. The two type setters exclude each other: whichever runs
 * last decides both the Java type and the database type.
 */
package oracle.dbtools.rest.resource.generator;

import java.util.Objects;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Immutable {@link ResourceGeneratorParameter}. Parameters default to an IN string parameter taken
 * from the URI.
 */
public class ResourceGeneratorParameterImpl implements ResourceGeneratorParameter
{
    private ResourceGeneratorParameterImpl(String name, String aliasing, Kind kind, ParameterAccess access,
        Class<?> type, DataType datatype)
    {
        // The name is the only value with no default: calling build() without name(...) fails here
        // with a NullPointerException whose message is "name".
        this.name = Objects.requireNonNull(name, "name");
        this.aliasing = aliasing;
        this.kind = kind;
        this.access = access;
        this.type = type;
        this.datatype = datatype;
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public String aliasing()
    {
        return aliasing;
    }

    @Override
    public Kind kind()
    {
        return kind;
    }

    @Override
    public ParameterAccess access()
    {
        return access;
    }

    @Override
    public Class<?> type()
    {
        return type;
    }

    @Override
    public DataType datatype()
    {
        return datatype;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ResourceGeneratorParameterImpl))
        {
            return false;
        }
        ResourceGeneratorParameterImpl other = (ResourceGeneratorParameterImpl) obj;
        // The name can be compared directly because the constructor rejects null. Kind and access
        // are enums, so identity is enough for them.
        return name.equals(other.name) && Objects.equals(aliasing, other.aliasing) && kind == other.kind
            && access == other.access && Objects.equals(type, other.type) && Objects.equals(datatype, other.datatype);
    }

    @Override
    public int hashCode()
    {
        // The datatype is left out of the hash. Equal parameters still hash alike, because equals
        // also checks the datatype, but parameters that differ only in datatype share a hash.
        return Objects.hash(name, aliasing, kind, access, type);
    }

    @Override
    public String toString()
    {
        return describe(aliasing);
    }

    @Override
    public String toString(AliasProvider context)
    {
        // The alias comes from the given context rather than the stored aliasing, so the same
        // parameter can print differently in different contexts.
        return describe(context.getAlias(this));
    }

    private String describe(String alias)
    {
        // A database type, when set, is shown in place of the Java type. For example,
        // type(Integer.class) prints "type=Integer", and after type(someDataType) the DataType's
        // own text is shown.
        return "Parameter [name=" + name + ", alias=" + alias + ", kind=" + kind + ", access=" + access + ", type="
            + (datatype != null ? datatype : type == null ? null : type.getSimpleName()) + "]";
    }

    /**
     * @return a builder for a new parameter
     */
    public static ResourceGeneratorParameter.Builder builder()
    {
        return new Builder();
    }

    /**
     * Builds a {@link ResourceGeneratorParameterImpl}.
     */
    static class Builder implements ResourceGeneratorParameter.Builder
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
        public Builder kind(Kind kind)
        {
            // A null kind restores the URI default rather than storing null.
            this.kind = kind == null ? Kind.URI : kind;
            return this;
        }

        @Override
        public Builder access(ParameterAccess access)
        {
            // A null access restores IN, so build() always sees a direction.
            this.access = access == null ? ParameterAccess.IN : access;
            return this;
        }

        /**
         * Sets a Java type and clears any database type set before.
         */
        @Override
        public Builder type(Class<?> type)
        {
            this.type = type == null ? String.class : type;
            // Clearing the datatype makes a later type(Class) override an earlier type(DataType).
            this.datatype = null;
            return this;
        }

        /**
         * Sets a database type; the Java type becomes Object, the values being converted by the
         * database type.
         */
        @Override
        public Builder type(DataType datatype)
        {
            this.datatype = datatype;
            // Even a null datatype sets the Java type to Object, leaving the parameter with
            // neither a database type nor a concrete Java type.
            this.type = Object.class;
            return this;
        }

        @Override
        public ResourceGeneratorParameter build()
        {
            // The builder keeps its values after build(), so each call makes a new parameter from
            // whatever has been set up to then.
            return new ResourceGeneratorParameterImpl(name, aliasing, kind, access, type, datatype);
        }

        private String name;
        private String aliasing;
        private Kind kind = Kind.URI;
        private ParameterAccess access = ParameterAccess.IN;
        private Class<?> type = String.class;
        private DataType datatype;
    }

    private final String name;
    private final String aliasing;
    private final Kind kind;
    private final ParameterAccess access;
    private final Class<?> type;
    private final DataType datatype;
}
