package oracle.dbtools.common.util;

/**
 * A base for values whose canonical form is a text: the value is a {@link CharSequence} over its
 * {@link #toString()}, and it is equal to any character sequence with the same text. The text
 * is either fixed at construction or, with the no-argument constructor, whatever the subclass's
 * own {@code toString()} gives.
 */
public abstract class CharSequenceMixin implements CharSequence
{
    protected CharSequenceMixin()
    {
        this.text = null;
    }

    protected CharSequenceMixin(final CharSequence text)
    {
        // Null becomes an empty text, so a fixed text is never null.
        this.text = text == null ? "" : text.toString();
    }

    @Override
    public char charAt(final int index)
    {
        return toString().charAt(index);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Equal to any text with the same characters, so a value can be compared with a String
        // such as a media type.
        if (!(obj instanceof CharSequence))
        {
            return false;
        }
        // This compares this value's text with the other's. String.equals on a String with the
        // same text does not return true for this value, so this value must be the receiver.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode()
    {
        // Same as the text's String hash, so a value and a String with equal text hash alike.
        return toString().hashCode();
    }

    @Override
    public int length()
    {
        return toString().length();
    }

    @Override
    public CharSequence subSequence(final int start, final int end)
    {
        return toString().subSequence(start, end);
    }

    @Override
    public String toString()
    {
        // With no fixed text and no override in the subclass, this is Object's class@hash form.
        return text == null ? super.toString() : text;
    }

    private final String text;
}
