/*
 * Gets startSetup's outcome; code 0 means billing is supported.
 */
package com.f.a.receipt;

public interface SetupListener {

	public void onSetupFinished(BillingResult result);
}
