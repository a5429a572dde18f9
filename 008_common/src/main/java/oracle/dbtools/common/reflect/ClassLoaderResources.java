package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.inject.Inject;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources on the class path of the application, looked up by their path (for example
 * {@code META-INF/modules/hr.xml}; a leading slash is ignored).
 */
@Provides
public class ClassLoaderResources implements Resources
{
    @Inject
    public ClassLoaderResources()
    {
        // The loader is chosen once, when the object is built. A context class loader set on the
        // thread later has no effect.
        this(defaultClassLoader());
    }

    /**
     * @param loader the class loader to look resources up with
     */
    public ClassLoaderResources(ClassLoader loader)
    {
        this.loader = loader;
    }

    /**
     * @param path the class path path of a resource
     * @return the resource, or null if there is none at that path
     */
    @Override
    public Resource get(Object path)
    {
        if (path == null)
        {
            return null;
        }
        String name = path.toString();
        // Strip every leading slash, because ClassLoader.getResource takes names without one. For
        // example, "//META-INF/x.xml" is looked up as "META-INF/x.xml".
        while (name.startsWith("/"))
        {
            name = name.substring(1);
        }
        final URL url = loader.getResource(name);
        if (url == null)
        {
            return null;
        }
        // path() reports the stripped name, not the text the caller passed and not the URL.
        final String resourcePath = name;
        return new Resource()
        {
            @Override
            public InputStream inputStream() throws IOException
            {
                return url.openStream();
            }

            @Override
            public String path()
            {
                return resourcePath;
            }

            @Override
            public String toString()
            {
                return url.toString();
            }
        };
    }

    @Override
    public String toString()
    {
        return "ClassLoaderResources [" + loader + "]";
    }

    private static ClassLoader defaultClassLoader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A thread may have no context class loader. In that case fall back to the loader of this
        // class.
        return loader != null ? loader : ClassLoaderResources.class.getClassLoader();
    }

    private final ClassLoader loader;
}
