package oracle.dbtools.testing;

import java.sql.SQLException;

/**
 * Oracle's {@code NVL}, {@code INSTR} and {@code REPLACE} as Derby functions of a schema, for the
 * queries of the program that use them (such as the lookup of a REST enabled schema's services)
 * to run on the emulator.
 */
public final class OracleFunctions
{
    private OracleFunctions()
    {
    }

    /**
     * Creates the functions in the schema of an in-memory Derby database.
     */
    public static void create(String database, String schema) throws SQLException
    {
        // 32672 is Derby's largest varchar length.
        String text = "varchar(32672)";
        // Each function is bound to its Java method by class and method name. The methods below
        // must therefore stay public static with these signatures.
        String java = " parameter style java no sql language java external name '" + OracleFunctions.class.getName() + ".";
        ConfigurationFolder.sql(database, schema,
                "create function nvl(a " + text + ", b " + text + ") returns " + text + java + "nvl'",
                "create function instr(a " + text + ", b " + text + ", c int) returns int" + java + "instr'",
                "create function replace(a " + text + ", b " + text + ", c " + text + ") returns " + text + java + "replace'");
    }

    public static String nvl(String value, String otherwise)
    {
        // As in Oracle's NVL, a null value gives the fallback.
        return value == null ? otherwise : value;
    }

    /**
     * @return the position (from 1) of the text in the value, searched from a position; 0 when absent
     */
    public static int instr(String value, String text, int from)
    {
        // Java counts positions from 0 and this function from 1. For example, instr("abcabc", "c",
        // 4) searches from index 3, finds index 5 and returns 6; when the text is absent, -1 + 1
        // gives 0.
        return value == null || text == null ? 0 : value.indexOf(text, from - 1) + 1;
    }

    public static String replace(String value, String text, String by)
    {
        // An empty search text leaves the value unchanged. A null replacement removes the text,
        // e.g. replace("a-b", "-", null) gives "ab".
        return value == null || text == null || text.isEmpty() ? value : value.replace(text, by == null ? "" : by);
    }
}
