/*
 * Parses the product JSON once into six strings that the getters return; only productId is
 * required.
 */
package com.Bravivel.InAppPurchaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store describes them in its product JSON.
 */
public class SkuDetails
{
	private final String m_SKU, m_Price, m_CurrencySymbol, m_CurrencyCode, m_FormattedPrice, m_Description;
	
	public SkuDetails(String ao_DetailsJSON) throws JSONException
	{
		JSONObject oJSON = new JSONObject(ao_DetailsJSON);
		// getString throws JSONException when productId is missing, and IabHelper then ends the
		// inventory query with code 6.
		m_SKU = oJSON.getString("productId");
		// optString does not throw, so a product missing any of these fields still parses.
		m_Price = oJSON.optString("price");
		m_CurrencySymbol = oJSON.optString("price_currency_symbol");
		m_CurrencyCode = oJSON.optString("price_currency_code");
		m_FormattedPrice = oJSON.optString("formatted_price");
		m_Description = oJSON.optString("description");
	}
	
	public String getSku() { return m_SKU; }
	public String getPrice() { return m_Price; }
	public String getCurrencySymbol() { return m_CurrencySymbol; }
	public String getCurrencyCode() { return m_CurrencyCode; }
	public String getFormattedPrice() { return m_FormattedPrice; }
	public String getDescription() { return m_Description; }
}
