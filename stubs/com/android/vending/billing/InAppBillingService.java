package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's in-app billing service (the store app is not here). It sells the
 * products of a catalogue that the host side hands it and answers unpaid: its purchase screen ends
 * cancelled by the user and nothing is owned, unless a test calls SetPaid(true). Paid, a purchase
 * gives a token and the product stays owned until it is consumed.
 */
public class InAppBillingService extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
	
	private final Context m_Context;
	private final Map<String, JSONObject> m_Catalogue = new LinkedHashMap<String, JSONObject>();
	/** Purchase JSON by token */
	private final Map<String, JSONObject> m_Owned = new LinkedHashMap<String, JSONObject>();
	private boolean m_Paid = false;
	
	public InAppBillingService(Context ao_Context) { m_Context = ao_Context; }
	
	public synchronized void AddProduct(String ao_SKU, String ao_Price, String ao_CurrencySymbol, String ao_CurrencyCode, String ao_FormattedPrice, String ao_Description) throws JSONException
	{
		JSONObject oProduct = new JSONObject();
		oProduct.put("productId", ao_SKU).put("type", "inapp").put("price", ao_Price).put("price_currency_symbol", ao_CurrencySymbol)
			.put("price_currency_code", ao_CurrencyCode).put("formatted_price", ao_FormattedPrice).put("description", ao_Description);
		m_Catalogue.put(ao_SKU, oProduct);
	}
	
	public synchronized void SetPaid(boolean ab_Paid) { m_Paid = ab_Paid; }
	
	@Override
	public int isBillingSupported(int ai_APIVersion, String ao_PackageName, String ao_Type)
	{
		return ai_APIVersion >= 3 && "inapp".equals(ao_Type) ? RESULT_OK : BILLING_UNAVAILABLE;
	}
	
	@Override
	public synchronized Bundle getSkuDetails(int ai_APIVersion, String ao_PackageName, String ao_Type, Bundle ao_SKUs)
	{
		Bundle oAnswer = new Bundle();
		ArrayList<String> oSKUs = ao_SKUs.getStringArrayList("ITEM_ID_LIST");
		if (oSKUs == null)
		{
			oAnswer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
			return oAnswer;
		}
		ArrayList<String> oDetails = new ArrayList<String>();
		for (String oSKU : oSKUs)
			if (m_Catalogue.containsKey(oSKU))
				oDetails.add(m_Catalogue.get(oSKU).toString());
		oAnswer.putInt("RESPONSE_CODE", RESULT_OK);
		oAnswer.putStringArrayList("DETAILS_LIST", oDetails);
		return oAnswer;
	}
	
	@Override
	public synchronized Bundle getBuyIntent(int ai_APIVersion, String ao_PackageName, String ao_SKU, String ao_Type, String ao_DeveloperPayload)
	{
		Bundle oAnswer = new Bundle();
		if (m_Catalogue.containsKey(ao_SKU) == false)
			oAnswer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		else if (OwnedToken(ao_SKU) != null)
			oAnswer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		else
		{
			Intent oScreen = new Intent("com.android.vending.billing.PURCHASE");
			oScreen.putExtra("productId", ao_SKU).putExtra("packageName", ao_PackageName).putExtra("developerPayload", ao_DeveloperPayload);
			oAnswer.putInt("RESPONSE_CODE", RESULT_OK);
			oAnswer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, oScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return oAnswer;
	}
	
	/**
	 * The purchase screen started by a buy intent: fills ao_Answer as the screen's result data and
	 * returns its result code.
	 */
	public synchronized int PurchaseScreen(Intent ao_Screen, Intent ao_Answer) throws JSONException
	{
		// Unless SetPaid(true) was called, every purchase here ends cancelled, where the real
		// store's screen lets the user choose to pay.
		if (m_Paid == false)
		{
			ao_Answer.putExtra("RESPONSE_CODE", USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		String oToken = UUID.randomUUID().toString();
		JSONObject oPurchase = new JSONObject();
		oPurchase.put("orderId", "order-" + oToken).put("packageName", ao_Screen.getStringExtra("packageName"))
			.put("productId", ao_Screen.getStringExtra("productId")).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
			.put("developerPayload", ao_Screen.getStringExtra("developerPayload")).put("purchaseToken", oToken);
		m_Owned.put(oToken, oPurchase);
		// The signature is always empty here, where the real store gives a signature of the
		// purchase data.
		ao_Answer.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", oPurchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
		return Activity.RESULT_OK;
	}
	
	@Override
	public synchronized Bundle getPurchases(int ai_APIVersion, String ao_PackageName, String ao_Type, String ao_ContinuationToken)
	{
		Bundle oAnswer = new Bundle();
		ArrayList<String> oSKUs = new ArrayList<String>(), oData = new ArrayList<String>(), oSignatures = new ArrayList<String>();
		// Every owned purchase comes back in one answer, with no continuation token and the type
		// ignored, where the real store pages long lists.
		for (JSONObject oPurchase : m_Owned.values())
		{
			oSKUs.add(oPurchase.optString("productId"));
			oData.add(oPurchase.toString());
			oSignatures.add("");
		}
		oAnswer.putInt("RESPONSE_CODE", RESULT_OK);
		oAnswer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", oSKUs);
		oAnswer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", oData);
		oAnswer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", oSignatures);
		return oAnswer;
	}
	
	@Override
	public synchronized int consumePurchase(int ai_APIVersion, String ao_PackageName, String ao_PurchaseToken)
	{
		return m_Owned.remove(ao_PurchaseToken) != null ? RESULT_OK : ITEM_NOT_OWNED;
	}
	
	private String OwnedToken(String ao_SKU)
	{
		for (Map.Entry<String, JSONObject> oEntry : m_Owned.entrySet())
			if (ao_SKU.equals(oEntry.getValue().optString("productId")))
				return oEntry.getKey();
		return null;
	}
}
