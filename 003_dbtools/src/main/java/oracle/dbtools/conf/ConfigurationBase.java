/*
 * Supplies shared Configuration behaviour on top of a subclass's get and propertyNames: lookups
 * with a default, password text handled by prefix, a name=value toString, and equality and hashing
 * that compare property maps. The static equals and hashCode let any Configuration reuse the same
 * rules. Both go through plainText, so password values are compared as getPassword returns them
 * rather than as stored.
 */
package oracle.dbtools.conf;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

public abstract class ConfigurationBase implements Configuration {

	@Override
	public boolean equals(Object obj) {
		Configuration self = this;
		// Delegates to the static form so that subclasses and other Configuration implementations
		// share one definition of equality.
		return equals(self, obj);
	}

	@Override
	public final String get(final String name, final String defaultValue) {
		final String value = get(name);
		// Only a null lookup yields defaultValue; an empty string counts as a value and is
		// returned unchanged.
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	@Override
	public String getPassword(final String name) {
		String value = get(name);
		if (value != null) {
			// An '@' prefix is dropped and the rest is passed to Passwords.comingIn, so for "@xyz"
			// the text "xyz" goes in.
			if (value.startsWith("@")) {
				value = value.substring(1);
				value = Passwords.comingIn(value);
			}
			// A leading '!' is only logged and stripped, so "!secret" returns "secret". This check
			// runs after the '@' step and sees its result.
			if (value.startsWith("!")) {
				FallbackLog.log().warning(
						"Password marked for obfuscation: " + name
								+ ", is not obfuscated, perhaps disk is read-only");
				value = value.substring(1);

			}
		}
		return value;
	}

	@Override
	public int hashCode() {
		ConfigurationBase self = this;
		return hashCode(self);
	}

	@Override
	public final String toString() {
		final StringBuilder b = new StringBuilder();

		// Values appear as get returns them, including password text, in propertyNames order, e.g.
		// {a=1, b=2}; an empty configuration gives {}.
		b.append("{");
		for (final Iterator<String> iter = propertyNames().iterator(); iter.hasNext();) {
			final String name = iter.next();
			final String value = get(name);

			b.append(name);
			b.append("=");
			b.append(value);
			if (iter.hasNext()) {
				b.append(", ");
			}
		}
		b.append("}");
		return b.toString();
	}

	public static boolean equals(Configuration conf, Object obj) {
		if (conf == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Configuration)) {
			return false;
		}

		final Configuration other = (Configuration) obj;

		final Map<String, String> thisProperties = plainText(conf);
		final Map<String, String> otherProperties = plainText(other);
		return thisProperties.equals(otherProperties);
	}
	public static int hashCode(Configuration conf) {
		final Map<String, String> props = plainText(conf);
		return props.hashCode();
	}

	/**
	 * Keys that a CredentialConfiguration marks secret use its getPassword, other keys ending in
	 * .password use the input's getPassword, and the rest use plain get.
	 */
	static Map<String, String> plainText(final Configuration input) {
		final CredentialConfiguration secrets = (input instanceof CredentialConfiguration) ?
				(CredentialConfiguration) input : null;

		final Maps.Builder<String, String> plainText = Maps.builder();
		for (final String key : input.propertyNames()) {
			final String value = (secrets != null && secrets.isSecret(key)) ? secrets.getPassword(key)
					: (isPassword(key)) ? input.getPassword(key) : input.get(key);
			plainText.add(key, value);
		}
		return plainText.build();
	}

	private static boolean isPassword(final String name) {
		return name.endsWith(".password");
	}

}
