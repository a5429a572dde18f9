/*
 * Asks a question on a console until it gets an acceptable answer. The message is looked up by key
 * and formatted with the caller's arguments, and a default is shown in brackets and used for a
 * blank reply. When legal values are given, any other reply gets an error line and the question is
 * asked again. Instances are made only through the two static prompt factories.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;

class Prompt {

	private final String messageKey;
	private final String[] legalValues;
	private final String defaultValue;

	private Prompt(String key, String defaultValue, String[] legalValues) {
		this.defaultValue = defaultValue;
		this.messageKey = key;
		this.legalValues = legalValues;
	}

	/**
	 * Example: if the message text is Port and the default is 8080, the prompt reads Port [8080]:
	 * and a blank reply returns 8080. The default is returned without checking it against the
	 * legal values. With no default, blank replies make the loop ask again indefinitely.
	 */
	String prompt(Console console, String... messageArguments) {
		StringBuilder text = new StringBuilder();
		String prompt = CommandMessages.format(this.messageKey, (Object[]) messageArguments);
		boolean hasDefault = this.defaultValue != null;
		text.append(prompt);
		if (hasDefault) {
			text.append(" [");
			text.append(this.defaultValue);
			text.append("]");
		}
		text.append(':');
		String value = null;

		while (NullOrEmpty.nullOrEmpty(value)) {
			value = console.readLine(text.toString(), new Object[0]);
			if ((NullOrEmpty.nullOrEmpty(value)) && (hasDefault)) {
				value = this.defaultValue;
				continue;
			} else if (NullOrEmpty.nullOrEmpty(this.legalValues) || isLegalValue(value)) {
				continue;
			}
			println(console, CommandMessages.format("ERR_INVALID_VALUE"));

			value = null;
		}

		return value;
	}

	private boolean isLegalValue(String value) {
		boolean valid = false;
		for (String s : this.legalValues) {
			// Exact, case-sensitive match against each legal value.
			if (value.equals(s)) {
				valid = true;
				break;
			}
		}

		return valid;
	}

	private void println(Console c, String text) {
		// Output is skipped when no console is given.
		if (c != null) {
			c.format(text, new Object[0]);
			c.format("%n", new Object[0]);
		}
	}

	static Prompt prompt(String key, String defaultVal) {
		return new Prompt(key, defaultVal, null);
	}

	/**
	 * With no varargs, legalValues is an empty array, which prompt treats like null, so any
	 * non-blank answer is accepted.
	 */
	static Prompt prompt(String key, String defaultVal, String...legalValues) {
		return new Prompt(key, defaultVal, legalValues);
	}
}
