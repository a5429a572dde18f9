package oracle.dbtools.common.util;

/**
 * A base for values whose canonical form is a text: the value is a {@link CharSequence} over its
 * {@link #toString()}, and two values of the same class are equal when their texts are. The text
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
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode()
    {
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
        return text == null ? super.toString() : text;
    }

    private final String text;
}
