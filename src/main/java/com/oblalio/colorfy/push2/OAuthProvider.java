/*
 * Points the OAuth 1.0a client at the configured base url. Request and access tokens come from
 * base/request_token and base/access_token, authorization uses the bare base url for any token,
 * and signing uses this package's SignatureService.
 */
package com.oblalio.colorfy.push2;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

class OAuthProvider extends DefaultApi10a {

    private final String baseUrl;

    OAuthProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return baseUrl + "/access_token";
    }

    @Override
    public String getAuthorizationUrl(Token token) {
        return baseUrl;
    }

    @Override
    public String getRequestTokenEndpoint() {
        return baseUrl + "/request_token";
    }

    @Override
    public org.scribe.services.SignatureService getSignatureService() {
        return new SignatureService();
    }
}
