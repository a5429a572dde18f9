package oracle.dbtools.common.tash;

import oracle.dbtools.common.util.Lookup;

/**
 * Parses TASH templates. TASH is a logic-less template syntax in the style of Mustache, used to
 * produce scripts and documents; values are inserted as they are, without escaping:
 * <ul>
 * <li>{@code {{name}}} inserts the value of {@code name}; a dotted name ({@code a.b}) looks into
 * values; {@code {{.}}} is the current value. A missing or null value inserts nothing.</li>
 * <li>{@code {{#name}}...{{/name}}} renders its body once for each item when the value is an
 * iterable or array, once with the value as context when it is any other value that is not false,
 * null, empty text or zero; otherwise not at all.</li>
 * <li>{@code {{^name}}...{{/name}}} renders its body only when the section above would not.</li>
 * <li>{@code {{>name}}} renders the partial template of that name with the current context.</li>
 * <li>{@code {{!comment}}} is left out.</li>
 * </ul>
 * Names are looked up in the current context and then in the enclosing ones: as a {@code Map}
 * key, a public no-argument method {@code getName()}, {@code isName()} or {@code name()}, or a
 * public field. A line holding only a section, inverted section, closing, partial or comment tag
 * leaves no blank line behind.
 */
public interface TashTemplates
{
    /**
     * Parses the text.
     *
     * @param partials
     *            the partial templates by name, or null when the template uses none
     * @throws IllegalArgumentException
     *             if a tag is not closed or sections do not nest
     */
    TashTemplate template(String text, Lookup<TashTemplate> partials);
}
