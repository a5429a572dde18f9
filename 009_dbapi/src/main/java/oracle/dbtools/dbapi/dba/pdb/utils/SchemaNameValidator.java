/*
 * Accepts a schema name that is not empty and contains no double quote, single quote or newline,
 * and keeps it for toString. A null or empty name raises BadRequestException with the
 * StorageRequired message. A name with a forbidden character raises one with no reason.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class SchemaNameValidator {

    /**
     * The + requires at least one character, though the empty check in the constructor already
     * rejects empty input before this pattern is used.
     */
    private static Pattern PATTERN = Pattern.compile("^[^\"'\\n]+$");
    private String name;

    public SchemaNameValidator(String schemaName) {
        if (NullOrEmpty.nullOrEmpty(schemaName)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "StorageRequired", "Invalid request parameters")));            
        }
        Matcher matcher = PATTERN.matcher(schemaName);
        if (!matcher.find()) {
            throw new BadRequestException();
        } else {
            name=schemaName;
        }
    }

    public String toString() {
        return name;
    }

}
