/*
 * Handles one uploaded form item: when its file name ends in .csv the content is streamed into a
 * newly created temporary file, and the item is reported as handled either way.
 */
package oracle.dbtools.apex.hooks.samples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;

import org.apache.commons.fileupload.FileItemStream;

public class FileUploadSample implements IFileUploadProcessor {

    @Override
    public IProcessor.STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException {
        if (file.getName().endsWith(".csv")) {
            File tmp = File.createTempFile("upladed",".csv");
            FileOutputStream outStream = null;
            InputStream inStream = null;
            try {
                outStream = new FileOutputStream(tmp);
                inStream = file.openStream();
                StreamCopy.drain(inStream, outStream);
            } finally {
                // Runs whether or not the copy succeeded, so both streams are released; either one
                // may still be null if opening it failed.
                Closeables.close(inStream, outStream);
            }
        }
        // Names not ending in .csv are not copied but still count as handled.
        return IProcessor.STATUS.HANDLED;
    }
}
