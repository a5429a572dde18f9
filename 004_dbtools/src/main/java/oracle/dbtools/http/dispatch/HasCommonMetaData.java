package oracle.dbtools.http.dispatch;

/**
 * Something carrying the settings shared by dispatchers, path templates and methods.
 */
public interface HasCommonMetaData
{
    /**
     * DispatchHooks reads the declared hook from this when the dispatch score implements it.
     */
    CommonMetaData common();
}
