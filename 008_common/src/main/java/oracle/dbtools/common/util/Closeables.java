package oracle.dbtools.common.util;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLXML;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.di.FallbackLog;

/**
 * Releases resources quietly, for use in {@code finally} blocks: {@link AutoCloseable}s are
 * closed, JDBC LOBs, {@link SQLXML} values and arrays are freed, null and other values are
 * ignored. A failure to release one resource is logged and the rest are still released.
 */
public final class Closeables
{
    private Closeables()
    {
    }

    /**
     * A reader that also releases the dependents (e.g. the LOB it reads) when it is closed.
     */
    public static Reader alsoClose(final Reader reader, final Object... dependents)
    {
        if (reader == null)
        {
            // There is no reader whose close() could release the dependents later, so they are
            // released now.
            close(dependents);
            return null;
        }
        return new FilterReader(reader)
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    // finally releases the dependents even when closing the reader throws, and
                    // that exception still propagates.
                    super.close();
                }
                finally
                {
                    Closeables.close(dependents);
                }
            }
        };
    }

    /**
     * A stream that also releases the dependents (e.g. the call it comes from) when it is closed.
     */
    public static InputStream alsoClose(final InputStream stream, final Object... dependents)
    {
        if (stream == null)
        {
            // There is no stream whose close() could release the dependents later, so they are
            // released now.
            close(dependents);
            return null;
        }
        return new FilterInputStream(stream)
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    // finally releases the dependents even when closing the stream throws, and
                    // that exception still propagates.
                    super.close();
                }
                finally
                {
                    Closeables.close(dependents);
                }
            }
        };
    }

    /**
     * Releases each of the resources, in order.
     */
    public static void close(final Object... resources)
    {
        if (resources == null)
        {
            return;
        }
        for (final Object resource : resources)
        {
            closeOne(resource);
        }
    }

    private static void closeOne(final Object resource)
    {
        if (resource == null)
        {
            return;
        }
        try
        {
            // AutoCloseable is checked first, so a value that is also a LOB or an array is closed
            // and not freed.
            if (resource instanceof AutoCloseable)
            {
                ((AutoCloseable) resource).close();
            }
            else if (resource instanceof Clob)
            {
                ((Clob) resource).free();
            }
            else if (resource instanceof Blob)
            {
                ((Blob) resource).free();
            }
            else if (resource instanceof SQLXML)
            {
                ((SQLXML) resource).free();
            }
            else if (resource instanceof Array)
            {
                ((Array) resource).free();
            }
            else if (resource instanceof Object[])
            {
                // An Object[] among the resources is released item by item, at any depth of
                // nesting.
                close((Object[]) resource);
            }
        }
        catch (final Exception e)
        {
            // The failure is logged only at fine level and swallowed, so the remaining resources
            // are still released.
            FallbackLog.log().fine(CommonMessages.format(CommonMessages.Closeables_0, resource.getClass().getName()));
            FallbackLog.log().fine(e);
        }
    }
}
