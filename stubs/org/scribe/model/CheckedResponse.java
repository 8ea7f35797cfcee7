// Stand-in for the OAuth client's HTTP response, which scribe 1.3.7 lacks: scribe's Response plus
// a corrupted flag that the caller sets when the response signature does not match.
package org.scribe.model;

import java.util.Map;

public class CheckedResponse {
    private final Response response;
    private boolean corrupted;

    public CheckedResponse(Response response) {
        this.response = response;
    }

    /** True for a 2xx or 3xx status. */
    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public String getBody() {
        return response.getBody();
    }

    public int getCode() {
        return response.getCode();
    }

    public String getMessage() {
        return response.getMessage();
    }

    /** The header's value, its name matched without regard to case; null when absent. */
    public String getHeader(String name) {
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    public void markCorrupted() {
        corrupted = true;
    }

    public boolean isCorrupted() {
        return corrupted;
    }
}
