// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp;

import java.util.Properties;

/**
 * Registered on a pool to label connections: when a caller asks for a connection with labels the
 * pool's idle connections do not carry exactly, the pool asks {@link #cost(Properties, Properties)}
 * which idle connection is cheapest to relabel, then {@link #configure(Properties, Object)} to make
 * it match.
 */
public interface ConnectionLabelingCallback
{
    /**
     * Makes a connection match the requested labels, applying them to the connection (a
     * {@link oracle.ucp.jdbc.LabelableConnection}) as it goes.
     * @param requestedLabels the labels asked for
     * @param connection the connection to configure
     * @return true if the connection now matches; false if it could not be configured
     */
    boolean configure(Properties requestedLabels, Object connection);

    /**
     * @param requestedLabels the labels asked for
     * @param currentLabels the labels an idle connection carries
     * @return the cost of making that connection match: 0 for a match, {@link Integer#MAX_VALUE} if
     *         it cannot be made to match
     */
    int cost(Properties requestedLabels, Properties currentLabels);
}
