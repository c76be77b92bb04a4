/*
 * Robolectric tests of PurchasesManager, driven through its SarbaPurchaseManager_ entry points
 * against the billing stub returned by Host.InstallStore. They cover product list loading, paid
 * and cancelled purchases, pending transactions and how they are finished, restores, and store
 * state. Every test starts with a store that sells gems and no_ads but not vip, which PRODUCTS
 * also names. A purchase stays open until Host.AnswerPurchaseScreen answers it, and that answer is
 * a cancellation unless SetPaid(true) was called. Results are checked through the calls' return
 * values and the Unity messages in Host.Messages.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.vending.billing.InAppBillingService;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasesManagerTest
{
	/**
	 * Each entry, under an arbitrary key, has ID, Name and Consumable; vip is never added to the
	 * store, so it is the invalid ID and the item the store refuses.
	 */
	static final String PRODUCTS = "{\"a\":{\"ID\":\"gems\",\"Name\":\"Gems\",\"Consumable\":true},\"b\":{\"ID\":\"no_ads\",\"Name\":\"No ads\",\"Consumable\":false},"
		+ "\"c\":{\"ID\":\"vip\",\"Name\":\"VIP\",\"Consumable\":false}}";
	
	MainActivity m_Activity;
	InAppBillingService m_Store;
	PurchasesManager m_Purchases;
	
	@Before
	public void StartWithStore() throws Exception
	{
		m_Activity = Host.StartGame().get();
		m_Store = Host.InstallStore();
		// Arguments are price, currency symbol, currency code, formatted price and description, in
		// that order.
		m_Store.AddProduct("gems", "0.99", "$", "USD", "$0.99", "100 gems");
		m_Store.AddProduct("no_ads", "1.99", "$", "USD", "$1.99", "No ads");
		m_Purchases = PurchasesManager.GetInstance();
	}
	
	Object Call(String ao_Method, Object... ao_Args) throws Exception
	{
		return Host.Call(m_Purchases, "SarbaPurchaseManager_" + ao_Method, ao_Args);
	}
	
	void Init() throws Exception
	{
		// Init returns true at once, but the product list arrives later, so each test waits for
		// its END message before using it.
		assertEquals(true, Call("Init", "Store", "key", PRODUCTS));
		Host.WaitFor("Store.NewProductListState(END)");
	}
	
	/** Buys ao_SKU, the store's screen answering; returns the receipt of a success */
	String Buy(String ao_SKU) throws Exception
	{
		assertEquals(true, Call("PurchaseProduct", ao_SKU, 1));
		Host.AnswerPurchaseScreen(m_Activity, m_Store);
		String oLast = Host.Messages().get(Host.Messages().size() - 1);
		// "Store.TransactionSuccess(" is 25 characters long, so the substring is the JSON between
		// the brackets, whose Receipt is returned; any other last message gives null.
		return oLast.startsWith("Store.TransactionSuccess(") ? new JSONObject(oLast.substring(25, oLast.length() - 1)).getString("Receipt") : null;
	}
	
	@Test
	public void productListHasTheKnownProductsAndTheUnknownIDs() throws Exception
	{
		Init();
		// Each known product merges the store's price fields with its Name from PRODUCTS, in list
		// order; vip, unknown to the store, comes as InvalidProductID just before END.
		assertEquals(Arrays.asList("Store.NewProductListState(START)",
			"Store.NewProductInformation({\"ID\":\"gems\",\"Name\":\"Gems\",\"Price\":\"0.99\",\"Currency\":\"$\",\"CurrencyCode\":\"USD\",\"FormattedCurrency\":\"$0.99\",\"Description\":\"100 gems\"})",
			"Store.NewProductInformation({\"ID\":\"no_ads\",\"Name\":\"No ads\",\"Price\":\"1.99\",\"Currency\":\"$\",\"CurrencyCode\":\"USD\",\"FormattedCurrency\":\"$1.99\",\"Description\":\"No ads\"})",
			"Store.InvalidProductID(vip)", "Store.NewProductListState(END)"), Host.Messages());
	}
	
	@Test
	public void malformedProductListIsRefused() throws Exception
	{
		// An entry with only an ID makes Init return false.
		assertEquals(false, Call("Init", "Store", "key", "{\"a\":{\"ID\":\"gems\"}}"));
	}
	
	@Test
	public void ownedConsumablesBecomePendingAtStart() throws Exception
	{
		// Both products are bought before Init, so the store already owns them when the manager
		// starts.
		m_Store.SetPaid(true);
		m_Store.PurchaseScreen(new Intent().putExtra("productId", "gems"), new Intent());
		m_Store.PurchaseScreen(new Intent().putExtra("productId", "no_ads"), new Intent());
		Init();
		assertEquals(true, Call("HasPendingTransactions"));
		// Only the consumable gems is pending and reported, once; no message carries a no_ads
		// purchase.
		assertEquals(true, Call("ProcessPendingTransactions"));
		assertEquals(1, Host.Messages().stream().filter(oMessage -> oMessage.contains("TransactionSuccess({\"ProductID\":\"gems\"")).count());
		assertEquals(0, Host.Messages().stream().filter(oMessage -> oMessage.contains("no_ads\",\"Quantity")).count());
	}
	
	@Test
	public void unpaidPurchaseIsCancelled() throws Exception
	{
		Init();
		// Unpaid, the store's screen cancels, so Buy returns null and nothing becomes pending.
		assertEquals(null, Buy("gems"));
		assertEquals("Store.TransactionCancelled(gems)", Host.Messages().get(Host.Messages().size() - 1));
		assertEquals(false, Call("HasPendingTransactions"));
	}
	
	@Test
	public void paidPurchaseIsConsumedWhenFinished() throws Exception
	{
		Init();
		m_Store.SetPaid(true);
		String oReceipt = Buy("gems");
		assertTrue(Host.Messages().contains("Store.TransactionSuccess({\"ProductID\":\"gems\",\"Quantity\":1,\"Receipt\":\"" + oReceipt + "\"})"));
		// A paid consumable stays pending after its success message until FinishTransaction gets
		// its receipt; an unknown receipt is refused with false.
		assertEquals(true, Call("HasPendingTransactions"));
		assertEquals(true, Call("ProcessPendingTransactions"));
		assertEquals(false, Call("FinishTransaction", "unknown-receipt"));
		assertEquals(true, Call("FinishTransaction", oReceipt));
		
		assertEquals("Store.PendingTransactionCompleted()", Host.Messages().get(Host.Messages().size() - 1));
		assertEquals(false, Call("HasPendingTransactions"));
		// Nothing is left after the finish, so processing returns false.
		assertEquals(false, Call("ProcessPendingTransactions"));
		// Consumed at the store: it can be bought again
		assertTrue(Buy("gems") != null);
	}
	
	@Test
	public void storeErrorFailsThePurchase() throws Exception
	{
		Init();
		// PurchaseProduct still returns true for vip; the store's ITEM_UNAVAILABLE, code 4, comes
		// back as TransactionFailed(sku;code;text).
		assertEquals(true, Call("PurchaseProduct", "vip", 1));
		assertEquals("Store.TransactionFailed(vip;4;Unable to buy item)", Host.Messages().get(Host.Messages().size() - 1));
	}
	
	@Test
	public void onePurchaseAtATime() throws Exception
	{
		// No purchase can start before Init.
		assertEquals(false, Call("PurchaseProduct", "gems", 1));
		Init();
		assertEquals(true, Call("PurchaseProduct", "gems", 1));
		// Refused while the gems screen is still open; allowed again once it has been answered.
		assertEquals(false, Call("PurchaseProduct", "no_ads", 1));
		Host.AnswerPurchaseScreen(m_Activity, m_Store);
		assertEquals(true, Call("PurchaseProduct", "no_ads", 1));
	}
	
	@Test
	public void restoreGivesOwnedNonConsumablesOnceNothingIsPending() throws Exception
	{
		Init();
		m_Store.SetPaid(true);
		String oReceipt = Buy("no_ads");
		// Restore is refused while the no_ads purchase is still pending, and accepted once it has
		// been finished; the restored transaction carries the purchase's receipt.
		assertEquals(false, Call("RestoreTransactions"));
		assertEquals(true, Call("FinishTransaction", oReceipt));
		assertEquals(true, Call("RestoreTransactions"));
		Host.WaitFor("Store.RestoreSuccess()");
		assertTrue(Host.Messages().contains("Store.RestoredTransaction({\"ProductID\":\"no_ads\",\"Quantity\":1,\"Receipt\":\"" + oReceipt + "\"})"));
	}
	
	@Test
	public void storeState() throws Exception
	{
		shadowOf((TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
		assertEquals(true, Call("Init", "Store", "key", PRODUCTS));
		// The store reports itself disabled until the product list has ended.
		assertEquals(false, Call("IsEnabled"));
		Host.WaitFor("Store.NewProductListState(END)");
		assertEquals(true, Call("IsEnabled"));
		assertEquals(true, Call("IsLoggedIn"));
		assertEquals(false, Call("Disconnect"));
		// The locale country is the SIM country set on the telephony shadow.
		assertEquals("fr", Call("GetLocaleCountry"));
	}
}
