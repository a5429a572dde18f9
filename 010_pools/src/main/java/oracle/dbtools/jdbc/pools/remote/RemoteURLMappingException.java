/*
 * Reports a host-mapping request to the remote configuration server that ended with a non-OK
 * status. The constructor builds its message from the status code and the host, then hands it to
 * the superclass along with the response. The log method picks its level from the same status. A
 * 404, meaning the host has no mapping, is logged as a warning. Any other status is logged as
 * severe, together with the raw response.
 */
package oracle.dbtools.jdbc.pools.remote;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebRequestException;
import oracle.dbtools.web.client.WebResponse;

public class RemoteURLMappingException extends WebRequestException {

    private final String host;

    private static final long serialVersionUID = 1006916856971208051L;

    /**
     * The loader creates this exception when the host-mapping response status is anything other
     * than 200.
     */
    protected RemoteURLMappingException(String host, WebResponse response) {
        super(message(host, response), response);
        this.host = host;
    }

    void log(Log log) {
        switch (super.response().status()) {
        case 404: // 404 means that there is no mapping
            log.warning("An attempt was made to map a host name that was not found: " + host);
            log.warning(this);
            break;
        default:
            // The full response text is logged first so that the server's reply can be read
            // alongside the exception.
            String webResponse = response().toString();
            log.severe(webResponse);
            log.severe(this);
        }
    }

    /**
     * This must be static because it runs inside the super call, before the host field is set.
     * Every message starts with the numeric status.
     */
    private final static String message(String host, WebResponse response) {
        switch (response.status()) {
        case 400:
            return "Status Code: " + response.status()
                    + " The remote configuration server rejected this mapping request, indicating it was malformed";
        case 401:
            return "Status Code: " + response.status()
                    + " The remote configuration server rejected this mapping request due to incorrect or expired credentials. Check the correct credentials are present in the configuration wallet";
        case 404:
            // Mapping not found
            return "Status Code: " + response.status()
                    + " Could not find any remote configuration for the host named: " + host + "."
                    + "Check if this host name has been provisioned";
        case 500:
            return "Status Code: " + response.status()
                    + " The remote configuration server failed to process this mapping request due an internal server error. "
                    + "Check status of the remote configuration server";
        // 502 and 504 share one message that points at a proxy sitting in front of the server.
        case 502:
        case 504:
            return "Status Code: " + response.status()
                    + " A load balancer/proxy sitting in front of the remote configuration server was not able to communicate with the remote configuration server. "
                    + "Check the status of the load balancer and the remote configuration server";
        case 503:
            return "Status Code: " + response.status()
                    + " The remote configuration server was temporarily unavailable. Check status of the remote configuration server";
        // Any status not listed above gets this generic message, including other 2xx codes and 3xx
        // codes.
        default:
            return "Status Code: " + response.status()
                    + " The remote configuration server responded with an unexpected HTTP status code";
        }
    }
}
