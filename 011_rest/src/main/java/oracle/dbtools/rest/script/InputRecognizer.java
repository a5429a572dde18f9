package oracle.dbtools.rest.script;

import oracle.dbtools.rest.script.model.Script;

/**
 * Turns some input into a {@link Script} of SQL statements to run.
 */
public interface InputRecognizer
{
    /**
     * @return the script recognized from the input
     */
    Script getScript();
}
