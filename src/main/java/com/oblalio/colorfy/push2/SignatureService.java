package com.oblalio.colorfy.push2;

import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 as OAuth 1.0a defines it: the key is the percent-encoded consumer secret and token
 * secret joined by "&", the signature the Base64 of the HMAC over the base string.
 */
class SignatureService implements org.scribe.services.SignatureService {

    @Override
    public String getSignature(String baseString, String apiSecret, String tokenSecret) {
        try {
            String key = percentEncode(apiSecret) + "&" + percentEncode(tokenSecret);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign", e);
        }
    }

    @Override
    public String getSignatureMethod() {
        return "HMAC-SHA1";
    }

    /**
     * RFC 3986 percent-encoding: only letters, digits and "-._~" stay as they are.
     */
    private static String percentEncode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
