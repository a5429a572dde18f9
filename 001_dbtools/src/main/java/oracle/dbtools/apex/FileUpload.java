package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.listener.icap.ICAPScan;

/**
 * Reads a {@code multipart/form-data} request to the PL/SQL gateway. Form fields become request
 * parameters. Each file is first checked by the virus scanner ({@link ICAPScan}, when configured)
 * and buffered; once every field is read the files are handed to the upload hooks of
 * {@link ProcessorRegistry}, which store them and set the file field to the stored name.
 */
public class FileUpload
{
    public FileUpload(ModApexContext ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Reads the request body.
     *
     * @throws oracle.dbtools.listener.icap.InfectedFileException when a file is infected
     * @throws oracle.dbtools.listener.icap.UnavailableException when the virus scanner cannot be
     *             reached
     */
    public void loadFiles() throws FileUploadException, IOException
    {
        ServletFileUpload upload = new ServletFileUpload();
        // Part headers, file names included, are decoded as UTF-8 whatever the request's own
        // encoding is.
        upload.setHeaderEncoding(StandardCharsets.UTF_8.name());
        ICAPScan scanner = new ICAPScan(ctx.getLog(), ctx.getConfiguration());
        // Files wait here until every field has been read, so the upload hooks see all form fields
        // as request parameters. The finally block releases every buffer added here.
        List<BufferedFileItem> files = new ArrayList<>();
        try
        {
            FileItemIterator items = upload.getItemIterator(ctx.getHttpServletRequest());
            while (items.hasNext())
            {
                FileItemStream item = items.next();
                String field = item.getFieldName();
                if (item.isFormField())
                {
                    // Field values are decoded with the request's character encoding, or UTF-8
                    // when it is missing or unknown.
                    try (InputStream in = item.openStream())
                    {
                        ctx.addValue(field, Streams.asString(in, charset().name()));
                    }
                }
                else if (item.getName() == null || item.getName().isEmpty())
                {
                    // a file field left empty
                    ctx.addValue(field, "");
                }
                else
                {
                    // An item stream can only be read before the iterator moves on, so the file is
                    // scanned and copied into a buffer now.
                    files.add(buffer(scanner, item));
                }
            }
            for (BufferedFileItem file : files)
            {
                ctx.debug("Uploading file: " + file.getName() + " for: " + file.getFieldName());
                // The field name is passed as both the parameter name and the item identifier.
                IProcessor.STATUS status = ProcessorRegistry.processFile(ctx, file.getFieldName(), file.getFieldName(), file);
                // A file that no hook stores is logged and skipped; the rest of the request goes
                // on.
                if (status != IProcessor.STATUS.HANDLED)
                {
                    ctx.getLog().warning("No upload hook stored the file: " + file.getName());
                }
            }
        }
        finally
        {
            // This runs on success and on failure, so buffers of files read before an error or an
            // infected file are released too.
            for (BufferedFileItem file : files)
            {
                Closeables.close(file.buffer);
            }
        }
    }

    /**
     * If the scan or the copy throws, nothing is added to the list. The scanned stream is closed
     * either way.
     */
    private BufferedFileItem buffer(ICAPScan scanner, FileItemStream item) throws IOException
    {
        InputStream scanned = scanner.scanStream(item.openStream());
        try
        {
            return new BufferedFileItem(item, Buffers.buffer(scanned));
        }
        finally
        {
            Closeables.close(scanned);
        }
    }

    /**
     * An illegal or unsupported encoding name falls back to UTF-8 instead of failing the request.
     * Both exceptions Charset.forName throws for these extend IllegalArgumentException.
     */
    private Charset charset()
    {
        String encoding = ctx.getHttpServletRequest().getCharacterEncoding();
        try
        {
            return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        }
        catch (IllegalArgumentException e)
        {
            return StandardCharsets.UTF_8;
        }
    }

    private final ModApexContext ctx;

    /**
     * An uploaded file whose content has been read into a buffer, so it can be opened after the
     * rest of the request was read.
     */
    private static final class BufferedFileItem implements FileItemStream
    {
        /**
         * The metadata is copied now because the original item cannot be used once the iterator
         * has moved on.
         */
        BufferedFileItem(FileItemStream item, BufferHandle buffer)
        {
            this.fieldName = item.getFieldName();
            this.name = item.getName();
            this.contentType = item.getContentType();
            this.headers = item.getHeaders();
            this.buffer = buffer;
        }

        @Override
        public String getContentType()
        {
            return contentType;
        }

        @Override
        public String getFieldName()
        {
            return fieldName;
        }

        @Override
        public FileItemHeaders getHeaders()
        {
            return headers;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public boolean isFormField()
        {
            return false;
        }

        @Override
        public InputStream openStream() throws IOException
        {
            return buffer.getStream();
        }

        @Override
        public void setHeaders(FileItemHeaders headers)
        {
            this.headers = headers;
        }

        private final BufferHandle buffer;

        private final String contentType;

        private final String fieldName;

        private FileItemHeaders headers;

        private final String name;
    }
}
