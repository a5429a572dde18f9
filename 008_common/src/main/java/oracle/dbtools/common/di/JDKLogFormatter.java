/*
 * Formats java.util.logging records as one text entry each. An entry has an optional UTC timestamp
 * with milliseconds, the level padded to six characters, an optional ecid in angle brackets, the
 * message, and then the exception's stack trace with shared cause frames folded into a "... N
 * more" line. The Builder chooses which optional fields appear, but format fixes their printed
 * order, not the set. The ecid comes from the record's first parameter, and only when its class
 * matches the configured ecid type.
 */
package oracle.dbtools.common.di;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class JDKLogFormatter extends Formatter {

	public static class Builder {

		public JDKLogFormatter build() {
			return new JDKLogFormatter(ecidType, fields);
		}

		public Builder ecidType(Class<?> ecidType) {
			this.ecidType = ecidType;
			return this;
		}

		public Builder hide(Field field) {
			fields.remove(field);
			return this;
		}

		public Builder hideAll() {
			fields.clear();
			return this;
		}

		public Builder show(Field field) {
			fields.add(field);
			return this;
		}

		public Builder show(Field... fields) {
			return show(Arrays.asList(fields));
		}

		public Builder show(Iterable<Field> fields) {
			for (final Field field : fields) {
				this.fields.add(field);
			}
			return this;
		}
		/**
		 * A TreeSet orders the enum by declaration; a new builder shows nothing until fields are
		 * added, so build alone prints only the message and trace.
		 */
		private final Set<Field> fields = new TreeSet<>();

		private Class<?> ecidType;
	}

	public JDKLogFormatter() {
		// No ecid type is set, so ECID in ALL never prints anything.
		this(null, ALL);
	}

	private JDKLogFormatter(Class<?> ecidType, Set<Field> fields) {
		this.ecidType = ecidType;
		this.fields = fields;
	}

	/**
	 * Format the given log record and return the formatted string with a new line at
	 * the end.
	 * <ol>
	 * <li>The timestamp is formatted as RFC 3339 text
	 * <li>Milliseconds are *not* omitted if 0
	 * <li>The time zone is UTC
	 * <li>The logged message precedes the stack trace with newline separating them
	 * <li>The (ecid) time and level fields are optional
	 * </ol>
	 *
	 * @param lr
	 *            The log record to be formatted.
	 * @return The formatted log record
	 */
	@Override
	public String format(LogRecord lr) {
		final StringBuilder b = new StringBuilder();
		if (fields.contains(Field.TIMESTAMP)) {
			b.append(toPaddedString(lr.getMillis()));
			b.append(' ');
		}
		if (fields.contains(Field.LEVEL)) {
			b.append(formatLevel(lr));
			b.append(' ');
		}
		if (fields.contains(Field.ECID)) {
			Object ecid = ecid(lr);
			// When the record has no matching ecid, the brackets and trailing space are left out
			// entirely.
			if (ecid != null) {
				b.append('<');
				b.append(ecid);
				b.append("> ");
			}
		}
		b.append(formatMessage(lr));
		Throwable t = lr.getThrown();
			if (t != null) {
				b.append('\n');
				stackTrace(b, t);
			}
		b.append('\n');
		return b.toString();
	}
	
	public Builder modify() {
		// Copies the shown fields only; the new builder's ecidType is null until it is set again.
		return new Builder().show(fields);
	}

	private Object ecid(LogRecord lr) {
		if (ecidType != null) {
			Object[] params = lr.getParameters();
			if (params != null && params.length > 0) {
				Object param = params[0];
				// Only parameter 0 is examined, and a subclass of ecidType also matches.
				if (param != null && ecidType.isAssignableFrom(param.getClass())) {
					return param;
				}
			}
		}
		return null;
	}
	
	private static final Set<Field> ALL = new LinkedHashSet<>(Arrays.asList(Field.values()));

	private String formatLevel(LogRecord lr) {
		String name = lr.getLevel().getName();
		// Left-justified in six columns, e.g. INFO becomes INFO plus two spaces; longer names such
		// as WARNING are not cut.
		return String.format("%1$-6s", name);
	}
	
	/**
	 * Convert milliseconds since the epoch to an RFC 3339 time stamp in UTC.
	 * <p>
	 * This method displays milliseconds even if they are zero.
	 * </p>
	 *
	 * @param date
	 *            time in milliseconds since the epoch
	 * @return String with formatted date
	 */
	public static String toPaddedString(final long date) {
		return toString(PADDED_FRACTIONAL_FORMAT, date);
	}

	private static void stackTrace(Appendable s, final StackTraceElement[] trace) {
		stackTrace(s, trace, 0, trace.length);
	}

	private static void stackTrace(final Appendable s, final StackTraceElement[] trace, final int offset,
			final int length) {
		// length is used as an end index, so frames from offset through length - 1 are printed.
		for (int i = offset; i < length; i++) {
			try {
				s.append("\tat ");
				s.append(trace[i].toString());
				s.append('\n');
			} catch (final IOException e) {
				// Only an Appendable that does I/O can fail here; the error surfaces unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	static void stackTrace(final Appendable s, final Throwable t) {
		if (t != null) {
			try {
				s.append(t.toString());
				s.append('\n');
				final StackTraceElement[] trace = t.getStackTrace();
				stackTrace(s, trace);
				final Throwable cause = t.getCause();
				if (cause != null) {
					stackTraceAsCause(s, cause, trace);
				}
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void stackTraceAsCause(final Appendable s, final Throwable t,
			final StackTraceElement[] causedTrace) {
		final StackTraceElement[] trace = t.getStackTrace();
		int m = trace.length - 1;
		int n = causedTrace.length - 1;
		// Walks both traces from their last frame while the frames match. A 5-frame cause sharing
		// its last 3 frames with a 4-frame enclosing trace stops at m = 1, so frames 0 and 1
		// print, followed by "... 3 more".
		while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
			m--;
			n--;
		}
		final int framesInCommon = trace.length - 1 - m;
		try {
			s.append("Caused by: ");
			s.append(t.toString());
			s.append('\n');
			stackTrace(s, trace, 0, m + 1);
			if (framesInCommon != 0) {
				s.append("\t... " + framesInCommon + " more\n");
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		final Throwable cause = t.getCause();
		if (cause != null) {
			// The cause's own full trace becomes the reference for its next cause, so each level
			// is compared with the one that wraps it.
			stackTraceAsCause(s, cause, trace);
		}
	}

	private static String toString(final DecimalFormat fractionFormat, final long date) {
		final Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(date);
		final StringBuilder b = new StringBuilder();
		// Calendar months start at 0, hence the + 1; the pattern zero-pads the year to four digits
		// and the other fields to two.
		b.append(RFC_3339_TEXT.format(
				new Object[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), }));
		final int millis = c.get(Calendar.MILLISECOND);
		// Only the padded format is passed in, so the fraction is written even at zero
		// milliseconds, giving .000.
		if (PADDED_FRACTIONAL_FORMAT == fractionFormat || millis > 0) {
			final DecimalFormat fmt = fractionFormat;
			// English symbols fix the separator as a dot; dropping the leading zero of, e.g.,
			// 0.045 leaves .045.
			b.append(fmt.format(millis / 1000.0).substring(1)); // ".xyz"
		}
		b.append('Z');
		return b.toString();
	}

	private static final DecimalFormat PADDED_FRACTIONAL_FORMAT = new DecimalFormat("0.000",
			DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	private static final MessageFormat RFC_3339_TEXT = new MessageFormat(
			"{0,number,0000}-{1,number,00}-{2,number,00}T{3,number,00}:{4,number,00}:{5,number,00}");

	private static final TimeZone UTC = TimeZone.getTimeZone("Z");

	enum Field {
		ECID, LEVEL, TIMESTAMP,
		;
	}

	private final Class<?> ecidType;
	private final Set<Field> fields;
}
