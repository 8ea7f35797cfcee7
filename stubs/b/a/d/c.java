// Stand-in for b.a.d.c, the OAuth client's request: scribe's OAuthRequest under the client's names.
package b.a.d;

import java.util.concurrent.TimeUnit;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;

public class c extends OAuthRequest {
    public c(l verb, String url) {
        super(Verb.valueOf(verb.name()), url);
    }

    /** Adds a header. */
    public void b(String name, String value) {
        addHeader(name, value);
    }

    /** Sets the raw body. */
    public void a(String body) {
        addPayload(body);
    }

    /** Adds a form field to the body. */
    public void c(String name, String value) {
        addBodyParameter(name, value);
    }

    public void a(g contentType) {
        addHeader("Content-Type", contentType.value);
    }

    /** Connect timeout. */
    public void a(int duration, TimeUnit unit) {
        setConnectTimeout(duration, unit);
    }

    /** Read timeout. */
    public void b(int duration, TimeUnit unit) {
        setReadTimeout(duration, unit);
    }

    /** Whether redirects are followed. */
    public void a(boolean follow) {
        setFollowRedirects(follow);
    }

    /** Sends the request. */
    public i c() {
        return new i(send());
    }

    /** The url with its query string. */
    public String g() {
        return getCompleteUrl();
    }

    public l k() {
        return l.valueOf(getVerb().name());
    }
}
