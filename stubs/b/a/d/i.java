// Stand-in for b.a.d.i, the OAuth client's HTTP response: scribe's Response plus a corrupted flag
// that the caller sets when the response signature does not match.
package b.a.d;

import java.util.Map;

import org.scribe.model.Response;

public class i {
    private final Response response;
    private boolean corrupted;

    i(Response response) {
        this.response = response;
    }

    /** True for a 2xx or 3xx status. */
    public boolean a() {
        return response.isSuccessful();
    }

    public String b() {
        return response.getBody();
    }

    public int d() {
        return response.getCode();
    }

    public String e() {
        return response.getMessage();
    }

    /** The header's value, its name matched without regard to case; null when absent. */
    public String a(String name) {
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    public void f() {
        corrupted = true;
    }

    public boolean g() {
        return corrupted;
    }
}
