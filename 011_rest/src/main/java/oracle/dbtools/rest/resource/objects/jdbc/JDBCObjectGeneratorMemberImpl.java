/*
 * Holds one column or argument as a name, an alias, a Java type and a database type, all fixed at
 * construction; instances come only from the nested Builder, through builder() or modify(). The
 * Builder's two type setters exclude each other: type(Class) clears the database type, and
 * type(DataType) forces the Java type to Object. For example,
 * builder().name("ID").type(dt).build() gives type Object and datatype dt. Calling
 * modify().type(Long.class).build() on that member gives type Long and no datatype.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Objects;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * An immutable {@link JDBCObjectGeneratorMember}, made by its {@link #builder()}.
 */
public final class JDBCObjectGeneratorMemberImpl implements JDBCObjectGeneratorMember
{
    private static final class Builder implements JDBCObjectGeneratorMember.Builder
    {
        private String aliasing;

        private DataType datatype;

        private String name;

        /**
         * The Java type used when neither type setter is called.
         */
        private Class<?> type = String.class;

        @Override
        public Builder aliasing(final String aliasing)
        {
            this.aliasing = aliasing;
            return this;
        }

        @Override
        public JDBCObjectGeneratorMember build()
        {
            return new JDBCObjectGeneratorMemberImpl(this.name, this.aliasing, this.type, this.datatype);
        }

        @Override
        public Builder name(final String name)
        {
            this.name = name;
            return this;
        }

        @Override
        public Builder type(final Class<?> type)
        {
            this.type = type;
            this.datatype = null;
            return this;
        }

        @Override
        public Builder type(final DataType datatype)
        {
            this.datatype = datatype;
            // Object marks the member as typed by its database type.
            this.type = Object.class;
            return this;
        }
    }

    private final String aliasing;

    private final DataType datatype;

    private final String name;

    private final Class<?> type;

    private JDBCObjectGeneratorMemberImpl(final String name, final String aliasing, final Class<?> type,
            final DataType datatype)
    {
        this.name = name;
        this.aliasing = aliasing;
        this.type = type;
        this.datatype = datatype;
    }

    @Override
    public String aliasing()
    {
        return this.aliasing;
    }

    @Override
    public DataType datatype()
    {
        return this.datatype;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof JDBCObjectGeneratorMemberImpl))
        {
            return false;
        }
        final JDBCObjectGeneratorMemberImpl other = (JDBCObjectGeneratorMemberImpl) obj;
        // All four fields take part, compared with Objects.equals, so two null names or two null
        // aliases count as equal.
        return Objects.equals(this.name, other.name) && Objects.equals(this.aliasing, other.aliasing)
                && Objects.equals(this.type, other.type) && Objects.equals(this.datatype, other.datatype);
    }

    @Override
    public int hashCode()
    {
        // The database type is left out of the hash; members that are equal still get equal
        // hashes, and members that differ only in database type share a hash.
        return Objects.hash(this.name, this.aliasing, this.type);
    }

    @Override
    public JDBCObjectGeneratorMember.Builder modify()
    {
        final Builder builder = new Builder();
        builder.name(this.name).aliasing(this.aliasing);
        // Only the Builder constructs members, so a non-null database type always came with type
        // Object; going through the same setter therefore yields a copy equal to this one.
        if (this.datatype != null)
        {
            builder.type(this.datatype);
        }
        else
        {
            builder.type(this.type);
        }
        return builder;
    }

    @Override
    public String name()
    {
        return this.name;
    }

    @Override
    public String toString()
    {
        return "Member [name=" + this.name + ", aliasing=" + this.aliasing + ", type="
                + (this.datatype != null ? this.datatype : this.type) + "]";
    }

    @Override
    public String toString(final AliasProvider context)
    {
        // Unlike toString(), this takes the alias from the given context rather than from the
        // stored aliasing.
        return "Member [name=" + this.name + ", alias=" + context.getAlias(this) + ", type="
                + (this.datatype != null ? this.datatype : this.type) + "]";
    }

    @Override
    public Class<?> type()
    {
        return this.type;
    }

    /**
     * @return a builder of a member typed {@code String} until told otherwise
     */
    public static JDBCObjectGeneratorMember.Builder builder()
    {
        return new Builder();
    }
}
