/*
 * Exception for dependency-injection failures whose message stays translatable until it is
 * rendered for a locale preference. It turns the injector library's exceptions into this package's
 * types, choosing CyclicDependencyException or MissingDependencyException by the source
 * exception's class. It also offers factory methods for descriptor read errors and an empty
 * provider list, with message ids tied to DependencyInjectionMessages.
 */
package oracle.dbtools.common.di;

import java.io.IOException;
import java.util.Locale;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InjectorLocalizable;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class DependencyInjectionException extends TranslatableExceptionBase {
	protected DependencyInjectionException(final Translatable message, final Throwable cause) {
		super(message, cause);
	}
	protected static Translatable message(String id, String text, Object... arguments) {
		return new TranslatableMessage(DependencyInjectionMessages.class, id, text, arguments);
	}
	
	protected DependencyInjectionException(final InjectorException e) {
		// The injector's localizable message is wrapped in an adapter, so its text is produced
		// only when asked for with a locale list.
		this(convert(e.getTranslatableMessage()), e);
	}
	static DependencyInjectionException convert(final InjectorException e) {
		if ((Object) e instanceof oracle.dbtools.injector.impl.CyclicDependencyException) {
			return new CyclicDependencyException((oracle.dbtools.injector.impl.CyclicDependencyException) (Object) e);
		} else if (e instanceof oracle.dbtools.injector.impl.MissingDependencyException) {
			return new MissingDependencyException((oracle.dbtools.injector.impl.MissingDependencyException) e);
		}
		// Any other InjectorException is wrapped and thrown from here instead of being returned.
		throw new DependencyInjectionException(e);
	}

	static DependencyInjectionException ioError(IOException e) {
		return new DependencyInjectionException(message("IO_ERROR", "Error reading services descriptor"), e);
	}
	static DependencyInjectionException noProvidersFound() {
		return new DependencyInjectionException(message("NO_PROVIDERS_FOUND", "There are no providers defined"), null);
	}
	private static final class TranslatableLocalizable implements Translatable {

		private TranslatableLocalizable(InjectorLocalizable translatableMessage) {
			this.translatableMessage = translatableMessage;
		}

		@Override
		public String toString() {
			// Without a preference list, the JVM default locale is the only one offered.
			return toString(Iterables.iterable(new Locale[] { Locale.getDefault() }));
		}

		@Override
		public String toString(Iterable<Locale> localePreference) {
			return translatableMessage.toString(localePreference);
		}
		
		private final InjectorLocalizable translatableMessage;
	}
	private static Translatable convert(InjectorLocalizable translatableMessage) {
		return new TranslatableLocalizable(translatableMessage);
	}
	private static final long serialVersionUID = -184645682988160927L;
}
