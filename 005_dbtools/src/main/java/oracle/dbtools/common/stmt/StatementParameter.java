/*
 * Describes one named statement parameter and turns values bound to it into the class it is bound
 * as. A Builder gathers the name, the access and either a pair of classes or a DataType, then
 * build() freezes them into an immutable StatementParameter. modify() and builder(existing) copy a
 * parameter back into a Builder so a variant can be made. cast() reads only the physical type: a
 * DataType parameter has Object as its physical type, so it passes values through as they are.
 * equals and toString read all five fields, and hashCode reads four of them.
 */
package oracle.dbtools.common.stmt;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * An immutable {@link Statement.Parameter}. Its {@link #type()} is the physical class values are
 * bound and read as; its {@link #logicalType()} is the class its users think in, the same unless
 * given separately.
 */
final class StatementParameter implements Statement.Parameter
{
    /**
     * Builds a parameter: an IN parameter of type {@code String} until told otherwise.
     */
    static final class Builder implements Statement.Parameter.Builder
    {
        Builder()
        {
        }

        /**
         * Copies all five fields, so calling build() with no changes gives a parameter equal to
         * the existing one.
         */
        Builder(final Statement.Parameter existing)
        {
            this.name = existing.name();
            this.access = existing.access();
            this.datatype = existing.datatype();
            this.physicalType = existing.type();
            this.logicalType = existing.logicalType();
        }

        @Override
        public Builder access(final ParameterAccess access)
        {
            // A null access becomes IN here, the same as the field's default.
            this.access = access == null ? ParameterAccess.IN : access;
            return this;
        }

        @Override
        public Statement.Parameter build()
        {
            return new StatementParameter(name, access, logicalType, physicalType, datatype);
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
            // One class serves as both logical and physical type, so toString shows a single name.
            return type(type, type);
        }

        @Override
        public Builder type(final Class<?> logicalType, final Class<?> physicalType)
        {
            // Defaults are applied in order: the logical type first, then the physical type falls
            // back to that result. For example, type(null, null) gives String for both.
            this.logicalType = logicalType == null ? String.class : logicalType;
            this.physicalType = physicalType == null ? this.logicalType : physicalType;
            // A class type replaces any DataType set earlier, so only the most recent type(...)
            // call counts.
            this.datatype = null;
            return this;
        }

        @Override
        public Builder type(final DataType datatype)
        {
            this.datatype = datatype;
            // Both classes become Object, which cast() treats as "leave the value alone", so the
            // DataType decides conversion.
            this.logicalType = Object.class;
            this.physicalType = Object.class;
            return this;
        }

        private ParameterAccess access = ParameterAccess.IN;
        private DataType datatype;
        private Class<?> logicalType = String.class;
        private String name;
        private Class<?> physicalType = String.class;
    }

    private StatementParameter(final String name, final ParameterAccess access, final Class<?> logicalType,
            final Class<?> physicalType, final DataType datatype)
    {
        // The name is required, so build() fails with a NullPointerException reading "name" if
        // name() was never called.
        this.name = Objects.requireNonNull(name, "name");
        this.access = access;
        this.logicalType = logicalType;
        this.physicalType = physicalType;
        this.datatype = datatype;
    }

    /**
     * Starts a parameter.
     *
     * @return the builder
     */
    static Statement.Parameter.Builder builder()
    {
        return new Builder();
    }

    /**
     * Starts a parameter that copies another.
     *
     * @param existing the parameter to copy
     * @return the builder
     */
    static Statement.Parameter.Builder builder(final Statement.Parameter existing)
    {
        return new Builder(existing);
    }

    @Override
    public ParameterAccess access()
    {
        return access;
    }

    /**
     * Converts a value to the parameter's physical type: text to numbers, booleans or timestamps,
     * numbers to the wanted kind of number, text to a reader or stream, text to an enum constant.
     * A value already of the type, or one that cannot be converted, is returned unchanged.
     */
    @Override
    public Object cast(final Object value)
    {
        final Class<?> type = physicalType;
        // Null values, untyped or undeclared parameters, and values already of the physical type
        // all pass through unconverted.
        if (value == null || type == null || type == UnknownParameterType.class || type == Object.class
                || type.isInstance(value))
        {
            return value;
        }
        if (type == Number.class)
        {
            // Number instances returned above, so this only sees other values, read from their
            // trimmed text: " 12.5 " becomes 12.5. Text that is not numeric throws
            // NumberFormatException.
            return new BigDecimal(value.toString().trim());
        }
        if (type.isEnum() && value instanceof CharSequence)
        {
            for (final Object constant : type.getEnumConstants())
            {
                // Matching ignores case and surrounding spaces, so " red " selects a constant
                // named RED. If no constant matches, the exception below is thrown.
                if (((Enum<?>) constant).name().equalsIgnoreCase(value.toString().trim()))
                {
                    return constant;
                }
            }
            throw new IllegalArgumentException(value + " is not one of " + type.getName());
        }
        if (type == String.class || type == CharSequence.class)
        {
            return value.toString();
        }
        if (type == Reader.class && value instanceof CharSequence)
        {
            return new StringReader(value.toString());
        }
        if (type == InputStream.class && value instanceof CharSequence)
        {
            // The text is encoded as UTF-8 bytes for the stream.
            return new java.io.ByteArrayInputStream(value.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof java.util.Date)
        {
            try
            {
                // Text, numbers, booleans and Dates go through PrimitiveTypes. Any other value is
                // left unchanged at the end of the method.
                return PrimitiveTypes.valueOf(value, type);
            }
            catch (final IllegalArgumentException e)
            {
                // Blank text that cannot be converted counts as no value: "  " bound to an Integer
                // parameter becomes null. Other failures still propagate.
                if (value instanceof CharSequence && value.toString().trim().isEmpty())
                {
                    return null;
                }
                throw e;
            }
        }
        return value;
    }

    @Override
    public DataType datatype()
    {
        return datatype;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof StatementParameter))
        {
            return false;
        }
        final StatementParameter other = (StatementParameter) obj;
        // The name can be compared directly because the constructor never allows it to be null.
        return name.equals(other.name) && access == other.access && Objects.equals(logicalType, other.logicalType)
                && Objects.equals(physicalType, other.physicalType) && Objects.equals(datatype, other.datatype);
    }

    @Override
    public int hashCode()
    {
        // datatype is not part of the hash. Equal parameters still hash alike, since they share
        // the four fields that are hashed.
        return Objects.hash(name, access, logicalType, physicalType);
    }

    @Override
    public boolean inbound()
    {
        // INOUT counts as inbound here and as outbound in outbound().
        return access == ParameterAccess.IN || access == ParameterAccess.INOUT;
    }

    @Override
    public Class<?> logicalType()
    {
        return logicalType;
    }

    @Override
    public Statement.Parameter.Builder modify()
    {
        return new Builder(this);
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public boolean outbound()
    {
        return access == ParameterAccess.OUT || access == ParameterAccess.INOUT;
    }

    @Override
    public String toString()
    {
        // Gives "name access type", for example "id IN Integer", or "doc IN String/Reader" when
        // the logical and physical types differ, or the DataType's own text when one is set.
        return name + " " + access + " " + (datatype != null ? datatype.toString()
                : logicalType == physicalType ? physicalType.getSimpleName()
                        : logicalType.getSimpleName() + "/" + physicalType.getSimpleName());
    }

    @Override
    public Class<?> type()
    {
        return physicalType;
    }

    private final ParameterAccess access;
    private final DataType datatype;
    private final Class<?> logicalType;
    private final String name;
    private final Class<?> physicalType;
}
