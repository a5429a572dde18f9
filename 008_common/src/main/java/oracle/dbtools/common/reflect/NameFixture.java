/*
 * Wraps a string as a language-model Name, passing every character-sequence call on to that
 * string.
 */
package oracle.dbtools.common.reflect;

import javax.lang.model.element.Name;

/**
 * A language-model name backed by a string.
 */
class NameFixture implements Name
{
    NameFixture(String name)
    {
        this.name = name;
    }

    @Override
    public char charAt(int index)
    {
        return name.charAt(index);
    }

    @Override
    public boolean contentEquals(CharSequence cs)
    {
        return name.contentEquals(cs);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only another NameFixture can be equal, so a String or another Name with the same
        // characters is not; contentEquals compares characters alone.
        return obj instanceof NameFixture && ((NameFixture)obj).name.equals(name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public int length()
    {
        return name.length();
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return name.subSequence(start, end);
    }

    @Override
    public String toString()
    {
        return name;
    }

    private final String name;
}
