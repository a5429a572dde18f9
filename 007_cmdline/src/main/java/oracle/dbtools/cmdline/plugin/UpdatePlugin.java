/*
 * Adds the jar files named on the command line to the war file at the injected path and rewrites
 * that file in place. execute opens each listed jar that exists as an input stream, keyed by an
 * entry name under WEB-INF/lib, and logs a warning for each missing path. It then builds a
 * MutatedZip from the current war contents and those entries. All source streams are closed right
 * after that step, and the zip is then drained back into the same war path. When no jars are
 * given, it only logs a message and leaves the war untouched.
 */
package oracle.dbtools.cmdline.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.cmdline.CommandMessages;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Special case assistance: add 3<sup>rd</sup> party libraries to the
 * ORDS war file.
 */
@Provides
@Command(name = "plugin",
        description = @TranslatableText(type = CommandMessages.class, id = "UPDATE_PLUGIN_DESCRIPTION",
                arguments = "ords"),
        arguments = {@Argument(type = String[].class, name = "plugin-jars",
                description = @TranslatableText(type = CommandMessages.class, id = "UPDATE_PLUGIN_ARGUMENT_DESCRIPTION"))})
public class UpdatePlugin implements CommandProvider {

    /**
     * Handle for recording activity.
     */
    private final Log log;

    /**
     * The file which will be updated in-place with the supplied jars.
     */
    private final Path war;

    /**
     * Creates a new instance.
     */
    @Inject
    UpdatePlugin(Log log, @Named("war")Path war) {
        this.log = log;
        this.war = war;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(Map<String, Object> values) throws Exception {
        String[] plugins = (String[])values.get("plugin-jars");

        // Both a missing argument and an empty array take this branch.
        if (NullOrEmpty.nullOrEmpty(plugins)) {
            log.info(CommandMessages.format("UPDATE_PLUGIN_NO_JARS"));
        } else {
            Maps.Builder<String, InputStream> entries = Maps.builder();

            for (String path : plugins) {
                // Each path is resolved through the war's own file system.
                Path file = war.getFileSystem().getPath(path);

                if (Files.exists(file)) {
                    // Only the file name is kept, so a jar at some/dir/x.jar becomes the entry
                    // WEB-INF/lib/x.jar.
                    entries.add(webInfLib(path), Files.inputStream(file));
                    log.info(CommandMessages.format("UPDATE_PLUGIN_JAR_UPDATED", "" + file.toRealPath(), "" + war.toRealPath()));
                } else {
                    log.warning(CommandMessages.format("UPDATE_PLUGIN_JAR_NOT_FOUND", path));
                }
            }

            // The raw cast gives the built entries the type MutatedZip expects.
            Map<String, InputStream> modified = (Map) entries.build();
            InputStream existing = null;
            InputStream updated = null;

            MutatedZip zip;

            try {
                existing = Files.inputStream(war);
                zip = new MutatedZip(existing, modified);
            } finally {
                // These streams are closed even when reading the war or building the zip fails.
                for (InputStream stream : modified.values()) {
                    Closeables.close(stream);
                }

                Closeables.close(existing);
            }

            OutputStream updatedWar = null;

            try {
                // Prompt collection of unreferenced streams before rewriting the same file.
                System.gc();

                // The output goes to the same path the zip was read from, so the result replaces
                // the original war.
                updatedWar = Files.outputStream(war);
                StreamCopy.drain(zip, updatedWar);
            } finally {
                // The output stream and the zip are closed whether or not the copy completes.
                Closeables.close(updatedWar, zip);
            }
        }
    }

    /**
     * @param path file source for a 3<sup>rd</sup> party jar
     * @return relocated name within the <strong>WEB-INF/lib</strong> directory of the application
     */
    private String webInfLib(String path) throws IOException {
        File file = new File(path);
        // The directory part of the source path is dropped, and the bare file name is joined onto
        // WEB-INF/lib.
        return Files.file(WEB_INF_LIB, file.getName()).getPath();
    }

    /**
     * Directory within the war for 3<sup>rd</sup> party jar files.
     */
    private static final File WEB_INF_LIB = Files.file("WEB-INF/lib");
}
