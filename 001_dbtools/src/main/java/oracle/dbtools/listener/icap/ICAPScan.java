/*
 * Screens uploaded content with an ICAP antivirus service when a server and numeric port are
 * configured, and passes the stream through untouched otherwise. When scanning is on, the content
 * is copied to a temporary file and the file's path is given to AVClient. Then a stream over that
 * file is returned which deletes the file when closed. Infected content raises
 * InfectedFileException. An unavailable service or any I/O failure raises UnavailableException
 * after the temporary file has been removed. The caller owns the returned stream and must close it
 * to free the file.
 */
package oracle.dbtools.listener.icap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.icap.AVClient;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class ICAPScan {

    private final Configuration conf;
    private final Log log;
    /**
     * Buffered files shorter than this many bytes are returned without being sent to the scanner.
     */
    private static final int MIN_FILE_SIZE = 5;

    public ICAPScan( Log log, Configuration conf ) {
        this.log = log;
        this.conf = conf;
    }

    public InputStream scanStream(InputStream content) {
        if ( isVirusEnabled() ) {

            InputStream bufferedContent = null;
            File buffered = null;

            try {
                // This drains the caller's stream completely, so from here on only the buffered
                // copy holds the content.
                buffered = buffer(content);

                if ( buffered.length() >= MIN_FILE_SIZE ) {
                    AVClient av = getScanner();
                    AVClient.STATUS results = av.scanfile(buffered.getAbsolutePath());
                    switch ( results ) {
                    case CLEAN:
                        if (results != AVClient.STATUS.CLEAN) {
                            throw InfectedFileException.fileInfected();
                        }
                        break;
                    case INFECTED:
                        throw InfectedFileException.fileInfected();
                    case UNAVAILABLE:
                        throw UnavailableException.icapServerUnavailable();
                    // Any status other than CLEAN or INFECTED is treated as the service being
                    // unavailable.
                    default:
                        throw UnavailableException.icapServerUnavailable();

                    }
                }
                bufferedContent = new BufferedStream(buffered);
                return bufferedContent;
            } catch ( ICAPException e ) {
                delete(buffered);
                throw e;
            } catch ( IOException e ) {
                log.severe(e);
                delete(buffered);
                throw UnavailableException.icapServerUnavailable();

            }
        } else {
            return content;
        }
    }

    private static void delete( File file ) {
        if ( file != null )
            file.delete();
    }

    /**
     * Copies the content into a new temporary file and returns it. On failure the partly written
     * file is closed, deleted and the IOException rethrown.
     */
    public File buffer(InputStream content) throws IOException {
        File tmp = null;
        OutputStream out = null;
        try {
            tmp = File.createTempFile("virusScanning", ".tmp");
            out = Files.outputStream(tmp);
            StreamCopy.drain(content, out);
        } catch ( IOException e ) {
            if ( tmp != null ) {
                log.severe("Error buffering into file named: " + tmp.getAbsolutePath());
                Closeables.close(out);
                delete(tmp);
            }
            throw e;
        } finally {
            Closeables.close(out);
        }

        return tmp;
    }

    private AVClient getScanner() {
        String preview = conf.get(ICAPConstants.ICAP_PREVIEW);
        // An unset preview key means true. Any value other than "true", ignoring case, turns
        // previews off.
        Boolean sendPreview = preview == null ? true : Boolean.parseBoolean(conf.get(ICAPConstants.ICAP_PREVIEW)); 
        // The port can be parsed here because isVirusEnabled has already checked it.
        AVClient av = new AVClient(conf.get(ICAPConstants.ICAP_SERVER), Integer.parseInt(conf.get(ICAPConstants.ICAP_PORT)),
                "SCAN", sendPreview);
        return av;
    }

    /**
     * True only when the server and port are both set and non-empty and the port parses as an
     * integer. A bad port is logged on every call and turns scanning off.
     */
    private boolean isVirusEnabled() {
        boolean isValid = false;
        if (conf.get(ICAPConstants.ICAP_SERVER) != null && conf.get(ICAPConstants.ICAP_PORT) != null
                && !conf.get(ICAPConstants.ICAP_SERVER).equals("") && !conf.get(ICAPConstants.ICAP_PORT).equals("")) {
            try {
                Integer.parseInt(conf.get(ICAPConstants.ICAP_PORT));
                isValid = true;
            } catch ( NumberFormatException nfe ) {
                log.severe("Invalid port number for ICAP scanner");
            }
        }
        return isValid;
    }

    private static final class BufferedStream extends FileInputStream {

        private final File buffered;

        private BufferedStream( File buffered ) throws IOException {
            super(buffered);
            this.buffered = buffered;
        }

        @Override
        public void close() throws IOException {
            // The file is deleted only after the underlying stream is closed.
            super.close();
            ICAPScan.delete(buffered);
        }

    }
}
