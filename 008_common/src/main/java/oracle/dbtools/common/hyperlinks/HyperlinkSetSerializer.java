package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a {@link HyperlinkSet} as the field {@code "links"} of the object being written, holding
 * an array of the links (each written by {@link HyperlinkSerializer}), e.g.
 * {@code "links":[{"rel":"self","href":"..."}]}.
 */
public class HyperlinkSetSerializer extends StdSerializer<HyperlinkSet>
{
    public HyperlinkSetSerializer()
    {
        super(HyperlinkSet.class);
    }

    @Override
    public void serialize(final HyperlinkSet links, final JsonGenerator json, final SerializerProvider provider)
            throws IOException
    {
        // The field name is written only inside an object. At the top level or within an array,
        // just the bare array is written, since Jackson refuses a field name there.
        if (json.getOutputContext().inObject())
        {
            json.writeFieldName(FIELD_NAME);
        }
        json.writeStartArray();
        for (final Hyperlink link : links.values())
        {
            LINK.serialize(link, json, provider);
        }
        json.writeEndArray();
    }

    /**
     * A single link serializer, shared by every call.
     */
    private static final HyperlinkSerializer LINK = new HyperlinkSerializer();

    private static final String FIELD_NAME = "links";

    private static final long serialVersionUID = 1L;
}
