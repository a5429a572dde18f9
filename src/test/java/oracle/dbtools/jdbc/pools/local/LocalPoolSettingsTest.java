/*
 * Writes global settings and a Sales pool folder, then starts an application context whose startup
 * map also sets misc.defaultPage. It reads the pool's merged settings through a LocalPoolLocator
 * on jdbc/Sales. Each check shows which level wins for one key.
 */
package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * The settings of a pool folder, {@code jdbc/<pool>/pool.xml}, laid over the global settings of the
 * application scope.
 */
class LocalPoolSettingsTest
{
    @Test
    void poolSettingsWinOverGlobalOnes() throws Exception
    {
        // Both levels set db.username and jdbc.MaxConnectionReuseCount, so the pool's values SALES
        // and 6 must win over GLOBAL and 5.
        Path root = ConfigurationFolder.create()
                .settings("db.username", "GLOBAL", "misc.defaultPage", "global.html", "jdbc.MaxConnectionReuseCount", "5")
                .pool("Sales", "db.username", "SALES", "jdbc.MaxConnectionReuseCount", "6").root();
        ConfigurationContext conf = ConfigurationContext.builder()
                .using("/rest", Map.of("config.dir", root.toString(), "misc.defaultPage", "override.html")).build();
        // try-with-resources closes the context once the checks are done.
        try (ApplicationContext app = new ApplicationContext(conf, ApplicationContext.using(getClass().getClassLoader()))) {
            Services scope = app.services();
            LocalPoolLocator pool = new LocalPoolLocator(scope.acquire(Configuration.class), scope.acquire(Wallets.class), null,
                                                         root.resolve("jdbc/Sales"));
            // The folder name Sales gives the pool id sales, in lower case.
            assertEquals("sales", pool.id().pool());
            assertEquals("SALES", pool.conf().get("db.username"));
            assertEquals("6", pool.conf().get("jdbc.MaxConnectionReuseCount"));
            assertEquals("override.html", pool.conf().get("misc.defaultPage"));
        }
    }
}
