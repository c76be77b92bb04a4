/*
 * Parses the purchase JSON once and keeps only the product id and the purchase token. A missing
 * one makes the constructor throw JSONException, which IabHelper turns into an error result.
 */
package com.Bravivel.InAppPurchaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in its purchase data JSON.
 */
public class Purchase
{
	private final String m_SKU, m_Token;
	
	public Purchase(String ao_PurchaseJSON) throws JSONException
	{
		JSONObject oJSON = new JSONObject(ao_PurchaseJSON);
		m_SKU = oJSON.getString("productId");
		m_Token = oJSON.getString("purchaseToken");
	}
	
	public String getSku() { return m_SKU; }
	public String getToken() { return m_Token; }
}
