/*
 * Builds ConfigurationContext from a path and a property map, then checks the resulting folder
 * state and what the application scope injects. When config.dir names a folder, its settings are
 * read and the map overrides them. When the folder has only defaults.xml, that file is read
 * instead. With no folder, values fall back to defaults, and config.required turns that case into
 * an error. Each ApplicationContext is closed by try-with-resources.
 */
package oracle.dbtools.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * A local configuration folder found from {@code config.dir}, read into the application scope.
 */
class ConfigurationContextTest
{
    @Test
    void folderSettingsAndOverridesAreInjected() throws Exception
    {
        // defaults.xml is written beside the global settings so that the test can show it is
        // ignored when those exist.
        Path root = ConfigurationFolder.create()
                .settings("jdbc.MaxConnectionReuseCount", "7", "misc.defaultPage", "global.html", "debug.trackResources", "true")
                .write("defaults.xml", "<not read when global/settings.xml exists>").root();
        ConfigurationContext conf = ConfigurationContext.builder()
                .using("/rest", Map.of("config.dir", root.toString(), "misc.defaultPage", "override.html")).build();
        assertEquals(ConfigurationContext.ConfigurationState.LOCAL, conf.state());
        // The context reports the real path of config.dir, so root is resolved the same way before
        // the comparison.
        assertEquals(root.toRealPath(), conf.folder());
        assertEquals("override.html", conf.globalSettings().get("misc.defaultPage"));

        try (ApplicationContext app = new ApplicationContext(conf, ApplicationContext.using(getClass().getClassLoader()))) {
            Services scope = app.services();
            // The setting "7" is converted to the Integer that the caller asks for.
            assertEquals(7, scope.acquire(Integer.class, DependencyConstraints.named("jdbc.MaxConnectionReuseCount")));
            assertEquals(true, scope.acquire(Boolean.TYPE, DependencyConstraints.named("debug.trackResources")));
            // restEnabledSql.active is never set, so this false is its default.
            assertEquals(false, scope.acquire(Boolean.TYPE, DependencyConstraints.named("restEnabledSql.active")));
            // conf-folder is bound when a folder is in use; the no-folder test checks that it is
            // absent.
            assertEquals(root.toRealPath(), scope.acquire(Path.class, DependencyConstraints.named("conf-folder")));
            assertEquals("override.html", scope.acquire(Configuration.class).get("misc.defaultPage"));
        }
    }

    @Test
    void legacyDefaultsFileIsReadWithoutGlobalSettings() throws Exception
    {
        Path root = ConfigurationFolder.create().properties("defaults.xml", "misc.defaultPage", "legacy.html").root();
        ConfigurationContext conf = ConfigurationContext.builder().using("/rest", Map.of("config.dir", root.toString())).build();
        assertEquals("legacy.html", conf.globalSettings().get("misc.defaultPage"));
    }

    @Test
    void withoutConfigurationFolder() throws Exception
    {
        // config.required makes using itself throw, before build is ever reached.
        assertThrows(ConfigurationNotSpecifiedException.class,
                     () -> ConfigurationContext.builder().using("/rest", Map.of("config.required", "true")));

        ConfigurationContext none = ConfigurationContext.builder().using("/rest", Map.of("misc.defaultPage", "only.html")).build();
        assertEquals(ConfigurationContext.ConfigurationState.NONE, none.state());
        try (ApplicationContext app = new ApplicationContext(none, ApplicationContext.using(getClass().getClassLoader()))) {
            Services scope = app.services();
            assertEquals("only.html", scope.acquire(Configuration.class).get("misc.defaultPage"));
            // 1000 is the value the scope gives MaxConnectionReuseCount when no folder sets it.
            assertEquals(1000, scope.acquire(Integer.class, DependencyConstraints.named("jdbc.MaxConnectionReuseCount")));
            assertFalse(scope.canProvide(Path.class, DependencyConstraints.named("conf-folder")));
        }

        // A config.dir that does not exist still gives LOCAL state, but no settings are read from
        // it.
        Path missing = ConfigurationFolder.create().root().resolve("missing");
        ConfigurationContext absent = ConfigurationContext.builder().using("/rest", Map.of("config.dir", missing.toString())).build();
        assertEquals(ConfigurationContext.ConfigurationState.LOCAL, absent.state());
        assertNull(absent.globalSettings().get("misc.defaultPage"));
    }
}
