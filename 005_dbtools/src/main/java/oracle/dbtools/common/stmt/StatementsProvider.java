package oracle.dbtools.common.stmt;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes statement builders; parameters used in the text but not declared are declared when the
 * statement is built, and declared parameters the text does not use are dropped with a log entry.
 */
@Provides(Statements.class)
public class StatementsProvider implements Statements
{
    /**
     * Creates the provider.
     *
     * @param log where unused parameters are reported
     */
    @Inject
    public StatementsProvider(final Log log)
    {
        // Every builder gets this log, to report declared parameters the text does not use.
        this.log = log;
    }

    @Override
    public Statement.Builder call()
    {
        // Each call returns a new builder.
        return StatementImpl.builder(log, Statement.Type.CALL);
    }

    @Override
    public Statement.Builder query()
    {
        return StatementImpl.builder(log, Statement.Type.QUERY);
    }

    private final Log log;
}
