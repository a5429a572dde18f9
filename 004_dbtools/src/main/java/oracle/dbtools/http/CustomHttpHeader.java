/*
 * Names nonstandard HTTP headers, each exposing its header text as a CharSequence so a constant
 * can be passed wherever a header name string is expected.
 */
package oracle.dbtools.http;

public enum CustomHttpHeader implements CharSequence {
  APEX_SESSION("Apex-Session"), ERROR_REASON("Error-Reason"), FRAME_OPTIONS("X-Frame-Options"), ACCEPT_FORMATTING(
      "Accept-Formatting");

  private final String text;

  private CustomHttpHeader(String text) {
    this.text = text;
  }

  public char charAt(int index) {
    return text().charAt(index);
  }

  public int length() {
    return text().length();
  }

  /**
   * Compares ignoring case, so "x-frame-options" matches FRAME_OPTIONS. A null name throws
   * NullPointerException from toString.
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
}
