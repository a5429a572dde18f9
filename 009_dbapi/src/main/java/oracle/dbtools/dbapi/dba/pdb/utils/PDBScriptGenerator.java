package oracle.dbtools.dbapi.dba.pdb.utils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * Builds the SQL statements that create, clone, drop, plug in, unplug and open or close pluggable
 * databases. Data definition statements take no bind parameters, so the statements are made from
 * the validated values: names checked by the validators, and passwords and paths that hold no
 * quotes or line breaks, which are put in quoted identifiers or literals. A script of several
 * statements separates them with {@code ;} and a line break.
 */
public class PDBScriptGenerator
{
    /**
     * @param conn the container database connection the statements are meant for; the statements
     *            do not depend on it
     * @param terminated whether the script ends with {@code ;} as well
     */
    public PDBScriptGenerator(Connection conn, boolean terminated)
    {
        // The connection is not kept. Only the terminated flag affects the output.
        this.terminated = terminated;
    }

    /**
     * {@code ALTER PLUGGABLE DATABASE <pdb> OPEN|CLOSE [option]}.
     *
     * @throws BadRequestException when the option does not apply to the state
     */
    public String getChangePDBStateScript(PDBNameValidator pdbName, PDBState state, PDBStateOption option)
    {
        // An option that does not fit the state fails as a bad request before any SQL is built.
        if (option != null && !option.appliesTo(state))
        {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "OptionInvalid",
                    "Invalid request parameters")));
        }
        StringBuilder sql = new StringBuilder("ALTER PLUGGABLE DATABASE ").append(pdbName).append(' ').append(state.name());
        // An option with an empty clause adds nothing, so the statement gets no trailing space.
        if (option != null && !option.clause().isEmpty())
        {
            sql.append(' ').append(option.clause());
        }
        return script(sql.toString());
    }

    /**
     * {@code CREATE PLUGGABLE DATABASE <clone> FROM <source>} with the storage, file name
     * conversion, temporary file, snapshot copy and keystore clauses.
     *
     * @param walletCacheFolder where the wallets of the pools are staged; the statement does not
     *            need it
     */
    public String getClonePDBScript(PDBNameValidator clonePdbName, PDBNameValidator sourcePdbName, Path sparseClonePath,
            FileNameConversion fileNameConversion, boolean unlimitedStorage, boolean reuseTempFile, StorageSize totalSize, StorageSize tempSize,
            PasswordValidator tdePassword, String walletCacheFolder)
    {
        // Clause order: storage, FILE_NAME_CONVERT, TEMPFILE REUSE, SNAPSHOT COPY, then keystore.
        // For example: CREATE PLUGGABLE DATABASE PDB2 FROM PDB1 STORAGE UNLIMITED TEMPFILE REUSE.
        StringBuilder sql = new StringBuilder("CREATE PLUGGABLE DATABASE ").append(clonePdbName).append(" FROM ").append(sourcePdbName);
        storage(sql, unlimitedStorage, totalSize, tempSize);
        fileNameConvert(sql, "FILE_NAME_CONVERT", fileNameConversion);
        if (reuseTempFile)
        {
            sql.append(" TEMPFILE REUSE");
        }
        if (sparseClonePath != null)
        {
            // The path goes through literal, so any quote in it would be doubled.
            sql.append(" SNAPSHOT COPY CREATE_FILE_DEST = ").append(literal(sparseClonePath.toString()));
        }
        keystore(sql, tdePassword);
        return script(sql.toString());
    }

    /**
     * {@code CREATE PLUGGABLE DATABASE <pdb> ADMIN USER <admin> IDENTIFIED BY "<password>"} with
     * the storage, file name conversion, temporary file and keystore clauses.
     */
    public String getCreatePDBScript(PDBNameValidator pdbName, SchemaNameValidator adminName, PasswordValidator adminPassword,
            FileNameConversion fileNameConversion, boolean unlimitedStorage, boolean reuseTempFile, StorageSize totalSize, StorageSize tempSize,
            PasswordValidator tdePassword)
    {
        StringBuilder sql = new StringBuilder("CREATE PLUGGABLE DATABASE ").append(pdbName);
        // A simple name such as hr stays unquoted and is folded to HR by the database. A name such
        // as my user is quoted and kept as written.
        sql.append(" ADMIN USER ").append(identifier(adminName.toString()));
        sql.append(" IDENTIFIED BY ").append(password(adminPassword));
        storage(sql, unlimitedStorage, totalSize, tempSize);
        fileNameConvert(sql, "FILE_NAME_CONVERT", fileNameConversion);
        if (reuseTempFile)
        {
            sql.append(" TEMPFILE REUSE");
        }
        keystore(sql, tdePassword);
        return script(sql.toString());
    }

    /**
     * {@code DROP PLUGGABLE DATABASE <pdb> KEEP|INCLUDING DATAFILES}.
     */
    public String getDropPDBScript(PDBNameValidator pdbName, DatafileAction action)
    {
        // Without an action the data files are kept. For example: DROP PLUGGABLE DATABASE PDB1
        // KEEP DATAFILES.
        DatafileAction datafiles = action == null ? DatafileAction.KEEP : action;
        return script("DROP PLUGGABLE DATABASE " + pdbName + " " + datafiles.clause());
    }

    /**
     * {@code CREATE PLUGGABLE DATABASE <pdb> [AS CLONE] USING '<xml file>'} with the source file
     * name conversion, copy, file name conversion, storage, temporary file and keystore clauses.
     * With TDE import, the encryption keys are then imported into the new database from the
     * keystore export file.
     */
    public String getPlugPDBScript(PDBNameValidator pdbName, boolean asClone, XMLFilename xmlFileName, FileNameConversion sourceFileNameConversion,
            CopyAction copyAction, FileNameConversion fileNameConversion, boolean unlimitedStorage, boolean reuseTempFile, StorageSize totalSize,
            StorageSize tempSize, boolean tdeImport, PasswordValidator tdePassword, Filename tdeKeystorePath, PasswordValidator tdeSecret)
    {
        List<String> statements = new ArrayList<>();
        // Plug clause order differs from create: SOURCE_FILE_NAME_CONVERT, the copy action,
        // FILE_NAME_CONVERT, storage, TEMPFILE REUSE, then keystore.
        StringBuilder sql = new StringBuilder("CREATE PLUGGABLE DATABASE ").append(pdbName);
        if (asClone)
        {
            sql.append(" AS CLONE");
        }
        sql.append(" USING ").append(literal(xmlFileName.toString()));
        fileNameConvert(sql, "SOURCE_FILE_NAME_CONVERT", sourceFileNameConversion);
        if (copyAction != null)
        {
            sql.append(' ').append(copyAction.clause());
        }
        fileNameConvert(sql, "FILE_NAME_CONVERT", fileNameConversion);
        storage(sql, unlimitedStorage, totalSize, tempSize);
        if (reuseTempFile)
        {
            sql.append(" TEMPFILE REUSE");
        }
        // Without tdeImport, a given TDE password adds no keystore clause.
        if (tdeImport)
        {
            keystore(sql, tdePassword);
        }
        statements.add(sql.toString());
        // The keys are imported only when the password, secret and keystore path are all given;
        // otherwise the script is the single create statement. The session moves into the new
        // database, opens it, imports the keys, then returns to CDB$ROOT, so later statements on
        // the same connection run in the root.
        if (tdeImport && tdePassword != null && tdeSecret != null && tdeKeystorePath != null)
        {
            statements.add("ALTER SESSION SET CONTAINER = " + pdbName);
            statements.add("ALTER PLUGGABLE DATABASE " + pdbName + " OPEN");
            statements.add("ADMINISTER KEY MANAGEMENT IMPORT ENCRYPTION KEYS WITH SECRET " + password(tdeSecret) + " FROM "
                    + literal(tdeKeystorePath.toString()) + " FORCE KEYSTORE IDENTIFIED BY " + password(tdePassword) + " WITH BACKUP");
            statements.add("ALTER SESSION SET CONTAINER = CDB$ROOT");
        }
        return script(statements);
    }

    /**
     * Closes the pluggable database and unplugs it into the XML file. With TDE export, the
     * encryption keys are first exported from the database into the keystore export file.
     */
    public String getUnplugPDBScript(PDBNameValidator pdbName, XMLFilename xmlFileName, boolean tdeExport, PasswordValidator tdePassword,
            Filename tdeKeystorePath, PasswordValidator tdeSecret)
    {
        List<String> statements = new ArrayList<>();
        // The keys are exported while the database is still open, before it is closed and
        // unplugged. The switch back to CDB$ROOT makes the close and unplug run in the root.
        if (tdeExport && tdePassword != null && tdeSecret != null && tdeKeystorePath != null)
        {
            statements.add("ALTER SESSION SET CONTAINER = " + pdbName);
            statements.add("ADMINISTER KEY MANAGEMENT EXPORT ENCRYPTION KEYS WITH SECRET " + password(tdeSecret) + " TO "
                    + literal(tdeKeystorePath.toString()) + " FORCE KEYSTORE IDENTIFIED BY " + password(tdePassword));
            statements.add("ALTER SESSION SET CONTAINER = CDB$ROOT");
        }
        // The database is closed before the unplug statement, which needs it closed.
        statements.add("ALTER PLUGGABLE DATABASE " + pdbName + " CLOSE IMMEDIATE");
        statements.add("ALTER PLUGGABLE DATABASE " + pdbName + " UNPLUG INTO " + literal(xmlFileName.toString()));
        return script(statements);
    }

    /**
     * {@code FILE_NAME_CONVERT = ('a', 'b', ...)} or {@code = NONE}; nothing when no conversion is
     * given.
     */
    private static void fileNameConvert(StringBuilder sql, String clause, FileNameConversion conversion)
    {
        // No conversion, or one with no text, adds no clause at all.
        if (conversion == null || conversion.toString() == null)
        {
            return;
        }
        String text = conversion.toString().trim();
        sql.append(' ').append(clause).append(" = ");
        // NONE is matched case-insensitively, written in upper case, and not quoted.
        if ("NONE".equalsIgnoreCase(text))
        {
            sql.append("NONE");
            return;
        }
        sql.append('(');
        // Each directory is trimmed and quoted. For example, " /u01/a/" and "/u01/b/" give
        // ('/u01/a/', '/u01/b/').
        String[] directories = conversion.getDirectories();
        for (int i = 0; i < directories.length; i++)
        {
            if (i > 0)
            {
                sql.append(", ");
            }
            sql.append(literal(directories[i].trim()));
        }
        sql.append(')');
    }

    /**
     * A simple name as it is (the database folds it to upper case), anything else as a quoted
     * identifier.
     */
    private static String identifier(String name)
    {
        // The same pattern as a data pump directory: a letter first, then up to 127 letters,
        // digits, _, $ or #.
        return SIMPLE_NAME.matcher(name).matches() ? name : '"' + name + '"';
    }

    private static void keystore(StringBuilder sql, PasswordValidator tdePassword)
    {
        if (tdePassword != null)
        {
            sql.append(" KEYSTORE IDENTIFIED BY ").append(password(tdePassword));
        }
    }

    /**
     * A string literal; the validators make sure the value holds no quote.
     */
    private static String literal(String value)
    {
        // Single quotes are doubled, so O'Brien becomes 'O''Brien'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * A password as a quoted identifier; the validator makes sure it holds no quote.
     */
    private static String password(PasswordValidator password)
    {
        // The characters are copied into a String; the validator's array is left as it is.
        return '"' + new String(password.getChars()) + '"';
    }

    private String script(List<String> statements)
    {
        // For example, statements A and B give "A;\nB", or "A;\nB;" when terminated.
        return script(String.join(";\n", statements));
    }

    private String script(String statements)
    {
        // One ; is added after the last statement only.
        return terminated ? statements + ";" : statements;
    }

    private static void storage(StringBuilder sql, boolean unlimitedStorage, StorageSize totalSize, StorageSize tempSize)
    {
        // UNLIMITED takes precedence: any sizes given with it are ignored.
        if (unlimitedStorage)
        {
            sql.append(" STORAGE UNLIMITED");
            return;
        }
        boolean total = totalSize != null && totalSize.isPresent();
        boolean temp = tempSize != null && tempSize.isPresent();
        // With neither size present, no STORAGE clause is written.
        if (total || temp)
        {
            sql.append(" STORAGE (");
            if (total)
            {
                sql.append("MAXSIZE ").append(totalSize);
            }
            if (temp)
            {
                // A space is added only when MAXSIZE comes before. For example: STORAGE (MAXSIZE
                // <total> MAX_SHARED_TEMP_SIZE <temp>).
                sql.append(total ? " " : "").append("MAX_SHARED_TEMP_SIZE ").append(tempSize);
            }
            sql.append(')');
        }
    }

    private final boolean terminated;

    private static final Pattern SIMPLE_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_$#]{0,127}$");
}
