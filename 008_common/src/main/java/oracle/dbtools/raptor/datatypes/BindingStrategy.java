package oracle.dbtools.raptor.datatypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds the values of one {@link DataType} to one statement parameter, located by its position
 * bind token ({@code :n} for the n-th placeholder): inbound values are set, outbound parameters
 * are registered, and after the statement ran the returned value is read with
 * {@link #getOutput()}.
 */
public class BindingStrategy
{
    /**
     * Creates the strategy.
     *
     * @param context the statement being bound
     * @param binding the parameter
     * @param dataType the type
     */
    public BindingStrategy(final BindContext context, final DataBinding binding, final DataType dataType)
    {
        this.context = context;
        this.binding = binding;
        this.dataType = dataType;
        // The parameter's name doubles as its position token. For example ":3" gives index 3,
        // while any other name gives -1, which makes bind throw.
        setByPositionBindToken(binding == null ? null : binding.getName());
    }

    /**
     * Binds the parameter: sets the value of an inbound parameter and registers an outbound one,
     * which needs a {@link CallableStatement}.
     *
     * @param stmt the statement
     * @param value the value, may be null
     * @throws SQLException if the driver refuses
     */
    public void bind(final PreparedStatement stmt, final DataValue value) throws SQLException
    {
        // Rejects -1 from an unreadable token and also ":0", since JDBC positions start at 1.
        if (index < 1)
        {
            throw new SQLException("No parameter position for: " + (binding == null ? null : binding.getName()));
        }
        // Kept so getOutput reads from the statement this parameter was bound to.
        this.statement = stmt;
        // Only the first statement bound is recorded in the shared context.
        if (context != null && context.getStatement() == null)
        {
            context.setStatement(stmt);
        }
        // A missing binding is treated as IN, and RETURN becomes OUT.
        final BindingMode mode = binding == null ? BindingMode.IN : binding.getMode().getEffectiveMode();
        // IN_OUT passes both this branch and the inbound one, so it is registered and also given a
        // value.
        if (mode.isOutbound())
        {
            if (!(stmt instanceof CallableStatement))
            {
                throw new SQLException("An OUT parameter needs a callable statement: " + binding);
            }
            ((CallableStatement) stmt).registerOutParameter(index, dataType.getSqlDataType(ValueType.DEFAULT));
        }
        if (mode.isInbound())
        {
            // The value is converted to this type first, so text such as "42" binds as a number
            // for a numeric type. A failed conversion throws IllegalArgumentException, not
            // SQLException.
            dataType.bindValue(stmt, index, value == null ? null : dataType.getDataValue(value));
        }
    }

    /**
     * The value an outbound parameter returned.
     *
     * @return the value as the driver gives it
     * @throws SQLException if it cannot be read, or the parameter was not bound to a callable
     *             statement
     */
    public Object getOutput() throws SQLException
    {
        if (!(statement instanceof CallableStatement))
        {
            throw new SQLException("The parameter was not bound to a callable statement: " + binding);
        }
        return dataType.readValue((CallableStatement) statement, index);
    }

    /**
     * Locates the parameter by a position bind token.
     *
     * @param bindToken the token, {@code :n} for the n-th placeholder
     */
    public void setByPositionBindToken(final String bindToken)
    {
        int position = -1;
        if (bindToken != null && bindToken.startsWith(":"))
        {
            try
            {
                // Text after the colon is trimmed, so ": 2" gives 2. ":a" and a bare ":" fail to
                // parse and give -1.
                position = Integer.parseInt(bindToken.substring(1).trim());
            }
            catch (final NumberFormatException e)
            {
                position = -1;
            }
        }
        this.index = position;
    }

    @Override
    public String toString()
    {
        return "BindingStrategy [" + binding + " at " + index + "]";
    }

    private final DataBinding binding;
    private final BindContext context;
    private final DataType dataType;
    private int index;
    private PreparedStatement statement;
}
