package oracle.dbtools.common.headers;

/**
 * Something whose content has an HTTP entity version, such as configuration fetched over HTTP
 * with an entity tag.
 */
public interface HasHttpEntityVersion
{
    /**
     * The version of the content.
     *
     * @return the version, {@link HttpEntityVersion#NO_VERSION} when unknown
     */
    HttpEntityVersion entityVersion();
}
