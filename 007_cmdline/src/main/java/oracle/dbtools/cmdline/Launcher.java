package oracle.dbtools.cmdline;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Runs the command line from the WAR ({@code java -jar <war> <command> ...}): the WAR's classes and
 * libraries are put on a class loader and {@link Commands#main(URL, String...)} is called with the
 * WAR's own URL. This class is copied to the root of the WAR, where {@code java -jar} finds it.
 */
public final class Launcher
{
    /** Named, not referenced, since the WAR's root holds no other class. */
    private static final String COMMANDS = "oracle.dbtools.cmdline.Commands";

    public static void main(String[] args) throws Exception
    {
        // This is the location of the WAR itself, since this class sits at the WAR's root.
        URL war = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        // Each run gets its own temporary directory, so concurrent runs do not share copied
        // libraries.
        Path libs = Files.createTempDirectory("war-libs");
        libs.toFile().deleteOnExit();
        // Classes load from a copy: the commands rewrite the WAR itself while they run.
        Path copy = libs.resolve("classes.war");
        Files.copy(Path.of(war.toURI()), copy);
        copy.toFile().deleteOnExit();
        List<URL> path = new ArrayList<URL>();
        // The URL has the form jar:file:/tmp/.../classes.war!/WEB-INF/classes/; the trailing slash
        // makes the loader treat it as a directory.
        path.add(new URL("jar:" + copy.toUri().toURL() + "!/WEB-INF/classes/"));
        try (JarFile jar = new JarFile(copy.toFile()))
        {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
            {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("WEB-INF/lib") && name.endsWith(".jar"))
                {
                    // Each library is copied to a file named after its last path segment, because
                    // the loader cannot read a jar nested inside the WAR.
                    Path lib = libs.resolve(name.substring(name.lastIndexOf('/') + 1));
                    try (InputStream in = jar.getInputStream(entry))
                    {
                        Files.copy(in, lib, StandardCopyOption.REPLACE_EXISTING);
                    }
                    lib.toFile().deleteOnExit();
                    path.add(lib.toUri().toURL());
                }
            }
        }
        // The parent is the platform loader, not the application loader, so Commands and the
        // libraries load only from the copies.
        ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        // This is set for libraries that look classes up through the context loader.
        Thread.currentThread().setContextClassLoader(loader);
        try
        {
            // The call goes through reflection because Commands is not visible to this class's
            // loader. The WAR's URL is passed, not the copy's, so commands act on the real WAR.
            loader.loadClass(COMMANDS).getMethod("main", URL.class, String[].class).invoke(null, war, args);
        }
        catch (InvocationTargetException e)
        {
            // The command's own error or exception is rethrown in place of the reflection wrapper.
            // Any other throwable stays wrapped.
            if (e.getCause() instanceof Error)
            {
                throw (Error) e.getCause();
            }
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
