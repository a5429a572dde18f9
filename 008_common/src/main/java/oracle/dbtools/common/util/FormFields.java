package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of a form ({@code application/x-www-form-urlencoded}) request body, in the order they
 * come. The body is read from the request's stream; when the container has already consumed it,
 * the request's parameters that do not come from the query string are taken instead.
 */
public final class FormFields implements Iterable<String>
{
    /**
     * @param request a request with a form body
     * @throws UncheckedIOException if the body cannot be read
     */
    public FormFields(HttpServletRequest request)
    {
        // The body is parsed first; the request's parameters are used only when the body gives no
        // fields at all.
        Map<String, List<String>> fields = parse(body(request), charset(request));
        if (fields.isEmpty())
        {
            fields = fromParameters(request);
        }
        this.fields = fields;
    }

    /**
     * @return the field names, in the order they first come
     */
    @Override
    public Iterator<String> iterator()
    {
        // Wrapped as unmodifiable so that remove on the iterator cannot drop a field.
        return Collections.unmodifiableSet(fields.keySet()).iterator();
    }

    /**
     * @param name a field name
     * @return its first value, or null if there is no such field
     */
    public String get(String name)
    {
        List<String> values = fields.get(name);
        // A field can have an empty value list when getParameterValues returned null; it then
        // reads as null, the same as an absent field.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String body(HttpServletRequest request)
    {
        try (InputStream in = request.getInputStream())
        {
            if (in == null)
            {
                return "";
            }
            // ISO-8859-1 maps each byte to exactly one char, so the raw bytes survive until decode
            // reads them in the request charset.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (IllegalStateException e)
        {
            // the body was already read through getReader
            return "";
        }
    }

    /**
     * A missing or unsupported request encoding falls back to UTF-8 rather than failing.
     */
    private static Charset charset(HttpServletRequest request)
    {
        String encoding = request.getCharacterEncoding();
        if (encoding != null && Charset.isSupported(encoding))
        {
            return Charset.forName(encoding);
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Splits {@code name=value&name=value} text; the body was read as ISO-8859-1 so the percent
     * decoding can use the request's charset.
     */
    private static Map<String, List<String>> parse(String body, Charset charset)
    {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        if (body.trim().isEmpty())
        {
            return fields;
        }
        for (String pair : body.trim().split("&"))
        {
            if (pair.isEmpty())
            {
                continue;
            }
            int equals = pair.indexOf('=');
            // A pair without '=' is a name with an empty value. For example, "a&b=1&b=2" gives
            // a=[""] and b=["1","2"].
            String name = decode(equals < 0 ? pair : pair.substring(0, equals), charset);
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1), charset);
            fields.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    private static String decode(String text, Charset charset)
    {
        try
        {
            // Turns the chars back into the original bytes, then reads them in the request charset
            // before percent decoding.
            byte[] raw = text.getBytes(StandardCharsets.ISO_8859_1);
            return URLDecoder.decode(new String(raw, charset), charset.name());
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // Malformed escapes such as "%G1" make URLDecoder throw; the undecoded text is kept
            // instead.
            return text;
        }
    }

    private static Map<String, List<String>> fromParameters(HttpServletRequest request)
    {
        // Query names are decoded as UTF-8. Any parameter with one of these names is left out
        // entirely, even when the body also carried it.
        Set<String> queryNames = new TreeSet<>();
        String query = request.getQueryString();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int equals = pair.indexOf('=');
                queryNames.add(decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8));
            }
        }
        Map<String, List<String>> fields = new LinkedHashMap<>();
        Enumeration<String> names = request.getParameterNames();
        // A null enumeration is treated as no parameters.
        while (names != null && names.hasMoreElements())
        {
            String name = names.nextElement();
            if (!queryNames.contains(name))
            {
                String[] values = request.getParameterValues(name);
                List<String> list = new ArrayList<>();
                if (values != null)
                {
                    Collections.addAll(list, values);
                }
                fields.put(name, list);
            }
        }
        return fields;
    }

    private final Map<String, List<String>> fields;
}
