package oracle.dbtools.rest.resource.generator;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLRecognizer;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;

/**
 * Turns handler metadata whose source is an XML script into metadata whose source is the SQL the
 * script chooses for the request's database.
 */
public final class XMLResourceUtility
{
    private XMLResourceUtility()
    {
    }

    /**
     * @param metadata handler metadata with XML content
     * @param sqlDeps the dependencies of the current request
     * @param request the request
     * @return the same metadata with the first statement of the script as its text content
     * @throws InternalServerException if the script cannot be read or holds no statement
     */
    public static ResourceGeneratorMetadata createMetadataFromScriptXML(ResourceGeneratorMetadata metadata,
        SQLDependencies sqlDeps, HttpServletRequest request)
    {
        Script script;
        try
        {
            // A script that cannot be recognised becomes a server error that keeps the cause.
            script = new XMLRecognizer(metadata, sqlDeps, request).getScript();
        }
        catch (InputRecognitionException e)
        {
            throw new InternalServerException(e, Reason.reason("resource.generator.script",
                ResourceGeneratorMessages.from(ResourceGeneratorMessages.ProblemRecognizingXMLModule)));
        }
        // Loop order decides which statement is used: the first process, then its first request,
        // then that request's first SQL.
        for (SQLProcess process : script.sqlProcesses())
        {
            for (SQLRequest sqlRequest : process.sqlRequests())
            {
                for (String sql : sqlRequest.sqls())
                {
                    // Returns on the first statement found; later statements are ignored.
                    // Processes and requests with no statements are skipped.
                    return metadata.modify().content(sql).build();
                }
            }
        }
        // Reached only when no process or request holds any statement.
        throw new InternalServerException(Reason.reason("resource.generator.script",
            ResourceGeneratorMessages.from(ResourceGeneratorMessages.NoStatementFound)));
    }
}
