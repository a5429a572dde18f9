package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with named parameters written {@code {name}}, e.g. {@code "{status}.html"}. Encoding
 * replaces each parameter that is given a value; parameters without a value stay as they are.
 * Subclasses may use another parameter syntax by overriding {@link #getParameters(String)} and
 * {@link #substituteValue(String, String, String)}.
 */
public class Template
{
    public Template(final String template)
    {
        this.template = template;
    }

    /**
     * Encodes with the values given as name, value pairs.
     */
    public String encode(final String... parameterPairs)
    {
        final Map<String, String> values = new LinkedHashMap<>();
        if (parameterPairs != null)
        {
            // Names and values alternate; a trailing name without a value is ignored, and a
            // repeated name keeps its last value.
            for (int i = 0; i + 1 < parameterPairs.length; i += 2)
            {
                values.put(parameterPairs[i], parameterPairs[i + 1]);
            }
        }
        return encode(values);
    }

    /**
     * Encodes with the values of the map; a null value leaves its parameter as it is. Each value is
     * substituted under its own name, so that {@link #substituteValue(String, String, String)}
     * decides which placeholders the name stands for (e.g. regardless of case).
     */
    public String encode(final Map<String, ?> values)
    {
        String text = template;
        if (values == null || values.isEmpty())
        {
            return text;
        }
        // Substitutions run in map order on the already substituted text, so a value that contains
        // a later entry's {name} is replaced as well.
        for (final Map.Entry<String, ?> value : values.entrySet())
        {
            if (value.getValue() != null)
            {
                text = substituteValue(text, value.getKey(), value.getValue().toString());
            }
        }
        return text;
    }

    /**
     * The names of the parameters, in order of first appearance, each once.
     */
    public List<String> parameters()
    {
        // Computed on first use and kept, since the template text never changes.
        if (parameters == null)
        {
            final List<String> unique = new ArrayList<>();
            for (final String parameter : getParameters(template))
            {
                if (!unique.contains(parameter))
                {
                    unique.add(parameter);
                }
            }
            parameters = Collections.unmodifiableList(unique);
        }
        return parameters;
    }

    @Override
    public String toString()
    {
        return template;
    }

    /**
     * The parameter names found in the text, in order, one for each occurrence.
     */
    protected List<String> getParameters(final String template)
    {
        final List<String> found = new ArrayList<>();
        // A name is one or more characters without braces: "{}" is no parameter, and "{{a}}"
        // yields a. Example: "{status}.html" yields status.
        final Matcher m = PARAMETER.matcher(template);
        while (m.find())
        {
            found.add(m.group(1));
        }
        return found;
    }

    /**
     * Replaces every occurrence of the parameter in the text by the value.
     */
    protected String substituteValue(final String text, final String parameter, final String value)
    {
        // Literal replacement, not a regex, so names and values containing $ or \ need no
        // escaping.
        return text.replace("{" + parameter + "}", value);
    }

    private List<String> parameters;

    private final String template;

    private static final Pattern PARAMETER = Pattern.compile("\\{([^{}]+)\\}");
}
