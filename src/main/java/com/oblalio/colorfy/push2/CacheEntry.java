/*
 * Per-tag cache state: new entries start stale, with no expiry.
 */
package com.oblalio.colorfy.push2;

class CacheEntry {
    public long expiresAt = -1;
    public boolean stale = true;
}
