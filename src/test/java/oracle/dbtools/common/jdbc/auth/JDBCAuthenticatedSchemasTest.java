/*
 * Starts an application context from a temporary configuration that points HR at a Derby database
 * through the emulator, with database authentication turned on. The test then answers the name and
 * password callbacks with HR's credentials and asserts two things: authenticate returns null, and
 * the log records exactly one Derby syntax error. The captured log is opened inside the context's
 * try block, so it is closed before the context.
 */
package oracle.dbtools.common.jdbc.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.logging.Level;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Database authentication of a request's Basic credentials against a pool on the Oracle emulator:
 * the schema check is PL/SQL, which reaches Derby and fails there, and the user is then not
 * authenticated.
 */
class JDBCAuthenticatedSchemasTest
{
    @Test
    void schemaCheckFailsOnDerbyAndTheUserIsNotAuthenticated() throws Exception
    {
        // Keys and values alternate. The file conf/apex.xml defines the pool that the target below
        // names as apex.
        ConfigurationFolder conf = ConfigurationFolder.create().properties("conf/apex.xml", "jdbc.connectionFactory",
                "emulator", "db.customURL", ConfigurationFolder.derbyURL("dbauth"), "db.username", "HR",
                "db.password", "hr", "jdbc.auth.enabled", "true", "jdbc.auth.anySchema", "true");
        try (ApplicationContext app = new ApplicationContext(ConfigurationContext.builder().using(conf.root()).build(),
                ApplicationContext.using(getClass().getClassLoader())))
        {
            // Fills only name and password callbacks and refuses any other kind with
            // UnsupportedCallbackException, as the CallbackHandler contract expects.
            CallbackHandler basic = callbacks -> {
                for (Callback callback : callbacks)
                {
                    if (callback instanceof NameCallback)
                    {
                        ((NameCallback) callback).setName("HR");
                    }
                    else if (callback instanceof PasswordCallback)
                    {
                        ((PasswordCallback) callback).setPassword("hr".toCharArray());
                    }
                    else
                    {
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            };

            // Captures records at FINE and above only while authenticate runs, so the count below
            // covers just this call.
            try (CapturedLog log = CapturedLog.open(Level.FINE))
            {
                // Null means the user is not authenticated. The target is apex's PLSQL pool.
                assertNull(app.services().acquire(JDBCAuthenticatedSchemas.class).authenticate(
                        app.services().acquire(DataSourceTargets.class).builder(PoolType.PLSQL, "apex").build(), basic));
                // Derby's syntax error at the PL/SQL block of check_schema.sql
                assertEquals(1, log.count("ERROR 42X01"), log.messages().toString());
            }
        }
    }
}
