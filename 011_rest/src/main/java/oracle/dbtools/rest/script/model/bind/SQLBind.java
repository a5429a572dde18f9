package oracle.dbtools.rest.script.model.bind;

import java.util.List;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * A bind variable of a script statement: its name, data type, direction and value(s).
 */
public interface SQLBind
{
    /**
     * How the values of a bind are applied.
     */
    enum BindProcess
    {
        /**
         * One value, bound once.
         */
        INDIVIDUAL,
        /**
         * Several values, the statement being run once per value.
         */
        BATCH
    }

    /**
     * The direction of a bind.
     */
    enum BindMode
    {
        /**
         * IN only supplies a value, while OUT and INOUT also receive one back from the statement.
         */
        IN, OUT, INOUT
    }

    /**
     * @return the bind variable name
     */
    String name();

    /**
     * @return the data type of the values
     */
    DataType dataType();

    /**
     * @return the values bound into the statement
     */
    List<DataValue> inDataValues();

    /**
     * @return the direction of the bind
     */
    BindMode mode();

    /**
     * @return how the values are applied
     */
    BindProcess bindProcess();

    /**
     * Builds a {@link SQLBind}.
     */
    interface Builder
    {
        Builder name(String name);

        Builder dataType(DataType dataType);

        /**
         * Holds one value for an INDIVIDUAL bind and one value per run for a BATCH bind.
         */
        Builder inDataValues(List<DataValue> values);

        Builder mode(BindMode mode);

        /**
         * Decides how inDataValues() is applied; see BindProcess.
         */
        Builder bindProcess(BindProcess bindProcess);

        SQLBind build();
    }
}
