/*
 * Makes a bind immutable once built. A Builder gathers the name, data type, values, direction and
 * process, and build() stores them, with the values in a read-only list. An unset name or type
 * stays null.
 */
package oracle.dbtools.rest.script.model.bind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Immutable {@link SQLBind}.
 */
public class SQLBindImpl implements SQLBind
{
    private SQLBindImpl(Builder builder)
    {
        this.name = builder.name;
        this.dataType = builder.dataType;
        // Only the value list is copied; name, type, mode and process are stored as given. The
        // copy means later inDataValues calls on the builder leave this bind unchanged.
        this.values = Collections.unmodifiableList(new ArrayList<>(builder.values));
        this.mode = builder.mode;
        this.bindProcess = builder.bindProcess;
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public DataType dataType()
    {
        return dataType;
    }

    @Override
    public List<DataValue> inDataValues()
    {
        return values;
    }

    @Override
    public BindMode mode()
    {
        return mode;
    }

    @Override
    public BindProcess bindProcess()
    {
        return bindProcess;
    }

    @Override
    public String toString()
    {
        // Shows the values but not the data type.
        return "SQLBind [name=" + name + ", mode=" + mode + ", process=" + bindProcess + ", values=" + values + "]";
    }

    /**
     * Builds a bind; the mode defaults to IN and the process to INDIVIDUAL.
     */
    public static class Builder implements SQLBind.Builder
    {
        public Builder()
        {
        }

        @Override
        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        @Override
        public Builder dataType(DataType dataType)
        {
            this.dataType = dataType;
            return this;
        }

        @Override
        public Builder inDataValues(List<DataValue> values)
        {
            // Replaces the values on each call, and null leaves an empty list; for example, a list
            // of three values followed by inDataValues(null) builds a bind with no values.
            this.values.clear();
            if (values != null)
            {
                this.values.addAll(values);
            }
            return this;
        }

        @Override
        public Builder mode(BindMode mode)
        {
            // Passing null stores null, so the bind then has no mode instead of the default;
            // bindProcess behaves the same way.
            this.mode = mode;
            return this;
        }

        @Override
        public Builder bindProcess(BindProcess bindProcess)
        {
            this.bindProcess = bindProcess;
            return this;
        }

        @Override
        public SQLBind build()
        {
            return new SQLBindImpl(this);
        }

        private String name;
        private DataType dataType;
        private final List<DataValue> values = new ArrayList<>();
        /**
         * When neither setter is called, a bind built with only a name and values binds its value
         * in once.
         */
        private BindMode mode = BindMode.IN;
        private BindProcess bindProcess = BindProcess.INDIVIDUAL;
    }

    private final String name;
    private final DataType dataType;
    private final List<DataValue> values;
    private final BindMode mode;
    private final BindProcess bindProcess;
}
