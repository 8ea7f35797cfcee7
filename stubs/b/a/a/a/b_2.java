// Stand-in for b.a.a.a.b_2, the OAuth client's API base (endpoints and signature service of one
// OAuth 1.0a server): scribe's DefaultApi10a under the client's names.
package b.a.a.a;

import b.a.d.k;
import b.a.e.d;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.services.SignatureService;

public abstract class b_2 extends DefaultApi10a {

    /** The access token endpoint. */
    public abstract String a();

    /** The authorization url for a request token. */
    public abstract String a(k token);

    /** The request token endpoint. */
    public abstract String b();

    public abstract d c();

    @Override
    public String getAccessTokenEndpoint() {
        return a();
    }

    @Override
    public String getAuthorizationUrl(Token token) {
        return a((k) token);
    }

    @Override
    public String getRequestTokenEndpoint() {
        return b();
    }

    @Override
    public SignatureService getSignatureService() {
        final d service = c();
        return new SignatureService() {
            @Override
            public String getSignature(String baseString, String apiSecret, String tokenSecret) {
                return service.a(baseString, apiSecret, tokenSecret);
            }

            @Override
            public String getSignatureMethod() {
                return service.a();
            }
        };
    }
}
