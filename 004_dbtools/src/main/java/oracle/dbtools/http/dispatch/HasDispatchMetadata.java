package oracle.dbtools.http.dispatch;

/**
 * A score that knows the metadata of the dispatcher it scored.
 */
public interface HasDispatchMetadata
{
    /**
     * The metadata of the dispatcher whose scoring produced this score.
     */
    DispatchMetaData dispatchMetadata();
}
