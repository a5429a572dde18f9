package oracle.dbtools.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes and normalizes {@code Content-Disposition} headers (RFC 6266). A file name that is not
 * plain ASCII, or that holds quotes or backslashes, is given twice: as an ASCII stand-in in
 * {@code filename} and exactly, percent encoded in UTF-8, in {@code filename*}.
 */
public final class ContentDisposition
{
    private ContentDisposition()
    {
    }

    /**
     * Sets an {@code attachment} header naming the file the content should be saved as.
     *
     * @param response the response
     * @param fileName the file name
     */
    public static void contentDispositionAttachmentHeader(HttpServletResponse response, String fileName)
    {
        // setHeader replaces any Content-Disposition already set on the response.
        response.setHeader(HttpHeader.CONTENT_DISPOSITION.text(), "attachment; " + fileNameParameters(fileName));
    }

    /**
     * Rewrites a header value so its file name is sent safely, keeping the disposition type and any
     * other parameters; a value with no file name is returned trimmed.
     *
     * @param value a {@code Content-Disposition} header value, for example
     *            {@code attachment; filename="r\u00e9sum\u00e9.pdf"}
     * @return the normalized value
     */
    public static CharSequence normalize(String value)
    {
        if (value == null)
        {
            return "";
        }
        List<String> parts = split(value);
        // Only a blank value gives no parts, and it comes back as an empty string.
        if (parts.isEmpty())
        {
            return value.trim();
        }
        // The first part is the disposition type, kept as written.
        StringBuilder normalized = new StringBuilder(parts.get(0).trim());
        String fileName = null;
        List<String> others = new ArrayList<>();
        for (String part : parts.subList(1, parts.size()))
        {
            int equals = part.indexOf('=');
            // Parameters without '=' are dropped.
            if (equals < 0)
            {
                continue;
            }
            String name = part.substring(0, equals).trim();
            String parameterValue = part.substring(equals + 1).trim();
            if ("filename".equalsIgnoreCase(name))
            {
                fileName = unquote(parameterValue);
            }
            else if ("filename*".equalsIgnoreCase(name))
            {
                // A filename* that cannot be decoded is ignored rather than used raw.
                String decoded = decodeExtended(parameterValue);
                if (decoded != null)
                {
                    fileName = decoded;
                }
            }
            else
            {
                // Other parameters keep their order and their value text, and they are written
                // before the file name.
                others.add(name + "=" + parameterValue);
            }
        }
        for (String other : others)
        {
            normalized.append("; ").append(other);
        }
        if (fileName != null)
        {
            normalized.append("; ").append(fileNameParameters(fileName));
        }
        // The file name, taken from either parameter, is written afresh by fileNameParameters.
        return normalized;
    }

    private static String fileNameParameters(String fileName)
    {
        // A null name gives filename="".
        String name = fileName == null ? "" : fileName;
        StringBuilder ascii = new StringBuilder();
        boolean plain = true;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Control characters, DEL, non-ASCII characters, '"' and '\' become '_'. For example,
            // "résumé.pdf" gives filename="r_sum_.pdf" plus filename*=UTF-8''r%C3%A9sum%C3%A9.pdf.
            // A surrogate pair gives two underscores.
            if (c < 0x20 || c >= 0x7f || c == '"' || c == '\\')
            {
                plain = false;
                ascii.append('_');
            }
            else
            {
                ascii.append(c);
            }
        }
        StringBuilder parameters = new StringBuilder("filename=\"").append(ascii).append('"');
        if (!plain)
        {
            parameters.append("; filename*=UTF-8''").append(encode(name));
        }
        return parameters.toString();
    }

    /**
     * Percent encodes all but the RFC 5987 attribute characters.
     */
    private static String encode(String text)
    {
        StringBuilder encoded = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
        {
            // Bytes are signed, so the mask keeps values in 0 to 255; 0xC3 would otherwise be
            // negative.
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "!#$&+-.^_`|~".indexOf(c) >= 0)
            {
                encoded.append((char) c);
            }
            else
            {
                // Each byte becomes two upper case hex digits: a space, 0x20, becomes %20.
                encoded.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return encoded.toString();
    }

    /**
     * Decodes a {@code charset'language'percent-encoded} value; null if it is not one.
     */
    private static String decodeExtended(String value)
    {
        int first = value.indexOf('\'');
        // Both apostrophes are required; the language between them is skipped.
        int second = first < 0 ? -1 : value.indexOf('\'', first + 1);
        if (second < 0)
        {
            return null;
        }
        String charset = value.substring(0, first);
        String encoded = value.substring(second + 1);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); i++)
        {
            char c = encoded.charAt(i);
            if (c == '%')
            {
                // A '%' must be followed by two more characters.
                if (i + 2 >= encoded.length())
                {
                    return null;
                }
                int high = Character.digit(encoded.charAt(i + 1), 16);
                int low = Character.digit(encoded.charAt(i + 2), 16);
                if (high < 0 || low < 0)
                {
                    return null;
                }
                bytes.write(high << 4 | low);
                i += 2;
            }
            else
            {
                bytes.write(c);
            }
        }
        try
        {
            // An empty charset is read as UTF-8, and an unsupported one gives null.
            return new String(bytes.toByteArray(), charset.isEmpty() ? "UTF-8" : charset);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return null;
        }
    }

    private static String unquote(String value)
    {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
            StringBuilder text = new StringBuilder();
            for (int i = 1; i < value.length() - 1; i++)
            {
                char c = value.charAt(i);
                // A backslash escapes the next character, except one right before the closing
                // quote, which is kept as is.
                if (c == '\\' && i + 1 < value.length() - 1)
                {
                    c = value.charAt(++i);
                }
                text.append(c);
            }
            return text.toString();
        }
        return value;
    }

    /**
     * Splits a header value at the semicolons outside quoted strings.
     */
    private static List<String> split(String value)
    {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
            }
            else if (c == '\\' && quoted && i + 1 < value.length())
            {
                // The escape and the escaped character are kept together, so an escaped quote does
                // not close the quoted string.
                part.append(c).append(value.charAt(++i));
                continue;
            }
            if (c == ';' && !quoted)
            {
                parts.add(part.toString());
                part.setLength(0);
            }
            else
            {
                part.append(c);
            }
        }
        // A blank final part is dropped, so "attachment;" yields a single part.
        if (part.toString().trim().length() > 0)
        {
            parts.add(part.toString());
        }
        return parts;
    }
}
