package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.URLEncoding;

/**
 * A URI template such as {@code /emp/{id}} or {@code /emp?name={name}}. Each {@code {name}}
 * matches text up to the next '/', '?' or '&amp;'. A template without a query string matches the
 * path of a request whatever its query string; one with a query string must match both.
 */
class URITemplateImpl
{
    /**
     * @param priority the priority of the template; it only orders patterns, which the pattern
     *            holding the template does
     */
    URITemplateImpl(String template, int priority)
    {
        this.template = template;
        // Whether the template has a '?' decides whether the request's query string must match too
        // (see subject).
        this.withQuery = template.indexOf('?') != -1;
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < template.length())
        {
            int open = template.indexOf('{', i);
            int close = open == -1 ? -1 : template.indexOf('}', open);
            if (open == -1 || close == -1)
            {
                // With no complete "{...}" left, the rest is quoted as literal text, an unpaired
                // '{' included.
                regex.append(Pattern.quote(template.substring(i)));
                break;
            }
            if (open > i)
            {
                regex.append(Pattern.quote(template.substring(i, open)));
            }
            // Names are trimmed, so "{ id }" names id. The i-th name is read from group i + 1.
            names.add(template.substring(open + 1, close).trim());
            // A value may be empty and stops before '/', '?' or '&'. "/emp/{id}" against "/emp/7"
            // gives id = 7.
            regex.append("([^/?&]*)");
            i = close + 1;
        }
        this.names = Collections.unmodifiableList(names);
        this.regex = Pattern.compile(regex.toString());
    }

    /**
     * The values of the template's parameters in the text, in template order; empty when the text
     * does not match.
     */
    Map<String, String> decode(boolean decode, String pathAndQueryString)
    {
        Map<String, String> values = new LinkedHashMap<>();
        // matches() needs the whole subject to match, not just a prefix.
        Matcher matcher = regex.matcher(subject(pathAndQueryString));
        if (matcher.matches())
        {
            for (int i = 0; i < names.size(); ++i)
            {
                String value = matcher.group(i + 1);
                values.put(names.get(i), decode ? URLEncoding.decode(value) : value);
            }
        }
        // Keyed by name, so a repeated name keeps its last value.
        return values;
    }

    boolean matches(String pathAndQueryString)
    {
        return regex.matcher(subject(pathAndQueryString)).matches();
    }

    @Override
    public String toString()
    {
        return template;
    }

    private String subject(String pathAndQueryString)
    {
        if (withQuery)
        {
            return pathAndQueryString;
        }
        int question = pathAndQueryString.indexOf('?');
        // Without a query in the template the query string is cut off, so "/emp/7?x=1" is matched
        // as "/emp/7".
        return question == -1 ? pathAndQueryString : pathAndQueryString.substring(0, question);
    }

    private final List<String> names;
    private final Pattern regex;
    private final String template;
    private final boolean withQuery;
}
