package oracle.dbtools.common.reflect;

import java.io.IOException;

import javax.tools.FileObject;

/**
 * Makes the file objects that annotation processors write through a {@link FilerFixture}.
 */
public interface FileResourceFactory
{
    /**
     * Makes a new, empty file object for a path within an output location.
     */
    FileObject create(String relativeName) throws IOException;
}
