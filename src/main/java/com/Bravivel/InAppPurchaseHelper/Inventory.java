/*
 * Filled only from inside the package, by IabHelper's inventory query, and read by callers
 * afterwards. Details are keyed by SKU, while purchases keep the store's order.
 */
package com.Bravivel.InAppPurchaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the owned purchases and the details of the known products.
 */
public class Inventory
{
	private final Map<String, SkuDetails> m_Details = new HashMap<String, SkuDetails>();
	private final List<Purchase> m_Purchases = new ArrayList<Purchase>();
	
	/**
	 * A later entry for the same SKU replaces the earlier one.
	 */
	void AddSkuDetails(SkuDetails ao_Details) { m_Details.put(ao_Details.getSku(), ao_Details); }
	void AddPurchase(Purchase ao_Purchase) { m_Purchases.add(ao_Purchase); }
	
	public boolean hasDetails(String ao_SKU) { return m_Details.containsKey(ao_SKU); }
	public SkuDetails getSkuDetails(String ao_SKU) { return m_Details.get(ao_SKU); }
	/**
	 * Returns a copy, so callers cannot change the inventory's list.
	 */
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(m_Purchases); }
}
