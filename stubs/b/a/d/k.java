// Stand-in for b.a.d.k, the OAuth client's token: scribe's Token plus its expiry time in epoch
// milliseconds (0 or below: never expires).
package b.a.d;

import org.scribe.model.Token;

public class k extends Token {
    private final long expiresAt;

    public k(String token, String secret, long expiresAt) {
        super(token, secret);
        this.expiresAt = expiresAt;
    }

    public String a() {
        return getToken();
    }

    public String b() {
        return getSecret();
    }

    public long c() {
        return expiresAt;
    }

    public boolean d() {
        return expiresAt > 0 && expiresAt <= System.currentTimeMillis();
    }
}
