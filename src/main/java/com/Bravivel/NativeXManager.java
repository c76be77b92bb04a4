/*
 * Connects the NativeX monetization SDK to the activity: configures it and opens a session at
 * init, opens a new session on every resume, acknowledges currency redemptions and releases the
 * SDK on destroy. It registers itself with MainActivity to receive those lifecycle hooks and sets
 * the shared instance as the currency listener. SDK calls other than release are posted to the UI
 * thread.
 */
package com.Bravivel;

import com.nativex.common.SharedPreferenceManager;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.RedeemCurrencyData;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.MRAIDManager;

public class NativeXManager extends MainActivityCallback implements CurrencyListenerV2
{
	static final String LOGNAME = "NativeXManager";
	// -------------------------------------------------------------------------------------------//
	//                                                                                            //
	//                           Singleton                                                        //
	//                                                                                            //
	// -------------------------------------------------------------------------------------------//
	private static NativeXManager mso_Instance = null;
	/**
	 * Lazily created; the currency listener set at init is this same shared instance.
	 */
	public static NativeXManager GetInstance()
	{
		if (mso_Instance == null)
			mso_Instance = new NativeXManager();
		
		return mso_Instance;
	}
	
	/**
	 * Stored so OnResume can open a new session with the same id; empty until init runs.
	 */
	private String m_AppID = "";
	
	private void Bravivel_NativeX_Init(final String ao_GameObjectName, final String ao_AppID)
	{
		m_AppID = ao_AppID;
		// RegisterCallback ignores an already registered instance, so a repeated init does not
		// double the resume and destroy notifications.
		MainActivity.GetInstance().RegisterCallback(this);
		
		// SDK setup runs on the UI thread; logging follows MainActivity's flag at the moment this
		// runnable runs.
		MainActivity.GetInstance().runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				//Set the build type
				SharedPreferenceManager.setBuildType("Unity");
				
				//Enable the logging
				MonetizationManager.enableLogging(MainActivity.GetInstance().IsLoggingEnabled());
			
				//Keep the legacy device identifiers
				MonetizationManager.disableLegacyDeviceIdentifiers(false);
				
				//Create the session
				MonetizationManager.createSession(MainActivity.GetInstance(), ao_AppID, new SessionListener()
				{
					// The outcome is only logged; no message is sent to Unity and the offer wall
					// flag and session id are not used.
					@Override
					public void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId)
					{
						//Check if success
						if (success == true)
							MainActivity.GetInstance().Log(LOGNAME, "Bravivel_NativeX_Init(): Initialized correctly");
						else
							MainActivity.GetInstance().LogError(LOGNAME, "Bravivel_NativeX_Init(): Failed to initalize");
					}
				});
				
				//Set the currency listener
				MonetizationManager.setCurrencyListener(NativeXManager.GetInstance());
				
				//Set the app is running in Unity
				MRAIDManager.setRunningOnUnity(true);
			}
		});
	}
	
	/**
	 * The redeem data is not read; receiving any redemption simply triggers redeemCurrency on the
	 * UI thread.
	 */
	@Override
	public void onRedeem(RedeemCurrencyData ao_ParamRedeemCurrencyData)
	{
		MainActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//Notify that the currency is redeemed
				MonetizationManager.redeemCurrency();
			}
		});
	}

	@Override
	public void OnResume()
	{
		// A new session with the stored id is opened on each resume, including the resume that
		// follows the first start.
		MainActivity.GetInstance().runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				//Resume the session
				MonetizationManager.createSession(MainActivity.GetInstance(), m_AppID, new SessionListener()
				{
					@Override
					public void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId)
					{
						//Check if success
						if (success == true)
							MainActivity.GetInstance().Log(LOGNAME, "OnResume(): Initialized correctly");
						else
							MainActivity.GetInstance().LogError(LOGNAME, "OnResume(): Failed to initalize");
					}
				});
			}
		});
	}
	
	@Override
	public void OnDestroy()
	{
		// Called directly from MainActivity.onDestroy, before the callback list there is cleared.
		MonetizationManager.release();
	}
}
