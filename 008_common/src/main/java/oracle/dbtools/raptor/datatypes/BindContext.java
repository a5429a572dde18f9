package oracle.dbtools.raptor.datatypes;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The statement being bound and the bind tokens of its placeholders so far, shared by the
 * {@link BindingStrategy}s of its parameters.
 */
public class BindContext
{
    /**
     * Creates a context.
     *
     * @param connectionProvider the connection the statement's types were made for, may be null
     */
    public BindContext(final DataTypeConnectionProvider connectionProvider)
    {
        this.connectionProvider = connectionProvider;
    }

    /**
     * The bind tokens, such as {@code :1}, of the placeholders seen so far.
     *
     * @return the tokens
     */
    public List<String> getBindTokens()
    {
        // Read-only view, so changes must go through setBindTokens.
        return Collections.unmodifiableList(bindTokens);
    }

    /**
     * The connection the statement's types were made for.
     *
     * @return the provider, may be null
     */
    public DataTypeConnectionProvider getConnectionProvider()
    {
        return connectionProvider;
    }

    /**
     * The statement being bound.
     *
     * @return the statement, may be null before it is set
     */
    public PreparedStatement getStatement()
    {
        return statement;
    }

    /**
     * Records the bind tokens of the placeholders seen so far.
     *
     * @param bindTokens the tokens
     */
    public void setBindTokens(final List<String> bindTokens)
    {
        // Copies the list, so later changes by the caller do not leak in. Null gives an empty
        // list, so getBindTokens never returns null.
        this.bindTokens = bindTokens == null ? new ArrayList<>() : new ArrayList<>(bindTokens);
    }

    /**
     * Sets the statement being bound.
     *
     * @param statement the statement
     */
    public void setStatement(final PreparedStatement statement)
    {
        // BindingStrategy.bind sets this only while it is still null, so the first statement bound
        // to the context stays.
        this.statement = statement;
    }

    private List<String> bindTokens = new ArrayList<>();
    private final DataTypeConnectionProvider connectionProvider;
    private PreparedStatement statement;
}
