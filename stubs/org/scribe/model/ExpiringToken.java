// Stand-in for the OAuth client's token, which scribe 1.3.7 lacks: scribe's Token plus its expiry
// time in epoch milliseconds (0 or below: never expires).
package org.scribe.model;

public class ExpiringToken extends Token {
    private final long expiresAt;

    public ExpiringToken(String token, String secret, long expiresAt) {
        super(token, secret);
        this.expiresAt = expiresAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        return expiresAt > 0 && expiresAt <= System.currentTimeMillis();
    }
}
