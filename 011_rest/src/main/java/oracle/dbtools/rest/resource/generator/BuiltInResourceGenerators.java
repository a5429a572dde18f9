package oracle.dbtools.rest.resource.generator;

/**
 * Facts about the resource generator source types that come with the product.
 */
public final class BuiltInResourceGenerators
{
    private BuiltInResourceGenerators()
    {
    }

    /**
     * @param sourceType a handler source type, may be null
     * @return true for the generators of REST enabled database objects ({@code object/...}), whose
     *         handlers work on a table, view or program rather than on SQL of their own
     */
    public static boolean isObjectGenerator(String sourceType)
    {
        // The prefix test is case-sensitive, so "Object/table" does not count and null gives
        // false.
        return sourceType != null && sourceType.startsWith(OBJECT_PREFIX);
    }

    private static final String OBJECT_PREFIX = "object/";
}
