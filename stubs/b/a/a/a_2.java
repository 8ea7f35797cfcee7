// Stand-in for b.a.a.a_2, the OAuth client's service builder: scribe's ServiceBuilder, building
// the service b.a.e.c.
package b.a.a;

import b.a.a.a.b_2;
import b.a.e.c;

import org.scribe.builder.ServiceBuilder;

public class a_2 {
    private final ServiceBuilder builder = new ServiceBuilder();
    private b_2 api;
    private String apiSecret;

    /** The API to talk to. */
    public a_2 a(b_2 api) {
        this.api = api;
        builder.provider(api);
        return this;
    }

    /** The consumer key. */
    public a_2 a(String apiKey) {
        builder.apiKey(apiKey);
        return this;
    }

    /** The consumer secret. */
    public a_2 b(String apiSecret) {
        this.apiSecret = apiSecret;
        builder.apiSecret(apiSecret);
        return this;
    }

    public c a() {
        return new c(api, builder.build(), apiSecret);
    }
}
