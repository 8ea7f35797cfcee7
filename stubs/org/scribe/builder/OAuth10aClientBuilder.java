// Stand-in for the OAuth client's service builder: scribe's ServiceBuilder, building the client
// OAuth10aClient.
package org.scribe.builder;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.oauth.OAuth10aClient;

public class OAuth10aClientBuilder {
    private final ServiceBuilder builder = new ServiceBuilder();
    private DefaultApi10a api;
    private String apiSecret;

    /** The API to talk to. */
    public OAuth10aClientBuilder provider(DefaultApi10a api) {
        this.api = api;
        builder.provider(api);
        return this;
    }

    /** The consumer key. */
    public OAuth10aClientBuilder apiKey(String apiKey) {
        builder.apiKey(apiKey);
        return this;
    }

    /** The consumer secret. */
    public OAuth10aClientBuilder apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        builder.apiSecret(apiSecret);
        return this;
    }

    public OAuth10aClient build() {
        return new OAuth10aClient(api, builder.build(), apiSecret);
    }
}
