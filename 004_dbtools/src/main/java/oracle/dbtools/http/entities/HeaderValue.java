package oracle.dbtools.http.entities;

/**
 * One value of a header, with the name as the caller spelled it. Values are equal when their
 * names match, ignoring case, and their texts are equal.
 */
final class HeaderValue
{
    HeaderValue(CharSequence name, String value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof HeaderValue))
        {
            return false;
        }
        HeaderValue other = (HeaderValue) obj;
        // Names are compared through toString because a CharSequence does not define equality by
        // content.
        return name.toString().equalsIgnoreCase(other.name.toString()) && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode()
    {
        // The name is lower-cased so that names differing only in case hash alike, as equals
        // requires.
        return name.toString().toLowerCase().hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString()
    {
        return name + ": " + value;
    }

    final CharSequence name;
    final String value;
}
