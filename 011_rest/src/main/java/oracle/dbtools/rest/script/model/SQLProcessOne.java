/*
 * Marks a script step as standing for one statement. It keeps the properties and requests
 * collected by its builder through the shared base, and differs from the run-all kind only in
 * returning false from runsAll().
 */
package oracle.dbtools.rest.script.model;

import java.util.List;
import java.util.Map;

/**
 * A step that stands for a single statement.
 */
public class SQLProcessOne extends SQLProcessBase
{
    private SQLProcessOne(Map<String, Object> properties, List<SQLRequest> requests)
    {
        super(properties, requests);
    }

    @Override
    public boolean runsAll()
    {
        return false;
    }

    /**
     * Builds a {@link SQLProcessOne}.
     */
    public static class Builder extends SQLProcessBase.BuilderBase
    {
        public Builder()
        {
        }

        @Override
        public SQLProcess build()
        {
            return new SQLProcessOne(properties, requests);
        }
    }
}
