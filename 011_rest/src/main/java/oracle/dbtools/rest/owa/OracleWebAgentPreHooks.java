/*
 * Supplies by injection a factory that pairs each configured pre-hook name with the injected JDBC
 * statements, so every hook it makes runs its statements through that one shared instance.
 */
package oracle.dbtools.rest.owa;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;

/**
 * Makes the {@link OracleWebAgentPreHook} that runs a module's pre-hook function.
 */
@Provides
public class OracleWebAgentPreHooks implements JDBCDispatchHooks
{
    @Inject
    OracleWebAgentPreHooks(JDBCStatements jdbc)
    {
        this.jdbc = jdbc;
    }

    @Override
    public DispatchHook dispatchHook(String preHook)
    {
        // A new hook is built on each call; nothing is cached, so the same name twice gives two
        // hooks.
        return new OracleWebAgentPreHook(jdbc, preHook);
    }

    private final JDBCStatements jdbc;
}
