package oracle.dbtools.common.logging;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The process wide log, for code that runs outside any injection scope.
 */
public final class GlobalLog
{
    private GlobalLog()
    {
    }

    /**
     * The log writing through the JDK logging sink.
     */
    public static Log getInstance()
    {
        // Each call asks FallbackLog for the log; nothing is cached here.
        return FallbackLog.log();
    }
}
