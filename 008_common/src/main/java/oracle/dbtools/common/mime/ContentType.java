package oracle.dbtools.common.mime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Regex;
import oracle.dbtools.common.util.Transform;

/**
 * A content type - aka. media type. A type is pretty compliant to {@link "https://www.w3.org/Protocols/rfc2616/rfc2616-sec3.html#sec3.7"}
 * and {@link "https://tools.ietf.org/html/rfc6838"}, using the syntax {@code type/subtype[+suffix][; parameters]}.
 */
public class ContentType extends CharSequenceMixin {

    /**
     * Instances are immutable; every "mutator" returns a new ContentType.
     */
    private final String type;
    private final String subType;
    private final String suffix;
    private final Map<String, String> parameters;

    private ContentType(final String type, final String subType, final String suffix, final Map<String, String> parameters) {
        // The canonical text is built once here, so toString and CharSequence access always agree
        // with the fields.
        super(toString(type, subType, suffix, parameters));
        this.type = type;
        this.subType = subType;
        this.suffix = suffix;
        this.parameters = parameters;
    }

    public ContentType addParameter(final String param, final String value) {
        // Copying into a new LinkedHashMap keeps parameter order and leaves this instance's map
        // untouched; an existing key with the same case is replaced.
        final Map<String, String> mutated = new LinkedHashMap<>();
        mutated.putAll(parameters);
        mutated.put(param, value);
        return new ContentType(type, subType, suffix, mutated);
    }

    public ContentType changeSuffix(final String suffix) {
        // A suffix is only replaced, never added: a type without a suffix is returned unchanged.
        if (this.suffix != null) {
            return new ContentType(type, subType, suffix, parameters);
        }
        return this;
    }

    public boolean containsParameter(final String param) {
        final String found = keyIgnoreCase(param);
        return found!=null;
    }

    /**
     * Whether this matches any of {@code candidates}. A {@code *} type or sub-type in a candidate matches any value, the
     * suffixes must be equal, and only the parameters present in the candidate are checked.
     * 
     * @param candidates
     * @return whether this matches {@code candidates}
     */
    public boolean matches(final ContentType ... candidates) {
        // Null candidates are skipped, and an empty array matches nothing.
        for (final ContentType candidate : candidates) {
            if (candidate != null) {
                if (("*".equals(candidate.type) || candidate.type.equalsIgnoreCase(type))
                        && ("*".equals(candidate.subType) || candidate.subType.equalsIgnoreCase(subType))
                        && (((candidate.suffix == null && suffix == null)) || (candidate.suffix != null && candidate.suffix.equalsIgnoreCase(suffix)))
                        && ((candidate.parameters.isEmpty() && parameters.isEmpty()) || Maps.contains(parameters, candidate.parameters))
                        ) {
                    return true;
                }
            }
        }
        return false;
    }

    public String mediaType() {
        return toString();
    }

    /**
     * Lookup ignores case; returns null when no key matches.
     */
    public String parameter(final String param) {
        return parameters.get(keyIgnoreCase(param));
    }

    public ContentType removeParameter(final String param) {
        final String found = keyIgnoreCase(param);
        if (found != null) {
            final Map<String, String> mutated = new LinkedHashMap<>();
            mutated.putAll(parameters);
            mutated.remove(found);
            return new ContentType(type, subType, suffix, mutated);
        }
        return this;
    }

    /**
     * When several keys differ only by case, the last one in iteration order wins.
     */
    private String keyIgnoreCase(final String param) {
        String found = null;
        for (final String key : parameters.keySet()) {
            if (key.equalsIgnoreCase(param)) {
                found = key;
            }
        }
        return found;
    }

