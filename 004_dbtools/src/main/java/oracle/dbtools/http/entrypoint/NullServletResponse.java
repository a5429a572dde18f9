package oracle.dbtools.http.entrypoint;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;

/**
 * A response that keeps the status and headers but throws the body away, used to answer HEAD
 * requests with a GET handler.
 */
class NullServletResponse extends SyntheticHttpResponse
{
    NullServletResponse(HttpServletRequest request, ContentTypes contentTypes)
    {
        super(request, contentTypes);
    }

    /**
     * Dropping the bytes instead of failing lets the GET handler write its body as usual, while
     * the status and headers are still kept.
     */
    @Override
    protected void writeBuffered(byte[] bytes, int offset, int length) throws IOException
    {
        // The body of a HEAD response is never sent.
    }

    @Override
    protected void writeCommitted(byte[] bytes, int offset, int length) throws IOException
    {
        // The body of a HEAD response is never sent.
    }
}
