package oracle.dbtools.rest.script.model;

import java.util.List;
import java.util.Map;

/**
 * One step of a {@link Script}: one or more SQL requests, with the properties given to the step.
 */
public interface SQLProcess
{
    /**
     * @return true if every statement of the step's requests is run, false if the step stands for a
     *         single statement
     */
    boolean runsAll();

    /**
     * @return the properties of the step (for example the attributes of its XML element)
     */
    Map<String, Object> properties();

    /**
     * @return the SQL requests of the step, in order
     */
    List<SQLRequest> sqlRequests();

    /**
     * Builds a {@link SQLProcess}.
     */
    interface Builder
    {
        /**
         * Sets the map that the built step exposes through properties().
         */
        Builder setProperties(Map<String, Object> properties);

        /**
         * Requests run in the order they are added, which is the order sqlRequests() reports.
         */
        Builder addSQLRequest(SQLRequest request);

        SQLProcess build();
    }
}
