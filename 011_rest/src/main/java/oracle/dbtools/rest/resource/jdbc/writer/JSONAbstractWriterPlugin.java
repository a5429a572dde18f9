package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlinks;

/**
 * Base of the item writer plugins: keeps the context and writes nested items.
 */
public abstract class JSONAbstractWriterPlugin implements JSONItemWriterPlugin
{
    protected JSONAbstractWriterPlugin(Context context)
    {
        this.context = context;
    }

    protected Context getContext()
    {
        return context;
    }

    /**
     * Writes a nested item (for example a row of a nested cursor) as a JSON object.
     */
    protected void writeItem(Map<String, Object> item) throws SQLException
    {
        // Nested items are written with an empty link set and no further arguments, so they never
        // carry links of their own.
        context.getItemWriter().writeItem(item, Hyperlinks.setBuilder().build(), null);
    }

    private final Context context;
}
