/*
 * An empty interface that declares no methods at all.
 */
package com.f.a.receipt;

public interface ConnectionListener {

}
