/*
 * Implements every EntityHeader accessor from the stored name and the subclass's values(): value()
 * takes the first value, and dateValue and intValue parse it through Entities. Equality and
 * hashing ignore the case of the name, so Content-Type and content-type headers with the same
 * values are equal.
 */
package oracle.dbtools.http.entities;

import java.util.Iterator;

import oracle.dbtools.common.util.Iterables;

/**
 * Base of headers: everything is derived from the name and {@link #values()}.
 */
abstract class EntityHeaderBase implements EntityHeader
{
    EntityHeaderBase(CharSequence name)
    {
        // A null name fails here with a NullPointerException; the spelling given is kept for
        // name().
        this.name = name.toString();
    }

    @Override
    public long dateValue()
    {
        return Entities.toDateLong(value());
    }

    /**
     * Headers are equal when their names match, ignoring case, and their values are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof EntityHeader))
        {
            return false;
        }
        return Entities.compareTo(this, (EntityHeader) obj) == 0;
    }

    @Override
    public int hashCode()
    {
        // The name is lowercased so the hash agrees with equals, which ignores its case.
        return name.toLowerCase().hashCode() * 31 + Iterables.hashCode(values());
    }

    @Override
    public int intValue()
    {
        return Entities.toInt(value());
    }

    @Override
    public Iterator<String> iterator()
    {
        return values().iterator();
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return Entities.string(this);
    }

    @Override
    public String value()
    {
        Iterator<String> values = values().iterator();
        // A header with no values gives null, which dateValue and intValue pass on to Entities.
        return values.hasNext() ? values.next() : null;
    }

    private final String name;
}
