/*
 * Checks a DBCA job request and throws at the first problem it finds, so a caller learns of one
 * property per call. The operation picks the rules: creation needs a template and a global name
 * unless a response file is given, and deletion always needs a global name. Names are matched
 * against fixed patterns, memory and PDB counts are compared with zero, and passwords are checked
 * only for line breaks. Values that are absent or blank skip their form checks. Every failure is a
 * BadRequestException whose reason names the property.
 */
package oracle.dbtools.dbapi.dbca;

import java.util.regex.Pattern;

import javax.inject.Inject;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Checks a DBCA job request before DBCA is started: the properties the operation needs are
 * present, names have the form DBCA takes, and numbers are positive.
 */
@Provides
public class JobRequestValidator
{
    @Inject
    public JobRequestValidator()
    {
    }

    /**
     * @throws BadRequestException naming the first property that is missing or not valid
     */
    public void validate(JobRequest request)
    {
        if (request.getOperation() == null)
        {
            throw required("operation");
        }
        // Any operation value other than CREATE and DELETE reaches the default branch and is
        // refused as invalid.
        switch (request.getOperation())
        {
        case CREATE:
            // A response file makes template_name and global_database_name optional; for example,
            // response_file "/tmp/db.rsp" with no template_name passes this step.
            boolean hasResponseFile = !empty(request.getResponseFile());
            if (!hasResponseFile && empty(request.getTemplateName()))
            {
                throw required("template_name");
            }
            if (!hasResponseFile && empty(request.getGlobalDatabaseName()))
            {
                throw required("global_database_name");
            }
            // These checks run after the presence checks and do nothing for blank values, so each
            // one only rejects a value that was given in the wrong form.
            check("global_database_name", request.getGlobalDatabaseName(), GLOBAL_NAME);
            check("database_system_identifier", request.getDatabaseSystemIdentifier(), SID);
            check("template_name", request.getTemplateName(), FILE);
            check("response_file", request.getResponseFile(), FILE);
            // Zero is refused as well as negative values; a null total memory means none was asked
            // for.
            if (request.getTotalMemory() != null && request.getTotalMemory() <= 0)
            {
                throw invalid("total_memory");
            }
            if (request.getContainerConfiguration() != null)
            {
                Integer pdbs = request.getContainerConfiguration().getNumberOfPDBs();
                // Unlike total_memory, zero PDBs is allowed; only a negative count is refused.
                if (pdbs != null && pdbs < 0)
                {
                    throw invalid("number_of_pdbs");
                }
                check("pdb_name", request.getContainerConfiguration().getPdbName(), NAME);
                checkPassword("pdb_administrator_password", request.getContainerConfiguration().getPDBAdministratorPassword());
            }
            checkPassword("sys_user_password", request.getSysUserPassword());
            checkPassword("system_user_password", request.getSystemUserPassword());
            break;
        case DELETE:
            if (empty(request.getGlobalDatabaseName()))
            {
                throw required("global_database_name");
            }
            check("global_database_name", request.getGlobalDatabaseName(), GLOBAL_NAME);
            check("username", request.getUsername(), NAME);
            checkPassword("password", request.getPassword());
            break;
        default:
            throw invalid("operation");
        }
    }

    private static void check(String property, String value, Pattern pattern)
    {
        // Blank values pass, so the caller has to enforce presence before calling this check.
        if (!empty(value) && !pattern.matcher(value).matches())
        {
            throw invalid(property);
        }
    }

    /**
     * Passwords go to DBCA one a line, so they may not hold line breaks.
     */
    private static void checkPassword(String property, String value)
    {
        // A null or empty password passes; only a CR or LF inside the value is refused.
        if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0))
        {
            throw invalid(property);
        }
    }

    private static boolean empty(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    private static BadRequestException invalid(String property)
    {
        return new BadRequestException(Reason.reason(property, new TranslatableMessage(DBAPIMessages.class, "DBCAParameterInvalid",
                "Invalid request parameters", property)));
    }

    private static BadRequestException required(String property)
    {
        return new BadRequestException(Reason.reason(property, new TranslatableMessage(DBAPIMessages.class, "DBCAParameterRequired",
                "Invalid request parameters", property)));
    }

    /**
     * Accepts any text of 1 to 4000 characters that holds no CR, LF or NUL.
     */
    private static final Pattern FILE = Pattern.compile("^[^\\r\\n\\x00]{1,4000}$");

    /**
     * A letter, then up to 29 more letters, digits, _, $ or #, then any number of parts that each
     * start with a dot and hold 1 to 128 such characters, hyphens included; "sales.dept-1" passes
     * and "1sales" fails.
     */
    private static final Pattern GLOBAL_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_$#]{0,29}(\\.[A-Za-z0-9_$#-]{1,128})*$");

    /**
     * A letter followed by up to 127 letters, digits, _, $ or #, so dots and hyphens are refused.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_$#]{0,127}$");

    /**
     * At most 12 characters, starting with a letter; "ORCL1" passes and "ORCL_DATABASE1" (14
     * characters) fails.
     */
    private static final Pattern SID = Pattern.compile("^[A-Za-z][A-Za-z0-9_$#]{0,11}$");
}
