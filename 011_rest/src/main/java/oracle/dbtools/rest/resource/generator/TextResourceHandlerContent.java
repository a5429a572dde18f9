/*
 * Wraps handler source given as text. The text is held as a String that may be null. The content
 * always reports the TEXT kind and never an XML document, and equality, hashing and toString go by
 * the text alone.
 */
package oracle.dbtools.rest.resource.generator;

import org.w3c.dom.Document;

import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * Handler source given as plain text.
 */
class TextResourceHandlerContent implements ResourceHandlerContent
{
    TextResourceHandlerContent(CharSequence text)
    {
        // Turning any CharSequence into a String lets equals and hashCode compare String values,
        // whatever the caller passed in.
        this.text = text == null ? null : text.toString();
    }

    @Override
    public ContentKind contentKind()
    {
        return ContentKind.TEXT;
    }

    @Override
    public String text()
    {
        return text;
    }

    @Override
    public Document xml()
    {
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof TextResourceHandlerContent))
        {
            return false;
        }
        TextResourceHandlerContent other = (TextResourceHandlerContent) obj;
        // Two contents that both have null text count as equal, matching the zero hash given to
        // null text.
        return text == null ? other.text == null : text.equals(other.text);
    }

    @Override
    public int hashCode()
    {
        return text == null ? 0 : text.hashCode();
    }

    @Override
    public String toString()
    {
        // Returns null when the content was made from null text.
        return text;
    }

    private final String text;
}
