/*
 * Supplies the injectable Console by forwarding each formatting and reading call to the
 * Console.instance() captured when it is constructed.
 */
package oracle.dbtools.cmdline;

import javax.inject.Inject;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(Console.class)
public class ConsoleProvider extends Console {

	private final Console target;
	
	@Inject
	public ConsoleProvider() {
		// The public no-argument constructor is the one injection uses; it wraps the shared
		// instance.
		this(Console.instance());
	}
	
	private ConsoleProvider(Console target) {
		this.target = target;
	}

    @Override
    public void format(String text) {
        target.format(text);
    }

    @Override
    public String readLine(String string) {
        return target.readLine(string);
    }

    @Override
    public char[] readPassword(String fmt) {
        return target.readPassword(fmt);
    }

    @Override
    public void printf(String fmt, Object... args) {
        target.printf(fmt, args);
    }

    @Override
    public void format(String fmt, Object... args) {
        target.format(fmt, args);
    }
}
