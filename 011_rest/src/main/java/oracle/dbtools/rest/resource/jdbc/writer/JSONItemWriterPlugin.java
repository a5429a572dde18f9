package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.Dependencies;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;

/**
 * Writes the values of item fields of one family of types into a JSON document.
 */
public interface JSONItemWriterPlugin
{
    /**
     * What a plugin writes with.
     */
    interface Context
    {
        Dependencies getDependencies();

        /**
         * @return the item writer, for nested values and items
         */
        JSONItemWriter getItemWriter();

        /**
         * Plugins write their values into this writer at its current position, for example right
         * after a property name.
         */
        JSONWriter getJSONWriter();
    }

    /**
     * @return true if this plugin can write the value
     */
    boolean isSupportedValue(Object value);

    /**
     * Writes a value this plugin supports.
     */
    void writeValue(Object value) throws SQLException;

    /**
     * @return true if the value can be the path of a hyperlink
     */
    boolean isSupportedHyperlinkValue(Object value);

    /**
     * @return the hyperlink path the value stands for
     */
    String getHyperlinkValue(Object value);
}
