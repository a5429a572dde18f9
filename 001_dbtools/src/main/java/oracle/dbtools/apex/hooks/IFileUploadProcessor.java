package oracle.dbtools.apex.hooks;

import java.io.IOException;

import oracle.dbtools.apex.ModApexContext;

import org.apache.commons.fileupload.FileItemStream;

/**
 * A hook that stores a file uploaded to the PL/SQL gateway.
 */
public interface IFileUploadProcessor extends IProcessor
{
    /**
     * Stores the file and, when it handles it, adds the stored name as the value of the request
     * parameter.
     *
     * @param ctx the request context
     * @param paramName the name of the form field of the file
     * @param id the item identifier of the field
     * @param file the uploaded file
     */
    STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException;
}
