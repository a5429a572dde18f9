package oracle.dbtools.common.resources;

import oracle.dbtools.common.util.Lookup;

/**
 * A collection of {@link Resource}s found by path ('/' separated, relative to the collection).
 */
public interface Resources extends Lookup<Resource>
{
    /**
     * The resource at the path, or null when there is none.
     */
    @Override
    Resource get(Object path);
}
