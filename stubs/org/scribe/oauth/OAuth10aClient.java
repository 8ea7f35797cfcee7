// Stand-in for the OAuth client's OAuth 1.0a service: scribe's OAuthService, plus what scribe
// lacks: extra parameters on the request token call, token expiry (the oauth_expires_in response
// parameter, in seconds) and the check of a response's signature (the X-Signature header).
package org.scribe.oauth;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.CheckedResponse;
import org.scribe.model.ExpiringToken;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;

public class OAuth10aClient {
    private static final Pattern EXPIRES_IN = Pattern.compile("oauth_expires_in=(\\d+)");

    private final DefaultApi10a api;
    private final OAuthService service;
    private final String apiSecret;

    public OAuth10aClient(DefaultApi10a api, OAuthService service, String apiSecret) {
        this.api = api;
        this.service = service;
        this.apiSecret = apiSecret;
    }

    /** Gets a request token; extra parameters that have a value go along as form fields. */
    public ExpiringToken getRequestToken(Map<String, String> extraParams) {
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
    public void authorize(Token requestToken) {
        OAuthRequest request = new OAuthRequest(Verb.POST, service.getAuthorizationUrl(requestToken));
        service.signRequest(requestToken, request);
        Response response = request.send();
        if (!response.isSuccessful()) {
            throw new OAuthException("Authorization refused: " + response.getCode() + " " + response.getBody());
        }
    }

    /** Trades an authorized request token for an access token. */
    public ExpiringToken getAccessToken(Token requestToken, Verifier verifier) {
        return withExpiry(service.getAccessToken(requestToken, verifier));
    }

    /** Signs a request with a token (OAuth Authorization header). */
    public void signRequest(Token token, OAuthRequest request) {
        service.signRequest(token, request);
    }

    /** True when the response's X-Signature header matches the signature service's over the body. */
    public boolean verifyResponse(Token token, OAuthRequest request, CheckedResponse response) {
        String expected = api.getSignatureService().getSignature(response.getBody(), apiSecret, token.getSecret());
        return expected.equals(response.getHeader("X-Signature"));
    }

    private static ExpiringToken withExpiry(Token token) {
        Matcher matcher = EXPIRES_IN.matcher(token.getRawResponse());
        long expiresAt = matcher.find() ? System.currentTimeMillis() + Long.parseLong(matcher.group(1)) * 1000 : 0;
        return new ExpiringToken(token.getToken(), token.getSecret(), expiresAt);
    }
}
