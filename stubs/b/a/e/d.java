// Stand-in for b.a.e.d, the OAuth client's signature service: makes oauth_signature over a base
// string; the API base (b.a.a.a.b_2) hands it to scribe as its SignatureService.
package b.a.e;

public interface d {
    /** The signature of baseString under the consumer secret and the token secret. */
    String a(String baseString, String apiSecret, String tokenSecret);

    /** The oauth_signature_method name. */
    String a();
}
