package oracle.dbtools.common.pools;

/**
 * Implemented by objects that carry the {@link DataSourceTarget} they connect through.
 */
public interface HasDataSourceTarget
{
    /**
     * The target this object's connections come through.
     */
    DataSourceTarget target();
}
