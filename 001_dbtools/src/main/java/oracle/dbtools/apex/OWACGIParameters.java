package oracle.dbtools.apex;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The CGI variable names the gateway sets itself for the PL/SQL web toolkit; request headers or
 * extra headers with these names are not passed on, so a client cannot supply its own values.
 */
public final class OWACGIParameters
{
    private OWACGIParameters()
    {
    }

    /**
     * Tells whether the name is one of the gateway's CGI variables, ignoring case.
     */
    public static boolean isCGIParameter(String name)
    {
        // The root locale keeps upper casing independent of the server's default locale, where
        // letters such as i can map differently.
        return name != null && NAMES.contains(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Names are stored as given, so each entry must already be upper case or isCGIParameter never
     * finds it.
     */
    private static Set<String> names(String... names)
    {
        Set<String> set = new TreeSet<>();
        for (String name : names)
        {
            set.add(name);
        }
        return set;
    }

    private static final Set<String> NAMES = names("APEX_LISTENER_VERSION", "DAD_NAME", "DOC_ACCESS_PATH", "DOCUMENT_TABLE", "GATEWAY_INTERFACE",
            "GATEWAY_IVERSION", "HTTP_ACCEPT", "HTTP_ACCEPT_CHARSET", "HTTP_ACCEPT_ENCODING", "HTTP_ACCEPT_LANGUAGE", "HTTP_COOKIE", "HTTP_HOST",
            "HTTP_IF_MODIFIED_SINCE", "HTTP_IF_NONE_MATCH", "HTTP_ORACLE_ECID", "HTTP_PORT", "HTTP_REFERER", "HTTP_USER_AGENT", "PATH_ALIAS",
            "PATH_INFO", "PLSQL_GATEWAY", "QUERY_STRING", "REMOTE_ADDR", "REMOTE_IDENT", "REMOTE_USER", "REQUEST_CHARSET", "REQUEST_IANA_CHARSET",
            "REQUEST_METHOD", "REQUEST_PROTOCOL", "REQUEST_SCHEME", "SCRIPT_NAME", "SCRIPT_PREFIX", "SERVER_NAME", "SERVER_PORT", "SERVER_PROTOCOL",
            "SERVER_SOFTWARE", "WEB_AUTHENT_PREFIX");
}
