/*
 * Supplies one shared Log that writes through a JDKLogSink, and exposes that sink.
 */
package oracle.dbtools.common.di;

import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.plugin.api.logging.Log;

public class FallbackLog {
	
	public static Log log() {
		return FALLBACK_LOG;
	}
	
	public static LogSink sink() {
		return _SINK;
	}

	private static final JDKLogSink _SINK = new JDKLogSink();
	
	/**
	 * Must stay after _SINK, because static fields initialize in text order.
	 */
	private static final Log FALLBACK_LOG = new LogPipe(_SINK);
}
