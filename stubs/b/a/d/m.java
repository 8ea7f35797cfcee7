// Stand-in for b.a.d.m, the OAuth client's verifier (oauth_verifier): scribe's Verifier.
package b.a.d;

import org.scribe.model.Verifier;

public class m extends Verifier {
    public m(String value) {
        super(value);
    }
}
