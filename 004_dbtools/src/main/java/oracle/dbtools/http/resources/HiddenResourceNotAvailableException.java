package oracle.dbtools.http.resources;

/**
 * A request for a hidden resource (one whose path has a segment starting with '.'), answered as
 * not found.
 */
class HiddenResourceNotAvailableException extends ResourceNotFoundException
{
    HiddenResourceNotAvailableException(String path)
    {
        // Passed on as a plain not found, so the response is the same as for a path that does not
        // exist.
        super(path);
    }

    private static final long serialVersionUID = 5326110964211840531L;
}
