/*
 * Connects Google Play in-app billing, through IabHelper, to a Unity game object, and reports
 * every outcome as a named message sent with MainActivity.SendUnityMessage. Init parses the
 * product JSON into parallel lists, sets up the helper and then queries the inventory. The
 * inventory listener either publishes product details and queues owned consumables (the first
 * query, which sets m_Connected), or reports owned non-consumables as restored (when
 * m_RestoringProducts is set). A purchase goes from launchPurchaseFlow to OnActivityResult and
 * then to the purchase listener, which queues it in m_AwaitingPurchases until Unity passes its
 * token to FinishTransaction. Every method that reads m_AwaitingPurchases must run after Init,
 * which creates that list.
 */
package com.Bravivel;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.Bravivel.InAppPurchaseHelper.IabException;
import com.Bravivel.InAppPurchaseHelper.IabHelper;
import com.Bravivel.InAppPurchaseHelper.IabResult;
import com.Bravivel.InAppPurchaseHelper.Inventory;
import com.Bravivel.InAppPurchaseHelper.Purchase;
import com.Bravivel.InAppPurchaseHelper.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesManager extends MainActivityCallback
{
	/**
	 * Request code given to launchPurchaseFlow; OnActivityResult forwards only results carrying
	 * this code to the helper.
	 */
	static final int RC_REQUEST = 10001;

	static final String LOGNAME = "PurchasesManager_GP";

	/**
	 * Created on the first GetInstance call and reused afterwards.
	 */
	private static PurchasesManager mso_Instance = null;

	/**
	 * An empty m_CurrentTransactionSKU means no purchase is in flight; PurchaseProduct sets it and
	 * the purchase listener clears it.
	 */
	private String m_GameObjectName = "", m_CurrentTransactionSKU = "";
	private IabHelper m_InAppBillingHelper;
	/**
	 * Parallel lists in which index i of each describes the same product, in the JSON key order;
	 * the SKU list is also the set of SKUs queried from the store.
	 */
	private ArrayList<String> m_WaitingProductNameList = null, m_WaitingProductSKUList = null;
	private ArrayList<Boolean> m_WaitingProductConsumable = null;
	/**
	 * m_RestoringProducts switches the inventory listener to restore mode,
	 * m_ProcessingPendingProducts makes FinishTransaction announce when the queue empties, and
	 * m_Connected turns true only after the first successful inventory query.
	 */
	private boolean m_RestoringProducts = false, m_ProcessingPendingProducts = false, m_Connected = false;
	/**
	 * Purchases already announced to Unity but not yet finished, matched later by purchase token.
	 */
	private ArrayList<Purchase> m_AwaitingPurchases;

	public static PurchasesManager GetInstance ()
	{
		if ( mso_Instance == null )
			mso_Instance = new PurchasesManager ();

		return mso_Instance;
	}

	/**
	 * Does its work only while the helper is null, so later calls just return true. It returns
	 * false only when the product JSON fails to parse; in that case the helper stays null and the
	 * call can be retried. Setup and query failures are reported asynchronously instead.
	 */
	private boolean SarbaPurchaseManager_Init (final String ao_ManagerObjName, final String ao_ClientID, String ao_JSONProductIDList)
	{
		if ( m_InAppBillingHelper == null )
		{
			// Generate a list of the registered product IDs in the store
			if ( !GenerateSKUList ( ao_JSONProductIDList ) )
				return false;

			m_GameObjectName = ao_ManagerObjName;
			MainActivity.GetInstance().RegisterCallback ( this );
			m_AwaitingPurchases = new ArrayList<Purchase> ();

			m_InAppBillingHelper = new IabHelper ( MainActivity.GetInstance(), ao_ClientID );
			m_InAppBillingHelper.enableDebugLogging ( MainActivity.GetInstance().IsLoggingEnabled() );

			m_InAppBillingHelper.startSetup ( new IabHelper.OnIabSetupFinishedListener ()
			{
				public void onIabSetupFinished ( IabResult result )
				{
					if ( result.isSuccess() == false )
					{
						MainActivity.GetInstance().LogError ( LOGNAME, "Problem setting up in-app billing: " + result );
						// Sending START and then END with nothing in between hands Unity an empty
						// product list, so it does not wait for products that will never come.
						MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "START" );
						MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "END" );
						return;
					}

					// The helper may have been disposed in the meantime
					if ( m_InAppBillingHelper == null )
					{
						MainActivity.GetInstance().LogError ( LOGNAME, "In-App Billing service was disposed while setting up helper" );
						MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "START" );
						MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "END" );
					}
					else
						m_InAppBillingHelper.queryInventoryAsync ( true, m_WaitingProductSKUList, m_GotInventoryListener );
				}
			} );
		}

		return true;
	}

	/**
	 * Expects an object whose values are objects with ID, Name and Consumable; for example
	 * {"a":{"ID":"coins","Name":"Coins","Consumable":true}} yields names ["Coins"], SKUs ["coins"]
	 * and flags [true]. The lists are replaced on each call, and on a parse error they keep
	 * whatever entries were added before it.
	 */
	private boolean GenerateSKUList ( String ao_JSONProductList )
	{
		boolean bSuccess = true;

		m_WaitingProductNameList = new ArrayList<String> ();
		m_WaitingProductSKUList = new ArrayList<String> ();
		m_WaitingProductConsumable = new ArrayList<Boolean> ();

		try
		{
			JSONObject oJSONObject = new JSONObject(ao_JSONProductList);
			Iterator<String> oIt = oJSONObject.keys();
			Set<String> oProductIDList = new HashSet<String> ();
			JSONObject oProductObject;

			while ( oIt.hasNext() )
			{
				// A missing key or a value of the wrong type throws JSONException, which ends the
				// loop and makes the method return false.
				oProductObject = oJSONObject.getJSONObject ( oIt.next() );
				oProductIDList.add ( oProductObject.getString ( "ID" ) );
				m_WaitingProductNameList.add ( oProductObject.getString ( "Name" ) );
				m_WaitingProductSKUList.add ( oProductObject.getString ( "ID" ) );
				m_WaitingProductConsumable.add ( oProductObject.getBoolean ( "Consumable" ) );
			}
		}
		catch ( JSONException ao_Exception )
		{
			MainActivity.GetInstance().LogError ( LOGNAME, "JSON Exception: " + ao_Exception.getMessage() );
			bSuccess = false;
		}

		return bSuccess;
	}

	private boolean SarbaPurchaseManager_IsEnabled ()
	{
		return m_Connected;
	}

	private boolean SarbaPurchaseManager_Disconnect ()
	{
		return false;
	}

	private boolean SarbaPurchaseManager_IsLoggedIn ()
	{
		return m_Connected;
	}

	/**
	 * Refused while not connected or while purchases still wait to be finished. The flag is set
	 * before the query so that the shared inventory listener takes the restore branch, and the
	 * query is posted to the UI thread.
	 */
	private boolean SarbaPurchaseManager_RestoreTransactions ()
	{
		boolean bResult = true;

		if ( SarbaPurchaseManager_IsEnabled() && SarbaPurchaseManager_HasPendingTransactions() == false )
		{
			m_RestoringProducts = true;

			MainActivity.GetInstance().runOnUiThread ( new Runnable ()
			{
				@Override
				public void run ()
				{
					m_InAppBillingHelper.queryInventoryAsync ( true, m_WaitingProductSKUList, m_GotInventoryListener );
				}
			} );
		}
		else
			bResult = false;

		return bResult;
	}

	/**
	 * Allows only one purchase at a time. True means the flow was launched; the outcome arrives
	 * later through OnActivityResult and m_PurchaseFinishedListener.
	 */
	private boolean SarbaPurchaseManager_PurchaseProduct ( String ao_ProductID, int ai_Quantity )
	{
		boolean bResult;

		if ( SarbaPurchaseManager_IsEnabled() && m_CurrentTransactionSKU.length() == 0 )
		{
			m_CurrentTransactionSKU = ao_ProductID;

			m_InAppBillingHelper.launchPurchaseFlow ( MainActivity.GetInstance(), ao_ProductID, RC_REQUEST, m_PurchaseFinishedListener, "" );
			bResult = true;
		}
		else
			bResult = false;

		return bResult;
	}

	private boolean SarbaPurchaseManager_HasPendingTransactions ()
	{
		return m_AwaitingPurchases.size() > 0;
	}

	/**
	 * Announces each queued purchase again as TransactionSuccess without queuing it a second time,
	 * and sets the flag so that FinishTransaction reports PendingTransactionCompleted once the
	 * last one is finished.
	 */
	private boolean SarbaPurchaseManager_ProcessPendingTransactions ()
	{
		boolean bResult;

		if ( m_AwaitingPurchases.size() > 0 )
		{
			m_ProcessingPendingProducts = true;

			for ( int iCmpt = 0; iCmpt < m_AwaitingPurchases.size(); iCmpt++ )
			{
				SignalUnityPurchase ( m_AwaitingPurchases.get ( iCmpt ), false );
			}

			bResult = true;
		}
		else
			bResult = false;

		return bResult;
	}

	/**
	 * Finds the first queued purchase whose token equals the receipt, dequeues it, and consumes it
	 * if its SKU is consumable. A failed synchronous consume is only logged, and the purchase
	 * stays dequeued. Returns false when not connected or when no token matches.
	 */
	private boolean SarbaPurchaseManager_FinishTransaction ( String ao_Receipt )
	{
		boolean bResult = false;

		if ( SarbaPurchaseManager_IsEnabled() )
		{
			for ( int iCmpt = 0; iCmpt < m_AwaitingPurchases.size(); iCmpt++ )
			{
				Purchase oPurchase = m_AwaitingPurchases.get ( iCmpt );

				if ( oPurchase.getToken().equals ( ao_Receipt ) )
				{
					// Removing by index inside the loop is fine because the break below exits
					// straight away.
					m_AwaitingPurchases.remove ( iCmpt );

					// If this product is consumable, get rid of it
					if ( IsProductConsumable ( oPurchase.getSku() ) )
					{
						try
						{
							m_InAppBillingHelper.consume ( oPurchase );
						}
						catch ( IabException ao_Exception )
						{
							MainActivity.GetInstance().LogError ( LOGNAME, "Error while consuming: " + ao_Exception.getMessage() );
						}
					}

					// Signal the end to Unity when all pending transactions have been completed
					if ( m_ProcessingPendingProducts && m_AwaitingPurchases.size() == 0 )
					{
						m_ProcessingPendingProducts = false;
						MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "PendingTransactionCompleted", "" );
					}

					bResult = true;
					break;
				}
			}

			if ( bResult == false )
				MainActivity.GetInstance().LogError ( LOGNAME, "Cannot finish transaction... '" + ao_Receipt + "' not found" );
		}

		return bResult;
	}

	public void OnActivityResult ( int ai_RequestCode, int ai_ResultCode, Intent ao_Data )
	{
		// Pass on the activity result to the in-app billing object
		if ( ai_RequestCode == RC_REQUEST )
		{
			// The helper routes the result to m_PurchaseFinishedListener.
			m_InAppBillingHelper.handleActivityResult ( ai_RequestCode, ai_ResultCode, ao_Data );
		}
	}

	// This method is called once we get information about all known products in the store
	IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// Shared by the first query in Init and by RestoreTransactions; m_RestoringProducts picks
		// the branch. A disposed helper or a failed query produces the same empty START/END list
		// message in both modes.
		public void onQueryInventoryFinished(IabResult ao_Result, Inventory ao_Inventory)
		{
			if ( m_InAppBillingHelper == null )
			{
				MainActivity.GetInstance().LogError ( LOGNAME, "In-App Billing service was disposed while waiting for product information" );
				MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "START" );
				MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "END" );
			}
			else if ( ao_Result.isFailure() == false )
			{
				// Iterate over the products and save them either as pending transactions or as recently restored items
				if ( m_RestoringProducts == false )
				{
					JSONObject oProductJSON;

					// Look for stored purchases
					for ( Purchase oPurchase : ao_Inventory.getAllPurchases() )
					{
						// Only owned consumables are queued here, and they are not announced until
						// ProcessPendingTransactions runs; owned non-consumables are left to the
						// restore branch.
						if ( IsProductConsumable ( oPurchase.getSku() ) )
							m_AwaitingPurchases.add ( oPurchase );
					}

					// Start sending information about our created products
					MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "START" );

					// Iterate over our waiting list, and send information over
					for ( int iProductCmpt = 0; iProductCmpt < m_WaitingProductSKUList.size(); iProductCmpt++ )
					{
						String oProductSKU = m_WaitingProductSKUList.get ( iProductCmpt );
						// Any configured SKU the store returned no details for is reported to
						// Unity as InvalidProductID.
						if ( ao_Inventory.hasDetails ( oProductSKU ) )
						{
							SkuDetails oDetails = ao_Inventory.getSkuDetails ( oProductSKU );

							oProductJSON = new JSONObject ();
							try
							{
								oProductJSON.put ( "ID", oProductSKU );
								oProductJSON.put ( "Name", m_WaitingProductNameList.get ( iProductCmpt ) );
								oProductJSON.put ( "Price", oDetails.getPrice() );
								oProductJSON.put ( "Currency", oDetails.getCurrencySymbol() );
								oProductJSON.put ( "CurrencyCode", oDetails.getCurrencyCode() );
								oProductJSON.put ( "FormattedCurrency", oDetails.getFormattedPrice() );
								oProductJSON.put ( "Description", oDetails.getDescription() );

								MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductInformation", oProductJSON.toString() );
							}
							catch ( JSONException ao_Exception )
							{
								MainActivity.GetInstance().LogError ( LOGNAME, "JSON Exception: " + ao_Exception.getMessage() );
								MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "InvalidProductID", oProductSKU );
							}
						}
						else
						{
							MainActivity.GetInstance().LogError ( LOGNAME, "'" + oProductSKU + "': unknown product" );
							MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "InvalidProductID", oProductSKU );
						}
					}

					MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "END" );

					// The only place m_Connected becomes true, which unlocks purchase, restore and
					// finish.
					m_Connected = true;
				}
				else
				{
					JSONObject oProductJSON;

					for ( Purchase oPurchase : ao_Inventory.getAllPurchases() )
					{
						if ( IsProductConsumable ( oPurchase.getSku() ) == false )
						{
							oProductJSON = new JSONObject();
							try
							{
								oProductJSON.put ( "ProductID", oPurchase.getSku() );
								oProductJSON.put ( "Quantity", 1 );
								oProductJSON.put ( "Receipt", oPurchase.getToken() );
							}
							catch ( JSONException ao_Exception )
							{
								MainActivity.GetInstance().LogError ( LOGNAME, "JSON Exception while restoring products: " + ao_Exception.getMessage() );
							}

							MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "RestoredTransaction", oProductJSON.toString() );
						}
					}

					MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "RestoreSuccess", "" );

					m_RestoringProducts = false;
				}
			}
			else
			{
				MainActivity.GetInstance().LogError ( LOGNAME, "Failed to query product information: " + ao_Result );
				MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "START" );
				MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "NewProductListState", "END" );
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// A user cancel sends TransactionCancelled. Other failures send TransactionFailed as
		// "sku;response;message", so SKU "coins" with response 7 gives "coins;7;" followed by the
		// message. A success is queued and announced.
		public void onIabPurchaseFinished(IabResult ao_Result, Purchase ao_Purchase)
		{
			// The helper may have been disposed in the meantime
			if ( m_InAppBillingHelper == null )
			{
				MainActivity.GetInstance().LogError ( LOGNAME, "In-App Billing service was disposed while purchasing a product" );
				MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "TransactionCancelled", m_CurrentTransactionSKU );
			}
			else if ( ao_Result.isFailure() )
			{
				// Handle error: purchase cancelled by the user
				if ( ao_Result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED )
				{
					MainActivity.GetInstance().LogError ( LOGNAME, "User canceld purchase: " + ao_Result.getMessage() );
					MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "TransactionCancelled", m_CurrentTransactionSKU );
				}
				else
				{
					MainActivity.GetInstance().LogError ( LOGNAME, "Error purchasing: " + ao_Result.getMessage() );
					MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "TransactionFailed", m_CurrentTransactionSKU + ";" + Integer.toString( ao_Result.getResponse() ) + ";" + ao_Result.getMessage() );
				}
			}
			else
			{
				// Product successfully bought
				SignalUnityPurchase ( ao_Purchase, true );
			}

			// Cleared after every outcome so that PurchaseProduct accepts the next request.
			m_CurrentTransactionSKU = "";
		}
	};

	IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished ( Purchase ao_Purchase, IabResult ao_Result )
		{
			// The helper may have been disposed in the meantime
			if ( m_InAppBillingHelper == null )
				MainActivity.GetInstance().LogError ( LOGNAME, "In-App Billing service was disposed while consuming a product" );
		}
	};

	/**
	 * Sends {"ProductID":sku,"Quantity":1,"Receipt":token}. ab_AddToPending is true only for new
	 * purchases, because re-announced ones are already queued and adding them again would
	 * duplicate them. The purchase is queued after the JSON is built, so a JSON error means it is
	 * neither queued nor announced.
	 */
	private void SignalUnityPurchase ( Purchase ao_Purchase, boolean ab_AddToPending )
	{
		try
		{
			// Send the information to our Unity entry point
			JSONObject oPurchaseJSON = new JSONObject ();

			oPurchaseJSON.put ( "ProductID", ao_Purchase.getSku() );
			oPurchaseJSON.put ( "Quantity", 1 );
			oPurchaseJSON.put ( "Receipt", ao_Purchase.getToken() );

			if ( ab_AddToPending )
				m_AwaitingPurchases.add ( ao_Purchase );

			MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "TransactionSuccess", oPurchaseJSON.toString() );
		} catch ( JSONException ao_Exception )
		{
			MainActivity.GetInstance().LogError ( LOGNAME, "JSON Exception: " + ao_Exception.getMessage() );
		}
	}

	/**
	 * Linear search of the configured SKUs. An unknown SKU counts as non-consumable, so
	 * FinishTransaction never consumes it and the restore branch reports it.
	 */
	private boolean IsProductConsumable ( String ao_ProductSKU )
	{
		boolean bResult = false;

		for ( int iCmpt = 0; iCmpt < m_WaitingProductSKUList.size(); iCmpt++ )
		{
			if ( m_WaitingProductSKUList.get ( iCmpt ).equals ( ao_ProductSKU ) )
			{
				bResult = m_WaitingProductConsumable.get ( iCmpt );
				break;
			}
		}

		return bResult;
	}

	/**
	 * Prefers the SIM's country ISO code, which can be empty when there is no SIM, and uses the
	 * default locale's country only when the telephony service is unavailable.
	 */
	private String SarbaPurchaseManager_GetLocaleCountry ()
	{
		String oCountry;
		TelephonyManager oTM = (TelephonyManager) MainActivity.GetInstance().getSystemService( Context.TELEPHONY_SERVICE );

		if ( oTM != null )
			oCountry = oTM.getSimCountryIso();
		else
			oCountry = Locale.getDefault().getCountry();

		return oCountry;
	}
}
