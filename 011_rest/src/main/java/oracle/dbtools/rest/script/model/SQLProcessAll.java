package oracle.dbtools.rest.script.model;

import java.util.List;
import java.util.Map;

/**
 * A step whose requests may hold several statements, all of which are run.
 */
public class SQLProcessAll extends SQLProcessBase
{
    private SQLProcessAll(Map<String, Object> properties, List<SQLRequest> requests)
    {
        super(properties, requests);
    }

    @Override
    public boolean runsAll()
    {
        return true;
    }

    /**
     * Builds a {@link SQLProcessAll}.
     */
    public static class Builder extends SQLProcessBase.BuilderBase
    {
        public Builder()
        {
        }

        @Override
        public SQLProcess build()
        {
            // The base constructor copies the builder's properties and requests, so the builder
            // can keep collecting after build.
            return new SQLProcessAll(properties, requests);
        }
    }
}
