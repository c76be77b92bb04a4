/*
 * startSetup binds to the billing service, and onServiceConnected stores the service and reports
 * whether billing is supported. Every later call reads m_Service and answers with code 3 while it
 * is null, so setup must have connected first. Inventory queries run on their own thread and post
 * their result through the main looper. A purchase pairs launchPurchaseFlow, which records a
 * request code and a listener, with handleActivityResult, which takes both once the store's screen
 * answers. consume is synchronous and reports failure by throwing IabException.
 */
package com.Bravivel.InAppPurchaseHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.Bravivel.MainActivity;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3): binds to it, asks whether billing is
 * supported, queries owned purchases and product details, starts the store's purchase screen and
 * reads its answer, and consumes purchases.
 */
public class IabHelper
{
	/**
	 * Debug lines are logged under this tag through MainActivity.Log.
	 */
	static final String LOGNAME = "IabHelper";
	
	/**
	 * This API level is passed in every call to the billing service.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	
	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult ao_Result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult ao_Result, Inventory ao_Inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult ao_Result, Purchase ao_Purchase); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase ao_Purchase, IabResult ao_Result); }
	
	private final Context m_Context;
	/**
	 * Bound to the main looper, so inventory answers reach their listener on the UI thread
	 * whichever thread ran the query.
	 */
	private final Handler m_UIHandler = new Handler(Looper.getMainLooper());
	private boolean m_DebugLog = false;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, queries,
	 * purchases and consumes answer with code 3.
	 */
	private IInAppBillingService m_Service = null;
	private ServiceConnection m_ServiceConnection = null;
	
	/**
	 * Zero until the first purchase flow; together with m_PurchaseListener it tells
	 * handleActivityResult which activity result belongs to the flow.
	 */
	private int m_PurchaseRequestCode;
	/**
	 * Non-null only while a purchase screen is open; handleActivityResult takes it and sets it
	 * back to null.
	 */
	private OnIabPurchaseFinishedListener m_PurchaseListener = null;
	
	/**
	 * ao_PublicKey is the application's key at the store; purchases are taken as the store gives
	 * them and no signature is checked with it.
	 */
	public IabHelper(Context ao_Context, String ao_PublicKey)
	{
		// The application context is kept rather than the caller's, so the helper holds no
		// activity.
		m_Context = ao_Context.getApplicationContext();
	}
	
	public void enableDebugLogging(boolean ab_Enable) { m_DebugLog = ab_Enable; }
	
	private void LogDebug(String ao_Message)
	{
		// Debug logging is off by default, and when it is on it needs MainActivity's instance.
		if (m_DebugLog)
			MainActivity.GetInstance().Log(LOGNAME, ao_Message);
	}
	
	/**
	 * Binds to the store's billing service; the listener is told once the service answered whether
	 * in-app billing is supported, or at once when the service is missing.
	 */
	public void startSetup(final OnIabSetupFinishedListener ao_Listener)
	{
		m_ServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName ao_Name, IBinder ao_Service)
			{
				LogDebug("Billing service connected");
				m_Service = IInAppBillingService.Stub.asInterface(ao_Service);
				int iResponse;
				try
				{
					// Asked once per connection; a remote failure counts as code 6.
					iResponse = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException ao_Exception)
				{
					iResponse = BILLING_RESPONSE_RESULT_ERROR;
				}
				// Any non-zero code, the 6 above included, is reported as billing not supported.
				ao_Listener.onIabSetupFinished(iResponse == BILLING_RESPONSE_RESULT_OK ? new IabResult(iResponse, "Setup successful")
					: new IabResult(iResponse, "In-app billing not supported"));
			}
			
