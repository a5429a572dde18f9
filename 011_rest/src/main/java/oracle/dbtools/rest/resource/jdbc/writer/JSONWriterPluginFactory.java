package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.rest.resource.jdbc.InlineJSONValue;

/**
 * Makes the item writer plugin used for the top level of an item: database values
 * ({@link oracle.dbtools.raptor.datatypes.DataValue}) go to {@link JSONDataValueWriter}, inline JSON
 * column values are written as JSON, and every other value goes to {@link JSONDefaultWriter}.
 */
public final class JSONWriterPluginFactory
{
    private JSONWriterPluginFactory()
    {
    }

    public static JSONWriterPluginFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param context what the plugin writes with
     * @return the plugin
     */
    public JSONItemWriterPlugin getJSONItemWriterPlugin(JSONItemWriterPlugin.Context context)
    {
        // Order matters because the first plugin that supports a value wins. The default writer
        // must stay last so that it catches everything else and also takes unsupported values.
        return new Composite(new JSONDataValueWriter(context), new InlineJSONWriter(context),
            new JSONDefaultWriter(context));
    }

    /**
     * Hands each value to the first plugin that supports it.
     */
    private static final class Composite implements JSONItemWriterPlugin
    {
        /**
         * The array is used as given and never copied or reordered.
         */
        Composite(JSONItemWriterPlugin... plugins)
        {
            this.plugins = plugins;
        }

        @Override
        public boolean isSupportedValue(Object value)
        {
            // This is true only when some plugin claims the value, even though writeValue also
            // accepts values no plugin claims.
            return plugin(value) != null;
        }

        @Override
        public void writeValue(Object value) throws SQLException
        {
            JSONItemWriterPlugin plugin = plugin(value);
            // an unsupported value is left to the last plugin, which writes null for it
            (plugin == null ? plugins[plugins.length - 1] : plugin).writeValue(value);
        }

        @Override
        public boolean isSupportedHyperlinkValue(Object value)
        {
            // Any plugin that accepts the value as a link path is enough.
            for (JSONItemWriterPlugin plugin : plugins)
            {
                if (plugin.isSupportedHyperlinkValue(value))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getHyperlinkValue(Object value)
        {
            // Uses the same first-match order as writeValue. Returns null when no plugin can turn
            // the value into a path.
            for (JSONItemWriterPlugin plugin : plugins)
            {
                if (plugin.isSupportedHyperlinkValue(value))
                {
                    return plugin.getHyperlinkValue(value);
                }
            }
            return null;
        }

        /**
         * Returns null when no plugin supports the value; callers must handle that case.
         */
        private JSONItemWriterPlugin plugin(Object value)
        {
            for (JSONItemWriterPlugin plugin : plugins)
            {
                if (plugin.isSupportedValue(value))
                {
                    return plugin;
                }
            }
            return null;
        }

        private final JSONItemWriterPlugin[] plugins;
    }

    /**
     * Writes the values of inline JSON columns as JSON.
     */
    private static final class InlineJSONWriter extends JSONAbstractWriterPlugin
    {
        InlineJSONWriter(Context context)
        {
            super(context);
        }

        @Override
        public boolean isSupportedValue(Object value)
        {
            return value instanceof InlineJSONValue;
        }

        @Override
        public void writeValue(Object value)
        {
            ((InlineJSONValue) value).write(getContext().getJSONWriter());
        }

        /**
         * Inline JSON is never used as a hyperlink path.
         */
        @Override
        public boolean isSupportedHyperlinkValue(Object value)
        {
            return false;
        }

        @Override
        public String getHyperlinkValue(Object value)
        {
            return null;
        }
    }

    private static final JSONWriterPluginFactory INSTANCE = new JSONWriterPluginFactory();
}
