package oracle.dbtools.raptor.datatypes.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Reads the signatures of stored programs from the database dictionary (the {@code all_arguments}
 * view), so that a program can be called with binds of the right types.
 */
public final class MetadataUtil
{
    /**
     * data_level = 0 keeps only the top-level arguments, not the attributes nested inside
     * composite types.
     */
    private static final String COLUMNS = "select package_name, object_name, overload, position, argument_name,"
            + " data_type, in_out, type_owner, type_name, type_subname, data_precision, data_scale, char_length,"
            + " char_used from all_arguments where data_level = 0 and owner = ?";

    /**
     * Rows of one overload come together in position order. The LinkedHashMap below keeps the
     * overloads in the order they are first seen.
     */
    private static final String ORDER = " order by overload, position";

    private static final String PACKAGED = COLUMNS + " and package_name = ? and object_name = ?";

    private static final String STANDALONE = COLUMNS + " and package_name is null and object_name = ?";

    private static final String WITH_OVERLOAD = " and overload = ?";

    private MetadataUtil()
    {
    }

    /**
     * Reads the signatures of a program.
     * @param conn a connection to the database holding the program
     * @param objectName the program, or the package holding it when {@code objectCall} is given
     * @param owner the owning schema
     * @param objectCall the program within the package {@code objectName}, or null for a standalone
     *        program
     * @param overload the one overload to read, or null for all
     * @return the program found, keyed by its identifier: empty when there is no such program
     * @throws SQLException if the dictionary cannot be read
     */
    public static Map<ProgMetadata.ProgIdentifier, ProgMetadata> getProgMetadata(final Connection conn,
            final String objectName, final String owner, final String objectCall, final Integer overload)
            throws SQLException
    {
        final String schema = identifier(owner);
        // When objectCall is given, objectName is the package name.
        final String packageName = objectCall == null ? null : identifier(objectName);
        final String programName = identifier(objectCall == null ? objectName : objectCall);
        final Map<ProgMetadata.ProgIdentifier, ProgMetadata> programs = new LinkedHashMap<>();
        // A null or blank program name returns an empty map without running a query.
        if (programName == null)
        {
            return programs;
        }
        // The parameters below must be bound in the order the placeholders appear: owner, package
        // (packaged programs only), program, then overload.
        final String sql = (packageName == null ? STANDALONE : PACKAGED) + (overload == null ? "" : WITH_OVERLOAD)
                + ORDER;
        final Map<Integer, List<ArgMetadata>> signatures = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(sql))
        {
            int index = 1;
            ps.setString(index++, schema);
            if (packageName != null)
            {
                ps.setString(index++, packageName);
            }
            ps.setString(index++, programName);
            if (overload != null)
            {
                // The overload is bound as its decimal text.
                ps.setString(index, overload.toString());
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    final String overloadText = rs.getString("overload");
                    // A null overload is the key for a program that is not overloaded. Text that
                    // is not a whole number throws NumberFormatException.
                    final Integer signature = overloadText == null ? null : Integer.valueOf(overloadText.trim());
                    signatures.computeIfAbsent(signature, key -> new ArrayList<>()).add(argument(rs));
                }
            }
        }
        // No rows means no program is found, and the empty map is returned.
        if (!signatures.isEmpty())
        {
            final List<SigMetadata> sigs = new ArrayList<>();
            for (final Map.Entry<Integer, List<ArgMetadata>> signature : signatures.entrySet())
            {
                sigs.add(new SigMetadata(signature.getKey(), signature.getValue()));
            }
            // The identifier holds the normalized names, not the text that was passed in.
            final ProgMetadata.ProgIdentifier id = new ProgMetadata.ProgIdentifier(schema, packageName, programName);
            programs.put(id, new ProgMetadata(id, sigs));
        }
        return programs;
    }

    /**
     * @return the argument of the current row of {@code all_arguments}
     */
    private static ArgMetadata argument(final ResultSet rs) throws SQLException
    {
        // getInt gives 0 when position is NULL.
        final int position = rs.getInt("position");
        final String name = rs.getString("argument_name");
        final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
        final String dataType = rs.getString("data_type");
        final String typeOwner = rs.getString("type_owner");
        final String typeName = rs.getString("type_name");
        final String typeSubname = rs.getString("type_subname");
        if (dataType != null)
        {
            // user defined types are described by their owner and name, as for table columns
            if ("OBJECT".equals(dataType))
            {
                attributes.put(TypeMetadata.Attribute.BASE_TYPE, "STRUCT");
            }
            else if ("TABLE".equals(dataType) || "VARRAY".equals(dataType))
            {
                // Nested tables and varrays share the VARRAY base type.
                attributes.put(TypeMetadata.Attribute.BASE_TYPE, "VARRAY");
            }
            else
            {
                attributes.put(TypeMetadata.Attribute.BASE_TYPE, dataType);
            }
        }
        put(attributes, TypeMetadata.Attribute.TYPE_OWNER, typeOwner);
        if (typeName != null)
        {
            // A type declared in a package is named with its subname, so PKG and T_REC give
            // "PKG.T_REC".
            attributes.put(TypeMetadata.Attribute.TYPE_NAME,
                    typeSubname == null ? typeName : typeName + "." + typeSubname);
        }
        put(attributes, TypeMetadata.Attribute.DATA_PRECISION, number(rs, "data_precision"));
        put(attributes, TypeMetadata.Attribute.DATA_SCALE, number(rs, "data_scale"));
        final Integer charLength = number(rs, "char_length");
        // A char_length of 0 or NULL means the type has no character length, so neither
        // CHAR_LENGTH nor CHAR_USED is set.
        if (charLength != null && charLength != 0)
        {
            attributes.put(TypeMetadata.Attribute.CHAR_LENGTH, charLength);
            put(attributes, TypeMetadata.Attribute.CHAR_USED, rs.getString("char_used"));
        }
        return new ArgMetadata(name, position, mode(position, name, rs.getString("in_out")), attributes);
    }

    /**
     * @return the name as the dictionary stores it: a quoted name without its quotes, any other
     *         name in upper case
     */
    static String identifier(final String name)
    {
        if (name == null)
        {
            return null;
        }
        final String text = name.trim();
        // A length above 1 keeps a lone quote from being stripped. "\"MyPkg\"" gives MyPkg with
        // its case kept, while my_pkg gives MY_PKG.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
        {
            return text.substring(1, text.length() - 1);
        }
        // Text that is empty after trimming counts as no name.
        return text.isEmpty() ? null : text.toUpperCase(Locale.ROOT);
    }

    private static BindingMode mode(final int position, final String name, final String inOut)
    {
        // A function's return value has position 0 and no name. It is checked before in_out.
        if (position == 0 && name == null)
        {
            return BindingMode.RETURN;
        }
        if ("OUT".equals(inOut))
        {
            return BindingMode.OUT;
        }
        if ("IN/OUT".equals(inOut))
        {
            return BindingMode.IN_OUT;
        }
        // Any other in_out, including IN and null, binds as IN.
        return BindingMode.IN;
    }

    private static Integer number(final ResultSet rs, final String column) throws SQLException
    {
        final int value = rs.getInt(column);
        // wasNull separates SQL NULL from a stored 0.
        return rs.wasNull() ? null : value;
    }

    private static void put(final Map<TypeMetadata.Attribute, Object> attributes, final TypeMetadata.Attribute key,
            final Object value)
    {
        if (value != null)
        {
            attributes.put(key, value);
        }
    }
}
