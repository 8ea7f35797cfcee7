package com.oblalio.colorfy.push2;

import b.a.d.k;

/**
 * Every endpoint is baseUrl plus a suffix with no separator added, so a trailing slash in baseUrl
 * would give a double slash.
 */
class OAuthProvider extends b.a.a.a.b_2 {

    private final String baseUrl;

    OAuthProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String a() {
        return baseUrl + "/access_token";
    }

    @Override
    public String a(k token) {
        return baseUrl;
    }

    @Override
    public String b() {
        return baseUrl + "/request_token";
    }

    @Override
    public b.a.e.d c() {
        return new SignatureService();
    }
}
