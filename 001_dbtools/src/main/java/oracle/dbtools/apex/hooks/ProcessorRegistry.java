package oracle.dbtools.apex.hooks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.ProcedureUtils;
import oracle.dbtools.apex.hooks.fileUpload.ApexFileLoader;
import oracle.dbtools.apex.hooks.postProcess.FOP2PDF;

import org.apache.commons.fileupload.FileItemStream;

/**
 * The hooks of the PL/SQL gateway and the steps they run in:
 * <ul>
 * <li>pre processing: the procedures named by the {@code procedure.preProcess} setting run before
 * the request's procedure;</li>
 * <li>file upload: each uploaded file is offered to the upload hooks in turn (by default
 * {@link ApexFileLoader}) until one handles it;</li>
 * <li>post processing: the procedures named by {@code procedure.postProcess} run after the
 * request's procedure, then the page is offered to the post processing hooks (by default
 * {@link FOP2PDF}) until one handles it.</li>
 * </ul>
 */
public final class ProcessorRegistry
{
    private ProcessorRegistry()
    {
    }

    /**
     * Adds an upload hook, tried after those already added.
     */
    public static void addFileUploadProcessor(IFileUploadProcessor processor)
    {
        // The list is copy on write, so hooks can be added while requests iterate over it. Each
        // add copies the whole list.
        FILE_UPLOAD_PROCESSORS.add(processor);
    }

    /**
     * Adds a post processing hook, tried after those already added.
     */
    public static void addPostProcessor(IPostProcessor processor)
    {
        POST_PROCESSORS.add(processor);
    }

    /**
     * Offers an uploaded file to the upload hooks.
     *
     * @return HANDLED when a hook stored the file
     */
    public static IProcessor.STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException
    {
        // Hooks are tried in the order they were added, and the first HANDLED ends the search.
        for (IFileUploadProcessor processor : FILE_UPLOAD_PROCESSORS)
        {
            if (processor.processFile(ctx, paramName, id, file) == IProcessor.STATUS.HANDLED)
            {
                return IProcessor.STATUS.HANDLED;
            }
        }
        return IProcessor.STATUS.DECLINED;
    }

    /**
     * Runs the post processing procedures, then offers the page to the post processing hooks.
     *
     * @return HANDLED when a hook wrote the response
     */
    public static IProcessor.STATUS postProcess(ModApexContext ctx, OWAResults results) throws IOException
    {
        // The post processing procedures run even when there is no page.
        runProcedures(ctx, ctx.getPostProcessProcedures());
        // Without a page, no hook is offered anything.
        if (results == null)
        {
            return IProcessor.STATUS.DECLINED;
        }
        for (IPostProcessor processor : POST_PROCESSORS)
        {
            if (processor.postProcess(ctx, results) == IProcessor.STATUS.HANDLED)
            {
                return IProcessor.STATUS.HANDLED;
            }
        }
        return IProcessor.STATUS.DECLINED;
    }

    /**
     * Runs the pre processing procedures. The procedures do not write the response, so the request
     * is always left to the default handling.
     *
     * @return DECLINED
     */
    public static IProcessor.STATUS preProcess(ModApexContext ctx) throws IOException
    {
        runProcedures(ctx, ctx.getPreProcessProcedures());
        return IProcessor.STATUS.DECLINED;
    }

    private static void runProcedures(ModApexContext ctx, String[] procedures) throws IOException
    {
        // For a null or empty setting, ProcedureUtils is not called at all.
        if (procedures == null || procedures.length == 0)
        {
            return;
        }
        try
        {
            ProcedureUtils.execute(procedures, ctx);
        }
        catch (SQLException e)
        {
            // A SQLException from the procedures does not propagate from here; it goes to the
            // context's error handling.
            ctx.handleError(e);
        }
    }

    /**
     * Hooks are only ever appended, so this built-in hook stays first. Hooks added later see only
     * the files it declines.
     */
    private static final List<IFileUploadProcessor> FILE_UPLOAD_PROCESSORS = new CopyOnWriteArrayList<IFileUploadProcessor>(
            new IFileUploadProcessor[] { new ApexFileLoader() });

    /**
     * FOP2PDF likewise stays first, so added post processing hooks see only the pages it declines.
     */
    private static final List<IPostProcessor> POST_PROCESSORS = new CopyOnWriteArrayList<IPostProcessor>(new IPostProcessor[] { new FOP2PDF() });
}
