/*
 * Builds a java.util.logging.Logger whose only working behaviour is to hand level checks and log
 * records to a LogSink, either the injected one or a JDKLogSink when none is injected. The
 * handler, filter, level, name and parent-handler methods throw UnsupportedOperationException. The
 * parent and resource-bundle getters return null.
 */
package oracle.dbtools.common.logging;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

// if a log provider exists then use it to pipe the JDKLogger to (via a sink)
@Provides(java.util.logging.Logger.class)
public class JDKLoggerPipe extends Logger {
	private final LogSink sink;
	
	@Inject
	public JDKLoggerPipe(@Optional LogSink sink) {
		// Empty logger name and no resource bundle.
		super("", null);
		// Called on super because this class's own setLevel throws; level ALL leaves filtering to
		// the sink through isLoggable.
		super.setLevel(java.util.logging.Level.ALL);
		// The sink field is never null after construction, so isLoggable and log can call it
		// without checks.
		this.sink = sink==null ? new oracle.dbtools.common.di.JDKLogSink() : sink;
	}
	@Override
	public void addHandler(Handler handler) throws SecurityException {
		unsupported();
		super.addHandler(handler);
	}

	@Override
	public void config(String msg) {
		super.config(msg);
	}

	@Override
	public Filter getFilter() {
		unsupported();
		return super.getFilter();
	}

	@Override
	public Handler[] getHandlers() {
		unsupported();
		return super.getHandlers();
	}

	@Override
	public Level getLevel() {
		unsupported();
		return super.getLevel();
	}

	@Override
	public String getName() {
		unsupported();
		return super.getName();
	}

	@Override
	public Logger getParent() {
		return null;
	}

	@Override
	public ResourceBundle getResourceBundle() {
		return null;
	}

	@Override
	public String getResourceBundleName() {
		return null;
	}

	@Override
	public boolean getUseParentHandlers() {
		unsupported();
		return super.getUseParentHandlers();
	}

	@Override
	public boolean isLoggable(Level level) {
		// The level decision belongs to the sink, not to any level stored in the base Logger.
		return sink.isLoggable(level);
	}

	@Override
	public void log(LogRecord record) {
		// Every record goes straight to the sink; no handlers or filters of the base Logger take
		// part.
		sink.log(record);
	}

	@Override
	public void removeHandler(Handler handler) throws SecurityException {
		unsupported();
		super.removeHandler(handler);
	}

	@Override
	public void setFilter(Filter newFilter) throws SecurityException {
		unsupported();
		super.setFilter(newFilter);
	}

	@Override
	public void setLevel(Level newLevel) throws SecurityException {
		unsupported();
		super.setLevel(newLevel);
	}

	@Override
	public void setParent(Logger parent) {
		unsupported();
		super.setParent(parent);
	}

	@Override
	public void setUseParentHandlers(boolean useParentHandlers) {
		unsupported();
		super.setUseParentHandlers(useParentHandlers);
	}

	/**
	 * Each override that calls this throws before its super call runs.
	 */
	private void unsupported() {
		throw new UnsupportedOperationException();
	}
}
