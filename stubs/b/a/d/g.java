// Stand-in for b.a.d.g, the OAuth client's request content types (the Content-Type header value).
package b.a.d;

public enum g {
    CONTENT_JSON("application/json"),
    CONTENT_URL_FORM("application/x-www-form-urlencoded");

    final String value;

    g(String value) {
        this.value = value;
    }
}
