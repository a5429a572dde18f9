/*
 * Writes a Hyperlink as a JSON object whose property names match those read by the Hyperlink JSON
 * creator.
 */
package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class HyperlinkSerializer extends StdSerializer<Hyperlink>
{
    private static final long serialVersionUID = 4541584972668672927L;

    public HyperlinkSerializer()
    {
        this(Hyperlink.class);
    }

    public HyperlinkSerializer(final Class<Hyperlink> type)
    {
        super(type);
    }

    @Override
    public void serialize(final Hyperlink link, final JsonGenerator jsonGenerator, final SerializerProvider provider) throws IOException
    {
        jsonGenerator.writeStartObject();
        // rel and href are written on every call, even when null, while the remaining string
        // properties are left out when null.
        jsonGenerator.writeStringField("rel", link.rel());
        jsonGenerator.writeStringField("href", link.href());

        if (null != link.mediaType())
        {
            jsonGenerator.writeStringField("mediaType", link.mediaType());
        }

        if (null != link.method())
        {
            jsonGenerator.writeStringField("method", link.method());
        }

        if (null != link.profile())
        {
            jsonGenerator.writeStringField("profile", link.profile());
        }

        // Only a true flag is written. A missing "templated" is read back as false, so the flag
        // survives a round trip.
        if (link.templated())
        {
            jsonGenerator.writeBooleanField("templated", link.templated());
        }

        jsonGenerator.writeEndObject();
    }
}
