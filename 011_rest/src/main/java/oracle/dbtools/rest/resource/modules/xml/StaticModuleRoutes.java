package oracle.dbtools.rest.resource.modules.xml;

import javax.inject.Inject;

import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The dispatch metadata (routes) of the static administrator modules, for the code that needs to
 * know which routes they serve.
 */
@Provides
public class StaticModuleRoutes
{
    @Inject
    StaticModuleRoutes(StaticAdminModules adminModules, StaticCDBOnlyAdminModules cdbOnlyAdminModules)
    {
        this.adminModules = adminModules;
        this.cdbOnlyAdminModules = cdbOnlyAdminModules;
    }

    /**
     * @return the metadata of each administrator module
     */
    public Iterable<DispatchMetaData> adminModulesDispatchMetaData()
    {
        // Only the two administrator sets are exposed here; the ordinary static modules have no
        // accessor in this class.
        return adminModules.metadata().dispatchMetaData();
    }

    /**
     * @return the metadata of each administrator module of container databases only
     */
    public Iterable<DispatchMetaData> cdbOnlyAdminModulesDispatchMetaData()
    {
        return cdbOnlyAdminModules.metadata().dispatchMetaData();
    }

    private final StaticAdminModules adminModules;
    private final StaticCDBOnlyAdminModules cdbOnlyAdminModules;
}
