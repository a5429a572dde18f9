/*
 * Lists standard HTTP header names, each usable directly as a CharSequence that delegates to its
 * header text. Each constant also records whether the header may carry more than one value.
 * Callers test incoming names with matches and read the flag through multipleValues.
 */
package oracle.dbtools.http;

public enum HttpHeader implements CharSequence {
  /**
   * The second argument, where present, marks a header as allowing multiple values. For example,
   * ACCEPT and SET_COOKIE are flagged, and CONTENT_TYPE is not. The REFERRER constant keeps the
   * protocol's single-r "Referer" spelling as its text.
   */
  ACCEPT("Accept", true), ACCEPT_CHARSET("Accept-Charset"), ACCEPT_ENCODING(
      "Accept-Encoding"), ACCEPT_LANGUAGE("Accept-Language", true), ALLOW("Allow", true), AUTHORIZATION(
          "Authorization"), CONTENT_DISPOSITION("Content-Disposition"), CONTENT_LANGUAGE(
              "Content-Language", true), CONTENT_LENGTH("Content-Length"), CONTENT_LOCATION(
                  "Content-Location"), CONTENT_TYPE("Content-Type"), COOKIE("Cookie", true), ETAG(
                      "ETag"), IF_MATCH("If-Match"), IF_MODIFIED_SINCE("If-Modified-Since"), IF_NONE_MATCH(
                          "If-None-Match"), LAST_MODIFIED("Last-Modified"), LOCATION("Location"), REFERRER(
                              "Referer"), SERVER("Server", true), SET_COOKIE("Set-Cookie", true), VARY(
                                  "Vary", true), WWW_AUTHENTICATE("WWW-Authenticate", true);

  private final String text;

  private final boolean multipleValues;

  /** Header that carries a single value. */
  private HttpHeader(String text) {
    this(text, false);
  }

  private HttpHeader(String text, boolean multipleValues) {
    this.text = text;
    this.multipleValues = multipleValues;
  }

  public char charAt(int index) {
    return text().charAt(index);
  }

  public int length() {
    return text().length();
  }

  /**
   * Header names are compared case-insensitively, so "content-type" matches CONTENT_TYPE. A null
   * name throws NullPointerException.
   */
  public boolean matches(CharSequence name) {
    return text().equalsIgnoreCase(name.toString());
  }

  public CharSequence subSequence(int start, int end) {
    return text().subSequence(start, end);
  }

  public String text() {
    return this.text;
  }

  public String toString() {
    return text();
  }

  /**
   * Constants built with the one-argument constructor report false here.
   */
  public boolean multipleValues() {
    return this.multipleValues;
  }
}
