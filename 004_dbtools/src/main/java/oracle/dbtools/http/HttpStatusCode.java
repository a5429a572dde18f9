/*
 * Provides static helpers and integer constants for HTTP status codes. It classifies codes into
 * client or server errors, decides whether a response for a code carries a body, and maps codes to
 * reason phrases through the MESSAGES table. statusCode reads the leading number of a status
 * string such as "404 Not Found". The class is never instantiated, because it is abstract and its
 * only constructor is private.
 */
package oracle.dbtools.http;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;

public abstract class HttpStatusCode {
  private HttpStatusCode() {
  }

  public static boolean hasBody(int statusCode) {
    // Only the redirect codes 301, 302, 303 and 307, plus 304 and 204, report no body. Every other
    // value, including 1xx codes or an unknown 999, returns true.
    switch(statusCode) {
      case MOVED_PERMANENTLY:
      case FOUND:
      case SEE_OTHER:
      case NOT_MODIFIED:
      case TEMPORARY_REDIRECT:
      case NO_CONTENT:
        return false;
    }
    return true;
  }

  public static boolean isClientError(int statusCode) {
    // Both bounds are inclusive, so 404 is a client error and 500 is not.
    return (statusCode >= 400) && (statusCode <= 499);
  }

  public static boolean isError(int statusCode) {
    return (isClientError(statusCode)) || (isServerError(statusCode));
  }

  public static boolean isServerError(int statusCode) {
    return (statusCode >= 500) && (statusCode <= 599);
  }

  public static String message(int statusCode) {
    // Looks the code up in MESSAGES. For example, 404 gives "Not Found", and METHOD_NOT_ACCEPTABLE
    // (406) gives "Not Acceptable".
    return MESSAGES.get(Integer.valueOf(statusCode));
  }

  public static int statusCode(String value) {
    // A null value falls back to 200 (OK).
    int statusCode = OK;
    if (value != null) {
      // 32 is the space character. Text after the first space is ignored, so "404 Not Found"
      // yields 404. An empty string, a leading space, or a non-numeric prefix makes parseInt throw
      // NumberFormatException.
      int space = value.indexOf(32);
      if (space == -1) {
        statusCode = Integer.parseInt(value);
      }
      else {
        statusCode = Integer.parseInt(value.substring(0, space));
      }
    }
    return statusCode;
  }

  /**
   * Every constant declared below has a matching entry in MESSAGES.
   */
  public static final int ACCEPTED = 202;
  public static final int BAD_GATEWAY = 502;
  public static final int BAD_REQUEST = 400;
  public static final int CONFLICT = 409;
  public static final int CREATED = 201;
  public static final int EXPECTATION_FAILED = 417;
  public static final int FORBIDDEN = 403;
  public static final int FOUND = 302;
  public static final int GATEWAY_TIMEOUT = 504;
  public static final int GONE = 410;
  public static final int HTTP_VERSION_NOT_SUPPORTED = 505;
  public static final int INTERNAL_SERVER_ERROR = 500;
  public static final int LENGTH_REQUIRED = 411;
  public static final int METHOD_NOT_ACCEPTABLE = 406;
  public static final int METHOD_NOT_ALLOWED = 405;
  public static final int MOVED_PERMANENTLY = 301;
  public static final int MULTIPLE_CHOICES = 300;
  public static final int NO_CONTENT = 204;
  public static final int NON_AUTHORITATIVE = 203;
  public static final int NOT_FOUND = 404;
  public static final int NOT_IMPLEMENTED = 501;
  public static final int NOT_MODIFIED = 304;
  public static final int OK = 200;
  public static final int PARTIAL_CONTENT = 206;
  public static final int PAYMENT_REQUIRED = 402;
  public static final int PRECONDITION_FAILED = 412;
  public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
  public static final int REQUEST_ENTITY_TOO_LARGE = 413;
  public static final int REQUEST_TIMEOUT = 408;
  public static final int REQUESTED_RANGE_NOT_SATISFIABLE = 416;
  public static final int RESET_CONTENT = 205;
  public static final int SEE_OTHER = 303;
  public static final int SERVICE_UNAVAILABLE = 503;
  public static final int TEMPORARY_REDIRECT = 307;
  public static final int UNAUTHORIZED = 401;
  public static final int UNSUPPORTED_MEDIA_TYPE = 415;
  public static final int URI_TOO_LONG = 414;
  public static final int USE_PROXY = 305;

  /**
   * The table holds 38 entries, one for each constant in this class, keyed by the boxed status
   * code.
   */
  private static final AssociativeArray<Integer, String> MESSAGES = AssociativeArrays.builder().add(Integer.valueOf(200), "OK").add(Integer.valueOf(201), "Created").add(Integer.valueOf(202), "Accepted").add(Integer.valueOf(203), "Non-Authoritative Information").add(Integer.valueOf(204), "No Content").add(Integer.valueOf(205), "Reset Content").add(Integer.valueOf(206), "Partial Content").add(Integer.valueOf(300), "Multiple Choices").add(Integer.valueOf(301), "Moved Permanently").add(Integer.valueOf(302), "Found").add(Integer.valueOf(303), "See Other").add(Integer.valueOf(304), "Not Modified").add(Integer.valueOf(305), "Use Proxy").add(Integer.valueOf(307), "Temporary Redirect").add(Integer.valueOf(400), "Bad Request").add(Integer.valueOf(401), "Unauthorized").add(Integer.valueOf(402), "Payment Required").add(Integer.valueOf(403), "Forbidden").add(Integer.valueOf(404), "Not Found").add(Integer.valueOf(405), "Method Not Allowed").add(Integer.valueOf(406), "Not Acceptable").add(Integer.valueOf(407), "Proxy Authentication Required").add(Integer.valueOf(408), "Request Timeout").add(Integer.valueOf(409), "Conflict").add(Integer.valueOf(410), "Gone").add(Integer.valueOf(411), "Length Required").add(Integer.valueOf(412), "Precondition Failed").add(Integer.valueOf(413), "Request Entity Too Large").add(Integer.valueOf(414), "Request-URI Too Long").add(Integer.valueOf(415), "Unsupported Media Type").add(Integer.valueOf(416), "Requested Range Not Satisfiable").add(Integer.valueOf(417), "Expectation Failed").add(Integer.valueOf(500), "Internal Server Error").add(Integer.valueOf(501), "Not Implemented").add(Integer.valueOf(502), "Bad Gateway").add(Integer.valueOf(503), "Service Unavailable").add(Integer.valueOf(504), "Gateway Timeout").add(Integer.valueOf(505), "HTTP Version Not Supported").build();
}
