package oracle.dbtools.http.errors;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Stores a specific {@link Translatable reason} and optionally a {@code target} to explain why a {@link HasReasons} object exists
 */
public class Reason implements Translatable {
	private Reason(String target, Translatable reason) {
		super();
		this.target = target;
		this.reason = reason;
	}

	/**
	 * @return the full {@link Translatable} reason message.
	 */
	public Translatable reason() {
		return reason;
	}
	/**
	 * @return the method argument that failed to validate or {@code null} if this reason is not specific to an argument.
	 */
	public String target() {
		return target;
	}
	
	@Override
	public String toString() {
		return reason.toString();
	}
	
	@Override
	public String toString(Iterable<Locale> localePreference) {
		return reason.toString(localePreference);
	}

	public static Reason reason(String target, Translatable reason) {
		return new Reason(target, reason);
	}
	
	/**
	 * Takes reasons from t itself when it has them; otherwise it wraps the translatable message,
	 * or the plain message when one exists.
	 */
	public static Reason[] reasons(String target, Throwable t) {
		List<Reason> reasons = new ArrayList<>();
		
		if(t instanceof HasReasons) {
			// Reasons taken from HasReasons keep their own targets, and the target argument is
			// ignored.
			Iterables.add(reasons, ((HasReasons) t).reasons());
		} else if(t instanceof TranslatableException) {
			Translatable msg = ((TranslatableException) t).getTranslatableMessage();
			reasons.add(reason(target, msg));
		} else {
			final String msg = t.getMessage();
			// A throwable with a null message yields an empty array.
			if(msg != null)
				reasons.add(reason(target, Translatables.notTranslatable(msg)));
		}
	
		return reasons.toArray(new Reason[reasons.size()]);
	}
	
	/**
	 * Writes an unordered list of reasons; their text is printed with HTML escaping.
	 */
	public static void render(PrintWriter writer, Iterable<Reason> reasons) {	
		writer.print("<ul>");
		for(Reason reason : reasons) {
			writer.print("<li>");
			writer.print(Text.escapeHtml(String.valueOf(reason.reason())));
			writer.print("</li>");
		}
		writer.print("</ul>");
	}
	private final Translatable reason;
	private final String target;
	
}
