package oracle.dbtools.http.servlet;

/**
 * A request that has already read its form body, so copies of it share the parsed body instead of
 * reading the stream again.
 */
interface HasFormBody
{
    /**
     * The parsed body, which copies share instead of reading the stream again.
     */
    FormBody formBody();
}