    /**
     * Try to parse a content type from a character string using {@code type/subType[+suffix][;parameters]}. For example,
     * {@code application/json;charset=ISO-8859-1}.
     * 
     * @param mediaType
     * @return a content type, or {@code null} if {@code mediaType} is {@code null}
     * @throws IllegalArgumentException
     *             if the media type does not conform to the syntax {@code type/subtype[;parameters]*}
     */
    static public ContentType contentType(final CharSequence mediaType) throws IllegalArgumentException {
        if (mediaType == null) {
            return null;
        }
        if (mediaType instanceof ContentType) {
            return (ContentType) mediaType;
        }
        
        // The pattern is anchored at both ends, so find() must match the whole input.
        final Matcher m = CONTENT_TYPE.matcher(mediaType);
        if (m.find()) {
            final String type = m.group(1);
            String subType = m.group(2);
            final String suffix;
            // The suffix is taken after the last '+', and only when that '+' is not the final
            // character: "vnd.a+b+json" gives subtype "vnd.a+b" and suffix "json", while "x+"
            // keeps "x+" as the subtype.
            final int lastPlus = subType.lastIndexOf('+');
            if (lastPlus!=-1 && lastPlus != (subType.length()-1)) {
                suffix = subType.substring(lastPlus + 1);
                subType = subType.substring(0, lastPlus);
            } else {
                suffix = null;
            }
            
            final Map<String, String> parameters;
            // The pattern always has four groups, so getParams is always called and returns the
            // empty map when group 4 did not match.
            if (m.groupCount() > 2) {
                parameters = getParams(m);
            } else {
                parameters = Collections.emptyMap();
            }
            return new ContentType(type, subType, suffix, parameters);
        }
        // Input that does not match the pattern is rejected with the input as the message.
        throw new IllegalArgumentException(mediaType.toString());
    }

    /**
     * Calls {@link #contentType(CharSequence)} for each content type in {@code contentTypes}
     * 
     * @param contentTypes
     */
    static public ContentType[] contentTypes(final Iterable<String> contentTypes) {
        // Each string is parsed with contentType, so one malformed entry throws for the whole
        // call.
        final ArrayList<ContentType> ct = new ArrayList<>();
        Iterables.add(ct, Iterables.transform(contentTypes, new Transform<String, ContentType>() {
            @Override
            public ContentType apply(String x) {
                return contentType(x);
            }
        }));
        return ct.toArray(new ContentType[ct.size()]);
    }

    /**
     * Calls {@link #contentType(CharSequence)} for each content type in {@code contentTypes}
     * 
     * @param contentTypes
     */
    static public ContentType[] contentTypes(final String ... contentTypes) {
        // Null entries stay null in the result rather than throwing.
        final ContentType[] ct = new ContentType[contentTypes.length];
        for (int i=0; i<contentTypes.length; i++) {
            ct[i] = contentType(contentTypes[i]);
        }
        return ct;
    }

    /**
     * The prefix check is case-sensitive and does not parse the value.
     */
    static public boolean isMultipart(final CharSequence contentType) {
        if (!NullOrEmpty.nullOrEmpty(contentType)) {
            final String mediaType = contentType.toString();
            return mediaType.startsWith("multipart/");
        }
        return false;
    }

    /**
     * Whether any of {@code candidates} match any one of {@code types}
     * 
     * @param types
     * @param candidates
     * @return whether any of {@code candidates} match one of {@code types}
     */
    public static boolean matches(final ContentType[] types, final ContentType ... candidates) {
        // A null entry in types throws NullPointerException.
        for (final ContentType type : types) {
            if (type.matches(candidates)) {
                return true;
            }
        }
        return false;
    }

    static private Map<String, String> getParams(final Matcher m) {
        if (null == m.group(4)) {
            return Collections.EMPTY_MAP;
        }
        // Parameter values cannot contain quotes, '=', ';' or whitespace, so quoted values are not
        // parsed.
        return Regex.getMatchPairs(CONTENT_PARAM, m.group(4));
    }

    static private String toString(final String type, final String subType, final String suffix, final Map<String, String> parameters) {
        final StringBuilder b = new StringBuilder(type);
        b.append("/");
        b.append(subType);
        if (suffix!=null) {
            b.append('+');
            b.append(suffix);
        }
        if (!parameters.isEmpty()) {
            // Parameters are printed as "; k=v; k2=v2", matching the ';'-separated input form.
            b.append("; ");
            b.append(Maps.join(parameters, "=", "; "));
        }
        return b.toString();
    }

    private static final Pattern CONTENT_PARAM = Pattern.compile("\\s*([^=\\s;]*)=([^=\\s;\"]*)");
    public static final String CONTENT_TYPE_REGEXP = "^(\\w+|\\*)/([\\w\\.\\+-]+|\\*|\\*\\+\\w+)(;\\s*(.+))?$";
    private static final Pattern CONTENT_TYPE = Pattern.compile(CONTENT_TYPE_REGEXP);
    private static final long serialVersionUID = 7283805753356255882L;
}
