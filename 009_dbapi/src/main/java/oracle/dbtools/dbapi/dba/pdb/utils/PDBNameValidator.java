/*
 * Accepts a PDB name only if it starts with an ASCII letter followed by letters, digits or
 * underscores. For example, PDB_1 passes, while 1PDB or an empty name throws BadRequestException.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.errors.BadRequestException;

public class PDBNameValidator { 
    private static final Pattern PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    private String name;

    public PDBNameValidator(String pdbName) {
        Matcher matcher = PATTERN.matcher(pdbName);
        if (!matcher.find()) {
            throw new BadRequestException();
        }
        name = pdbName;
    }

    public String toString() {
        return name;
    }
}
