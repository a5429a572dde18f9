/*
 * Builds a route pattern set that marks the routes of admin modules as ADMINISTRATOR and those of
 * CDB-only admin modules as CDB_ADMINISTRATOR. Only modules whose common metadata carries an API
 * description add routes. The constructor fills the builder once, when the object is injected, and
 * patterns() builds a set from that builder each time it is called.
 */
package oracle.dbtools.rest.versioning;

import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.DuplicateRoutePatternException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.xml.StaticModuleRoutes;
import oracle.dbtools.url.mapping.db.HasConnectionSchemaTypePatterns;

@Provides
public class APIDescriptionConnectionSchemaTypePatterns implements HasConnectionSchemaTypePatterns {

  /**
   * Filled only in the constructor; later reads go through patterns().
   */
  private final RoutePatternSet.Builder<ConnectionSchemaType> patternSetBuilder;

  @Inject
  public APIDescriptionConnectionSchemaTypePatterns(final Log log, final StaticModuleRoutes moduleRoutes, final RoutePatterns routes) {

    this.patternSetBuilder = routes.patternSet(ConnectionSchemaType.class);

    for (DispatchMetaData metadata : moduleRoutes.adminModulesDispatchMetaData()) {

      // Modules without an API description are skipped, so only described APIs get schema-type
      // routes.
      if (null != metadata.common().apiDescription()) {
        for (final Map.Entry<RoutePattern, PathTemplateMetaData> pathEntry : metadata.routes().entrySet()) {
          try {
            this.patternSetBuilder.add(pathEntry.getKey(), ConnectionSchemaType.ADMINISTRATOR);
          } catch (final DuplicateRoutePatternException ex) {
            log.fine("DuplicateRoutePatternException encountered when defining " + "ConnectionSchemaType.ADMINISTRATOR for " + pathEntry.getKey() + " in plugin "
                + metadata.common().apiDescription().name());
          }
        }
      }
    }

    // This runs after the admin loop, with the same skip-and-log handling for duplicate patterns.
    for (DispatchMetaData metadata : moduleRoutes.cdbOnlyAdminModulesDispatchMetaData()) {

      if (null != metadata.common().apiDescription()) {
        for (final Map.Entry<RoutePattern, PathTemplateMetaData> pathEntry : metadata.routes().entrySet()) {
          try {
            this.patternSetBuilder.add(pathEntry.getKey(), ConnectionSchemaType.CDB_ADMINISTRATOR);
          } catch (DuplicateRoutePatternException ex) {
            log.fine("DuplicateRoutePatternException encountered when defining " + "ConnectionSchemaType.CDB_ADMINISTRATOR for " + pathEntry.getKey() + " in plugin "
                + metadata.common().apiDescription().name());
          }
        }
      }
    }
  }

  @Override
  public RoutePatternSet<ConnectionSchemaType> patterns() {
    // Builds from the builder as it stands, on every call.
    return this.patternSetBuilder.build();
  }
}
