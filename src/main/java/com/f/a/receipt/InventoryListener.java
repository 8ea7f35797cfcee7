/*
 * Gets queryInventory's outcome on its worker thread; inventory is null on failure.
 */
package com.f.a.receipt;

public interface InventoryListener {

	public void onInventoryLoaded(BillingResult result, Inventory inventory);
}
