package oracle.dbtools.rest.versioning;

/**
 * The API versions the server knows, shared by all code.
 */
public final class StaticAPIVersions
{
    private StaticAPIVersions()
    {
    }

    /**
     * @return the known API versions
     */
    public static APIVersions instance()
    {
        return INSTANCE;
    }

    /**
     * Made once when the class loads, so every call to instance() returns this same object.
     */
    private static final APIVersions INSTANCE = new APIVersionsImpl();
}
