package oracle.dbtools.apex;

/**
 * One header line (name and value) of a page produced by the PL/SQL gateway, or an extra CGI
 * variable passed to it.
 */
public class Header
{
    /**
     * Neither part is checked or trimmed. toString gives the "Name: value" form of a page header
     * line.
     */
    public Header(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return name + ": " + value;
    }

    private final String name;

    private final String value;
}
