/*
 * Validates a file name conversion value and splits it into directory strings. The constructor
 * accepts either NONE or a parenthesized, comma-separated list of pairs of single-quoted strings
 * that contain no quote, newline or dollar sign, and throws BadRequestException for anything else.
 * A null input is accepted and leaves the value null, so toString and getDirectories then return
 * null.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class FileNameConversion {

    private static final Pattern PATTERN = Pattern.compile("^(?:(?:NONE)|(?:^\\((?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*)(?:,(?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n \\$]+?'\\s*))*\\)))$");
    private String filenameConversion;

    public FileNameConversion(String fileName) {
        if (null != fileName) {
            Matcher matcher = PATTERN.matcher(fileName);
            if (!matcher.find()) {
            
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "FileNameConversionsInvalid", "Invalid request parameters")));    
            } else { 
                filenameConversion =  fileName;
            } 
        }
    }

    public String toString() {
        return filenameConversion;
    } 
    
    public String[] getDirectories() {
        String[] dirs=null;
       
        if (filenameConversion !=null) {
            // Strips parentheses and quotes, then splits on commas. For example ('/a/', '/b/')
            // gives "/a/" and " /b/", keeping the space, and NONE gives a single element.
            String strippedOut = filenameConversion.replace("(", "").replace(")", "").replace("'", "");
            dirs = strippedOut.split(",");
        }
        return dirs;
    }

 }
