package oracle.dbtools.rest.resource.generator;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * A bind parameter of a resource handler: the bind variable name, the request name it is known by
 * (its aliasing), where its value comes from, its direction and its type.
 */
public interface ResourceGeneratorParameter extends Aliasable
{
    /**
     * Where the value of a parameter comes from.
     */
    enum Kind
    {
        /**
         * A URI template parameter, query parameter or body field.
         */
        URI,
        /**
         * A request header (IN) or a response header (OUT).
         */
        HEADER,
        /**
         * A value written to the response.
         */
        RESPONSE;

        /**
         * @param text a kind name, in any case; null gives URI
         * @return the kind
         * @throws IllegalArgumentException if the name is not a kind
         */
        public static Kind value(String text)
        {
            // Blank text gives URI as null does, and surrounding spaces are ignored, so " header "
            // gives HEADER.
            if (text == null || text.trim().isEmpty())
            {
                return URI;
            }
            // Locale.ROOT keeps upper-casing independent of the default locale. Under a Turkish
            // locale "uri" would not become "URI" and would fail to match.
            return Kind.valueOf(text.trim().toUpperCase(Locale.ROOT));
        }

        /**
         * @param databaseTypeName a parameter type as the database stores it ({@code STRING},
         *            {@code INT}, {@code LONG}, {@code DOUBLE}, {@code BOOLEAN}, {@code TIMESTAMP},
         *            {@code RESULTSET}); null gives String
         * @return the Java type of the values
         * @throws IllegalArgumentException if the type is not one of these
         */
        public static Class<?> databaseType(String databaseTypeName)
        {
            // Both lookups use the same matcher, so this accepts XML names too, and xmlType
            // accepts database names.
            return TypeName.forName(databaseTypeName).type;
        }

        /**
         * @param type a parameter type name
         * @param typeSystem the naming scheme of {@code type}
         * @return the name the database stores for the type
         * @throws IllegalArgumentException if the type is unknown
         */
        public static String databaseTypeName(String type, ResourceParameter.TypeSystem typeSystem)
        {
            return TypeName.forName(type).name();
        }

        /**
         * @param xmlTypeName a parameter type as module XML names it ({@code string}, {@code int},
         *            {@code long}, {@code double}, {@code boolean}, {@code timestamp},
         *            {@code resultSet}); null gives String
         * @return the Java type of the values
         * @throws IllegalArgumentException if the type is unknown
         */
        public static Class<?> xmlType(String xmlTypeName)
        {
            return TypeName.forName(xmlTypeName).type;
        }

        /**
         * @param type a parameter type name
         * @param typeSystem the naming scheme of {@code type}
         * @return the name module XML uses for the type
         * @throws IllegalArgumentException if the type is unknown
         */
        public static String xmlTypeName(String type, ResourceParameter.TypeSystem typeSystem)
        {
            // Every accepted spelling comes out as one name: "Integer", "java.lang.Integer" and
            // "int" all give "int".
            return TypeName.forName(type).xmlName;
        }

        /**
         * The parameter types, with their database name (the constant's name), their XML name and
         * their Java type. Names are matched ignoring case, so both schemes are understood.
         */
        private enum TypeName
        {
            STRING("string", String.class),
            INT("int", Integer.class),
            LONG("long", Long.class),
            DOUBLE("double", Double.class),
            BOOLEAN("boolean", Boolean.class),
            TIMESTAMP("timestamp", Timestamp.class),
            RESULTSET("resultSet", ResultSet.class);

            TypeName(String xmlName, Class<?> type)
            {
                this.xmlName = xmlName;
                this.type = type;
            }

            static TypeName forName(String name)
            {
                // Blank is treated like null, so a parameter without a type is a String parameter.
                if (name == null || name.trim().isEmpty())
                {
                    return STRING;
                }
                String text = name.trim();
                for (TypeName typeName : values())
                {
                    // Three matches are tried. The constant name is compared ignoring case, which
                    // covers both database and XML names. The full class name must match exactly,
                    // so "java.sql.ResultSet" matches but "java.sql.resultset" does not. The
                    // simple class name is compared ignoring case.
                    if (typeName.name().equalsIgnoreCase(text) || typeName.type.getName().equals(text)
                        || typeName.type.getSimpleName().equalsIgnoreCase(text))
                    {
                        return typeName;
                    }
                }
                if ("INTEGER".equalsIgnoreCase(text))
                {
                    return INT;
                }
                // The message shows the name as given, untrimmed.
                throw new IllegalArgumentException("Unknown parameter type: " + name);
            }

            private final String xmlName;
            private final Class<?> type;
        }
    }

    /**
     * @return where the value comes from
     */
    Kind kind();

    /**
     * @return the direction of the parameter
     */
    ParameterAccess access();

    /**
     * @return the Java type of the values
     */
    Class<?> type();

    /**
     * @return the database type of the values, or null when only a Java type is known
     */
    DataType datatype();

    /**
     * Shows the alias the context assigns instead of the parameter's own aliasing.
     */
    @Override
    String toString(AliasProvider context);

    /**
     * Builds a {@link ResourceGeneratorParameter}.
     */
    interface Builder
    {
        Builder name(String name);

        Builder aliasing(String aliasing);

        Builder kind(Kind kind);

        Builder access(ParameterAccess access);

        Builder type(Class<?> type);

        Builder type(DataType datatype);

        ResourceGeneratorParameter build();
    }
}