			@Override
			public void onServiceDisconnected(ComponentName ao_Name)
			{
				LogDebug("Billing service disconnected");
				// Until the service connects again, later calls answer with code 3.
				m_Service = null;
			}
		};
		
		// The bind intent names both the action and the package; Host.InstallStore registers the
		// store's service for exactly this intent.
		Intent oServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		oServiceIntent.setPackage("com.android.vending");
		// When bindService refuses, onServiceConnected never comes, so the listener is answered
		// here instead and m_Service stays null.
		if (m_Context.bindService(oServiceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE) == false)
			ao_Listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
	}
	
	/**
	 * Reads the owned purchases, and the details of ao_SKUs and of the owned products when
	 * ab_QueryDetails is set, on a background thread; the listener is answered on the UI thread.
	 */
	public void queryInventoryAsync(final boolean ab_QueryDetails, final List<String> ao_SKUs, final QueryInventoryFinishedListener ao_Listener)
	{
		// The query runs on its own thread because the service calls block.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory oInventory = new Inventory();
				IabResult oResult;
				try
				{
					oResult = QueryInventory(oInventory, ab_QueryDetails, ao_SKUs);
				}
				catch (RemoteException ao_Exception)
				{
					oResult = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while querying the inventory");
				}
				catch (JSONException ao_Exception)
				{
					oResult = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad JSON from the store: " + ao_Exception.getMessage());
				}
				// Copied to a final local so that the posted Runnable can read it.
				final IabResult oFinalResult = oResult;
				// On failure, the inventory posted with the result still holds whatever was read
				// before the error.
				m_UIHandler.post(new Runnable()
				{
					@Override
					public void run() { ao_Listener.onQueryInventoryFinished(oFinalResult, oInventory); }
				});
			}
		}, "IabHelper.queryInventory").start();
	}
	
	/**
	 * Works on a copy of ao_SKUs, so owned products can be added without touching the caller's
	 * list. With ao_SKUs [gems_100, no_ads] and gems_500 owned, details are asked for all three.
	 */
	private IabResult QueryInventory(Inventory ao_Inventory, boolean ab_QueryDetails, List<String> ao_SKUs) throws RemoteException, JSONException
	{
		if (m_Service == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
		
		// Owned purchases, page after page
		ArrayList<String> oDetailSKUs = new ArrayList<String>(ao_SKUs);
		String oContinuationToken = null;
		// Owned purchases come in pages: a null or empty continuation token ends the loop, and an
		// error on any page returns at once.
		do
		{
			Bundle oOwned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, oContinuationToken);
			int iResponse = oOwned.getInt("RESPONSE_CODE");
			if (iResponse != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(iResponse, "Error refreshing the purchases");
			ArrayList<String> oPurchaseData = oOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			for (int iCmpt = 0; oPurchaseData != null && iCmpt < oPurchaseData.size(); ++iCmpt)
			{
				Purchase oPurchase = new Purchase(oPurchaseData.get(iCmpt));
				ao_Inventory.AddPurchase(oPurchase);
				// Keeps the detail list free of duplicates when an owned product was already asked
				// for.
				if (oDetailSKUs.contains(oPurchase.getSku()) == false)
					oDetailSKUs.add(oPurchase.getSku());
			}
			oContinuationToken = oOwned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (oContinuationToken != null && oContinuationToken.length() > 0);
		
		// Skipped when no product is known, so an empty list never reaches getSkuDetails.
		if (ab_QueryDetails && oDetailSKUs.size() > 0)
		{
			Bundle oQuery = new Bundle();
			oQuery.putStringArrayList("ITEM_ID_LIST", oDetailSKUs);
			Bundle oDetails = m_Service.getSkuDetails(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, oQuery);
			int iResponse = oDetails.getInt("RESPONSE_CODE");
			if (iResponse != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(iResponse, "Error refreshing the product details");
			ArrayList<String> oDetailList = oDetails.getStringArrayList("DETAILS_LIST");
			for (int iCmpt = 0; oDetailList != null && iCmpt < oDetailList.size(); ++iCmpt)
				ao_Inventory.AddSkuDetails(new SkuDetails(oDetailList.get(iCmpt)));
		}
		
		LogDebug("Inventory: " + ao_Inventory.getAllPurchases().size() + " owned purchase(s)");
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}
	
	/**
	 * Starts the store's purchase screen for ao_SKU; its answer comes back through
	 * handleActivityResult with ai_RequestCode.
	 */
	public void launchPurchaseFlow(Activity ao_Activity, String ao_SKU, int ai_RequestCode, OnIabPurchaseFinishedListener ao_Listener, String ao_ExtraData)
	{
		try
		{
			// Answers with code 3 and no purchase when setup has not connected.
			if (m_Service == null)
			{
				ao_Listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected"), null);
				return;
			}
			Bundle oBuyIntent = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), ao_SKU, ITEM_TYPE_INAPP, ao_ExtraData);
			int iResponse = oBuyIntent.getInt("RESPONSE_CODE");
			if (iResponse != BILLING_RESPONSE_RESULT_OK)
			{
				ao_Listener.onIabPurchaseFinished(new IabResult(iResponse, "Unable to buy item"), null);
				return;
			}
			
			LogDebug("Launching the purchase screen for " + ao_SKU + ", request code " + ai_RequestCode);
			// Stored only after the buy intent was granted, so a refused purchase leaves the
			// previous request code and listener as they were.
			m_PurchaseRequestCode = ai_RequestCode;
			m_PurchaseListener = ao_Listener;
			PendingIntent oScreen = oBuyIntent.getParcelable("BUY_INTENT");
			// The screen's answer comes back through the activity's onActivityResult with
			// ai_RequestCode, and the activity must pass it on to handleActivityResult.
			ao_Activity.startIntentSenderForResult(oScreen.getIntentSender(), ai_RequestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException ao_Exception)
		{
			m_PurchaseListener = null;
			ao_Listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send the purchase screen's intent"), null);
		}
		catch (RemoteException ao_Exception)
		{
			ao_Listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while starting the purchase"), null);
		}
	}
	
	/**
	 * Reads the purchase screen's answer. Returns false when ai_RequestCode is not the purchase
	 * flow's.
	 */
	public boolean handleActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data)
	{
		// With no pending listener every code is declined, so a second answer with the same code
		// returns false.
		if (ai_RequestCode != m_PurchaseRequestCode || m_PurchaseListener == null)
			return false;
		
		OnIabPurchaseFinishedListener oListener = m_PurchaseListener;
		// Cleared before the listener runs, so a listener that starts a new purchase is not
		// overwritten.
		m_PurchaseListener = null;
		
		if (ao_Data == null)
		{
			oListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No answer from the purchase screen"), null);
			return true;
		}
		
		// A missing RESPONSE_CODE extra counts as success. RESULT_OK with code 7 gives
		// IabResult(7, "Problem purchasing item").
		int iResponse = ao_Data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Only RESULT_OK with code 0 reads a purchase; RESULT_CANCELED maps to code 1 and any
		// other result code to 6.
		if (ai_ResultCode == Activity.RESULT_OK && iResponse == BILLING_RESPONSE_RESULT_OK)
		{
			String oPurchaseData = ao_Data.getStringExtra("INAPP_PURCHASE_DATA");
			try
			{
				// Missing purchase data is turned into a JSONException, so it takes the same error
				// path as malformed data.
				if (oPurchaseData == null)
					throw new JSONException("no purchase data");
				Purchase oPurchase = new Purchase(oPurchaseData);
				LogDebug("Purchase successful: " + oPurchase.getSku());
				oListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), oPurchase);
			}
			catch (JSONException ao_Exception)
			{
				oListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data from the store"), null);
			}
		}
		else if (ai_ResultCode == Activity.RESULT_OK)
			oListener.onIabPurchaseFinished(new IabResult(iResponse, "Problem purchasing item"), null);
		else if (ai_ResultCode == Activity.RESULT_CANCELED)
			oListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
		else
			oListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unknown purchase screen result " + ai_ResultCode), null);
		return true;
	}
	
	/**
	 * Consumes ao_Purchase at the store, so that it can be bought again.
	 */
	public void consume(Purchase ao_Purchase) throws IabException
	{
		if (m_Service == null)
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
		try
		{
			// The store identifies the purchase to consume by its token, not by its SKU.
			int iResponse = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), ao_Purchase.getToken());
			if (iResponse != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(iResponse, "Error consuming " + ao_Purchase.getSku());
			LogDebug("Consumed " + ao_Purchase.getSku());
		}
		catch (RemoteException ao_Exception)
		{
			// A remote failure is reported as code 6.
			throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming " + ao_Purchase.getSku());
		}
	}
}
