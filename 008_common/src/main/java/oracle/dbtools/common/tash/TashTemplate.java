package oracle.dbtools.common.tash;

/**
 * A parsed TASH template, rendered against a context value.
 */
public interface TashTemplate
{
    /**
     * The text of the template with its tags filled from the context (see {@link TashTemplates}
     * for the syntax).
     */
    String render(Object context);
}
