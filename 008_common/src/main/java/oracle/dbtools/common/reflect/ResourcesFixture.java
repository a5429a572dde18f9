package oracle.dbtools.common.reflect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.tools.FileObject;

/**
 * The files of one output location of a {@link FilerFixture}, by relative name.
 */
class ResourcesFixture
{
    ResourcesFixture(FileResourceFactory factory)
    {
        this.factory = factory;
    }

    /**
     * Makes a new file, replacing any earlier one of the same name.
     */
    FileObject create(String relativeName) throws IOException
    {
        FileObject resource = factory.create(relativeName);
        // put replaces any earlier entry of this name. LinkedHashMap keeps the key in its first
        // position. Callers still holding the old object keep that object.
        resources.put(relativeName, resource);
        return resource;
    }

    /**
     * A file made before.
     *
     * @throws FileNotFoundException if there is none of that name
     */
    FileObject get(String relativeName) throws FileNotFoundException
    {
        FileObject resource = resources.get(relativeName);
        // Names must match exactly as given to create. "a/b" and "a\\b" are different files here.
        if (resource == null) {
            throw new FileNotFoundException(relativeName);
        }
        return resource;
    }

    private final FileResourceFactory factory;

    private final Map<String, FileObject> resources = new LinkedHashMap<>();
}
