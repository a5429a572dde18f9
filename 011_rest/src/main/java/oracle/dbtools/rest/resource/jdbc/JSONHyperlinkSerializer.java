/*
 * Adapts the set, link and attribute callbacks of HyperlinkSerializerBase to a JSONWriter.
 * startSet and endSet open and close the array, startLink and endLink wrap each link in an object,
 * and the two write overloads emit its attributes. The writer is kept in a field and written to in
 * the order the callbacks arrive.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Writes hyperlinks as a {@code "links"} array of objects into an open JSON object, for example
 * {@code "links":[{"rel":"self","href":"https://host/hr/emp/7369"}]}. Absent and false attributes
 * are left out.
 */
class JSONHyperlinkSerializer extends HyperlinkSerializerBase
{
    JSONHyperlinkSerializer(UriRequest uri, JSONWriter json)
    {
        super(uri);
        this.json = json;
    }

    @Override
    protected void startSet(HyperlinkSet links)
    {
        // The member name is written before the array opens, so the writer must already be inside
        // an object when the set starts.
        json.propertyName("links");
        json.startArray();
    }

    @Override
    protected void endSet(HyperlinkSet links)
    {
        json.endArray();
    }

    @Override
    protected void startLink(Hyperlink link)
    {
        json.startObject();
    }

    @Override
    protected void endLink(Hyperlink link)
    {
        json.endObject();
    }

    @Override
    protected void write(String name, boolean value)
    {
        // A false flag writes no member at all, so a reader must treat a missing flag as false.
        if (value)
        {
            json.propertyName(name);
            json.value(true);
        }
    }

    @Override
    protected void write(String name, CharSequence value)
    {
        // A null attribute is skipped; any other CharSequence is written as the text its toString
        // gives at this moment.
        if (value != null)
        {
            json.property(name, value.toString());
        }
    }

    private final JSONWriter json;
}
