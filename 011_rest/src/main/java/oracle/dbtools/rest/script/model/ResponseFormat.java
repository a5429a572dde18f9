package oracle.dbtools.rest.script.model;

/**
 * What the response to a SQL script request shows besides the results of the statements.
 */
public interface ResponseFormat
{
    /**
     * Whether the binds of each statement are shown.
     */
    boolean binds();

    /**
     * Whether the column metadata of result sets is shown.
     */
    boolean resultSetMetaData();

    /**
     * Whether the type and position of each statement are shown.
     */
    boolean statementInformation();

    /**
     * Whether the text of each statement is shown.
     */
    boolean statementText();
}
