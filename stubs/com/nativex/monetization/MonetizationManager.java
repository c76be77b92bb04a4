package com.nativex.monetization;

import android.app.Activity;
import android.util.Log;

import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.SessionListener;

/**
 * Stand-in for the NativeX ad service: no ads and no network. A session is opened for any
 * non-empty app id; each call is logged under the tag "NativeX".
 */
public class MonetizationManager
{
	static final String LOGNAME = "NativeX";
	
	private static boolean ms_Logging = false, ms_LegacyIdentifiersDisabled = false;
	private static int ms_SessionCount = 0;
	private static CurrencyListenerV2 ms_CurrencyListener = null;
	
	public static void enableLogging(boolean ab_Flag) { ms_Logging = ab_Flag; }
	public static void disableLegacyDeviceIdentifiers(boolean ab_Flag) { ms_LegacyIdentifiersDisabled = ab_Flag; }
	
	/**
	 * This stub decides the session at once from the app id alone, with no network call, and
	 * always reports the offer wall as off.
	 */
	public static void createSession(Activity ao_Activity, String ao_AppID, SessionListener ao_Listener)
	{
		boolean bSuccess = ao_AppID != null && ao_AppID.length() > 0;
		String oSessionID = bSuccess ? ao_AppID + "-" + (++ms_SessionCount) : null;
		Log.i(LOGNAME, "createSession(" + ao_AppID + "): " + oSessionID);
		ao_Listener.createSessionCompleted(bSuccess, false, oSessionID);
	}
	
	public static void setCurrencyListener(CurrencyListenerV2 ao_Listener)
	{
		ms_CurrencyListener = ao_Listener;
		Log.i(LOGNAME, "currency listener " + (ao_Listener == null ? "cleared" : "set"));
	}
	
	public static void redeemCurrency() { Log.i(LOGNAME, "currency redeemed"); }
	
	public static void release()
	{
		ms_CurrencyListener = null;
		Log.i(LOGNAME, "session released");
	}
}
