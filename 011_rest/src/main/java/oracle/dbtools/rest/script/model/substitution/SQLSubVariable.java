package oracle.dbtools.rest.script.model.substitution;

/**
 * A substitution variable of a script: a name whose occurrences ({@code &name}) are replaced by
 * text before the statement is run.
 */
public interface SQLSubVariable
{
    /**
     * @return the variable name
     */
    String name();

    /**
     * @return the raw value
     */
    String value();
}
