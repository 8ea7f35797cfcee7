/*
 * Request signing: none, token-signed and verified, or empty-token signed.
 */
package com.oblalio.colorfy.push2;

public enum PushMode {
    DISABLE,
    ENABLE,
    ENABLE_NO_TOKEN
}
