// Stand-in for b.a.e.c, the OAuth 1.0a service: scribe's OAuthService, plus what scribe lacks:
// extra parameters on the request token call, token expiry (the oauth_expires_in response
// parameter, in seconds) and the check of a response's signature (the X-Signature header).
package b.a.e;

import b.a.a.a.b_2;
import b.a.d.i;
import b.a.d.k;
import b.a.d.m;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class c {
    private static final Pattern EXPIRES_IN = Pattern.compile("oauth_expires_in=(\\d+)");

    private final b_2 api;
    private final OAuthService service;
    private final String apiSecret;

    public c(b_2 api, OAuthService service, String apiSecret) {
        this.api = api;
        this.service = service;
        this.apiSecret = apiSecret;
    }

    /** Gets a request token; extra parameters that have a value go along as form fields. */
    public k a(Map<String, String> extraParams) {
        OAuthRequest request = new OAuthRequest(api.getRequestTokenVerb(), api.getRequestTokenEndpoint());
        request.addOAuthParameter(OAuthConstants.CALLBACK, OAuthConstants.OUT_OF_BAND);
        for (Map.Entry<String, String> param : extraParams.entrySet()) {
            if (param.getValue() != null) {
                request.addBodyParameter(param.getKey(), param.getValue());
            }
        }
        service.signRequest(OAuthConstants.EMPTY_TOKEN, request);
        String body = request.send().getBody();
        return withExpiry(api.getRequestTokenExtractor().extract(body));
    }

    /** Authorizes a request token: a request signed with it to the authorization url. */
    public void a(k requestToken) {
        OAuthRequest request = new OAuthRequest(Verb.POST, service.getAuthorizationUrl(requestToken));
        service.signRequest(requestToken, request);
        Response response = request.send();
        if (!response.isSuccessful()) {
            throw new OAuthException("Authorization refused: " + response.getCode() + " " + response.getBody());
        }
    }

    /** Trades an authorized request token for an access token. */
    public k a(k requestToken, m verifier) {
        return withExpiry(service.getAccessToken(requestToken, verifier));
    }

    /** Signs a request with a token (OAuth Authorization header). */
    public void a(k token, b.a.d.c request) {
        service.signRequest(token, request);
    }

    /** True when the response's X-Signature header matches the signature service's over the body. */
    public boolean a(k token, b.a.d.c request, i response) {
        String expected = api.c().a(response.b(), apiSecret, token.b());
        return expected.equals(response.a("X-Signature"));
    }

    private static k withExpiry(Token token) {
        Matcher matcher = EXPIRES_IN.matcher(token.getRawResponse());
        long expiresAt = matcher.find() ? System.currentTimeMillis() + Long.parseLong(matcher.group(1)) * 1000 : 0;
        return new k(token.getToken(), token.getSecret(), expiresAt);
    }
}
