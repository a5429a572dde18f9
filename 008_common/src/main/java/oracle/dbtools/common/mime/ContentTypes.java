package oracle.dbtools.common.mime;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Abstraction to provide content type mapping for path names.
 */
public interface ContentTypes {

    /**
     * Returns the content type for path or {@code null} if no content type could be determined.
     * 
     * @param path
     * @return the content type related to {@code path} or {@code null} if no content type could be determined
     */
    public ContentType contentTypeForPath(final CharSequence path);


    /**
     * Throws IllegalArgumentException for a non-null value that does not parse; null is simply not
     * textual.
     */
    static public boolean isTextual(final CharSequence contentType) {
        boolean isTextual = false;
        if (contentType != null) {
            final ContentType actual = ContentType.contentType(contentType);
            for (final ContentType textual : TEXTUAL_CONTENT_TYPES) {
                if (actual.matches(textual)) {
                    isTextual = true;
                    break;
                }
            }
        }
        return isTextual;
    }

    /**
     * Initialised when the interface loads; a typo in any literal here would fail that load.
     */
    ContentType ANY_JSON = ContentType.contentType("*/*+json");
    ContentType ANY_TEXT = ContentType.contentType("text/*");
    ContentType ANY_XML = ContentType.contentType("*/*+xml");
    ContentType CSV = ContentType.contentType("text/csv");
    ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");
    ContentType JSON = ContentType.contentType("application/json");
    ContentType OPEN_API_JSON = ContentType.contentType("application/openapi+json");
    ContentType OPEN_API_V3_JSON = ContentType.contentType("application/vnd.oai.openapi+json;version=3.0");
    ContentType QUERY_FILTER = ContentType.contentType("application/vnd.oracle.resource+json;type=filter-form");
    /**
     * Because matches checks candidate parameters, a candidate of STREAM only matches types that
     * also carry charset=UTF-8.
     */
    ContentType STREAM = ContentType.contentType("application/octet-stream;charset=UTF-8");
    ContentType TEXT = ContentType.contentType("text/plain");
    ContentType UNKNOWN = ContentType.contentType("content/unknown");
    ContentType XML = ContentType.contentType("text/xml");

    /**
     * Insertion order fixes the order isTextual tests the candidates; the result depends only on
     * whether any one matches.
     */
    Set<ContentType> TEXTUAL_CONTENT_TYPES = Stream
            .of(ANY_TEXT, ANY_JSON, ANY_XML, FORM_DATA, JSON, XML, CSV)
            .collect(Collectors.toCollection(LinkedHashSet::new));
}
