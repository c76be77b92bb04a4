/*
 * Runs the whole Java side of the game in one Robolectric test, in the order a session takes. It
 * first prepares the host: the Fire feature, the SIM, the store's products and a metrics server.
 * It then starts MainActivity and drives each manager through its entry points while the activity
 * controller moves the lifecycle. Host does the work no device does here: it resets the managers,
 * calls private entry points by name, answers the store's screen and runs the metrics service.
 * Steps that end on a background thread or in posted work are followed by a main-looper idle or a
 * Host.WaitFor, so their messages reach Unity before the next step reads them.
 */
package com.Bravivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.InAppBillingService;
import com.nativex.monetization.communication.RedeemCurrencyData;

import metricsserver.MetricsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays Unity's part (each manager's entry points, called by name as Unity's scripts
 * do) and the host's part (a Fire device with a SIM, the store, Android) and prints what Unity
 * receives ("Unity <- GameObject.Method(param)") beside the log. Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	/**
	 * Prefixes every step with "==" so the narration stands apart from the Android log lines that
	 * ShadowLog copies to standard output.
	 */
	static void Say(String ao_Text) { System.out.println("== " + ao_Text); }
	
	@Test
	public void run() throws Exception
	{
		// The host: a Fire device with a SIM, the store app and the game's metrics server
		Application oApplication = RuntimeEnvironment.getApplication();
		// FireWidgetManager checks this feature; without it Init returns false and no widget is
		// shown, as FireWidgetManagerTest shows.
		shadowOf(oApplication.getPackageManager()).setSystemFeature("com.amazon.software.home", true);
		TelephonyManager oTelephony = (TelephonyManager) oApplication.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(oTelephony).setSimOperator("20801");
		shadowOf(oTelephony).setSimOperatorName("Orange");
		shadowOf(oTelephony).setSimCountryIso("fr");
		// Registered before anything binds, so the billing helper's bind request finds the store's
		// service.
		InAppBillingService oStore = Host.InstallStore();
		// The store sells three products, while the list given to the purchase manager in step 10
		// also names "vip", which the store does not know.
		oStore.AddProduct("gems_100", "0.99", "$", "USD", "$0.99", "A pouch of 100 gems");
		oStore.AddProduct("gems_500", "3.99", "$", "USD", "$3.99", "A chest of 500 gems");
		oStore.AddProduct("no_ads", "1.99", "$", "USD", "$1.99", "No more ads");
		MetricsServer oServer = new MetricsServer(0);
		ShadowLog.stream = System.out;
		
		Say("5. Android starts MainActivity; saves are restored first");
		ActivityController<MainActivity> oGame = Host.StartGame();
		MainActivity oActivity = oGame.get();
		
		Say("1. lifecycle relay");
		MainActivityCallback oCallback = new MainActivityCallback()
		{
			@Override public void OnStart() { Say("callback: OnStart"); }
			@Override public void OnRestart() { Say("callback: OnRestart"); }
			@Override public void OnResume() { Say("callback: OnResume"); }
			@Override public void OnPause() { Say("callback: OnPause"); }
			@Override public void OnStop() { Say("callback: OnStop"); }
		};
		// The same callback is registered twice on purpose, so that the results of both calls are
		// printed.
		Say("RegisterCallback: " + oActivity.RegisterCallback(oCallback) + ", again: " + oActivity.RegisterCallback(oCallback));
		oGame.pause().stop().restart().resume();
		Say("UnregisterCallback: " + oActivity.UnregisterCallback(oCallback) + ", IsCallbackRegistered: " + oActivity.IsCallbackRegistered(oCallback));
		
		Say("2. a message to Unity");
		oActivity.SendUnityMessage("Game", "Hello", "from Java");
		
		Say("3. logging switch: one line with logging on, none with it off");
		oActivity.Log("Example", "logging is on");
		// Turned off only around the error line and turned back on at once, because the later
		// steps print through the log.
		oActivity.EnableLogging(false);
		oActivity.LogError("Example", "logging is off");
		oActivity.EnableLogging(true);
		
		Say("4. app information: " + oActivity.GetApplicationTitle() + ", " + oActivity.GetApplicationPackageName() + ", app_icon " + oActivity.GetResourceID("app_icon", "drawable") + ", nothing " + oActivity.GetResourceID("nothing", "drawable"));
		
		Say("6. rate-this-app dialog, answered OK");
		CoreFunctionalities.CoreFunctionalities_Init("RateThisApp");
		CoreFunctionalities.CoreFunctionalities_ShowRateThisApp("Rate us", "Do you like the game?", "OK", "Later", "com.Bravivel");
		// After the click, the main looper is idled so that the work the click posted runs before
		// the started store page is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Say("the store opens " + shadowOf(oActivity).getNextStartedActivity().getData());
		
		Say("7. Fire home-screen widget");
		FireWidgetManager oWidgets = FireWidgetManager.GetInstance();
		Say("Init: " + oWidgets.Init("Widgets"));
		oWidgets.SetGroupTitle("Shop");
		oWidgets.AddWidget("gems", "Gems", "app_icon", "Buy gems", "Today only");
		oWidgets.AddWidget("bonus", "Daily bonus", "bonus_icon", "Come back", "");
		Say("8. the game goes to the background; a tap on the Gems entry brings it back");
		oGame.pause().stop();
		// The intent is delivered while the activity is stopped, and the entry's name travels in
		// the HERO_WIDGET_DATA extra. After the restart and resume, Unity receives
		// Widgets.WidgetCall(gems).
		oGame.newIntent(new Intent(oActivity, MainActivity.class).putExtra("com.amazon.device.home.extra.HERO_WIDGET_DATA", "gems"));
		oGame.restart().resume();
		oWidgets.ClearWidgets();
		
		Say("9. NativeX rewards session");
		// The idle that follows runs what the init posted to the main thread.
		Host.Call(NativeXManager.GetInstance(), "Bravivel_NativeX_Init", "NativeX", "game-app-id");
		shadowOf(Looper.getMainLooper()).idle();
		NativeXManager.GetInstance().onRedeem(new RedeemCurrencyData());
		oGame.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		
		Say("10. store product list");
		PurchasesManager oPurchases = PurchasesManager.GetInstance();
		Host.Call(oPurchases, "SarbaPurchaseManager_Init", "Store", "store-key",
			"{\"a\":{\"ID\":\"gems_100\",\"Name\":\"Gems\",\"Consumable\":true},\"b\":{\"ID\":\"gems_500\",\"Name\":\"Chest\",\"Consumable\":true},"
			+ "\"c\":{\"ID\":\"no_ads\",\"Name\":\"No ads\",\"Consumable\":false},\"d\":{\"ID\":\"vip\",\"Name\":\"VIP\",\"Consumable\":false}}");
		// The inventory is read on a background thread and answered through the main thread's
		// handler, so the example waits for the end of the product list before it asks for the
		// store's state.
		Host.WaitFor("Store.NewProductListState(END)");
		Say("14. store state: enabled " + Host.Call(oPurchases, "SarbaPurchaseManager_IsEnabled") + ", logged in " + Host.Call(oPurchases, "SarbaPurchaseManager_IsLoggedIn")
			+ ", disconnect " + Host.Call(oPurchases, "SarbaPurchaseManager_Disconnect") + ", country " + Host.Call(oPurchases, "SarbaPurchaseManager_GetLocaleCountry"));
		// The 1 is passed as a boxed Integer, and Method.invoke unboxes it for a primitive
		// parameter.
		Say("11. purchase of gems_100: " + Host.Call(oPurchases, "SarbaPurchaseManager_PurchaseProduct", "gems_100", 1) + "; the store's screen answers (unpaid)");
		Host.AnswerPurchaseScreen(oActivity, oStore);
		// A receipt the store never issued is finished on purpose, to print how an unknown receipt
		// is answered.
		Say("12. pending: " + Host.Call(oPurchases, "SarbaPurchaseManager_HasPendingTransactions") + ", process: " + Host.Call(oPurchases, "SarbaPurchaseManager_ProcessPendingTransactions")
			+ ", finish an unknown receipt: " + Host.Call(oPurchases, "SarbaPurchaseManager_FinishTransaction", "no-such-receipt"));
		Say("13. restore: " + Host.Call(oPurchases, "SarbaPurchaseManager_RestoreTransactions"));
		// Restore also ends on the UI thread, so the example waits for its message.
		Host.WaitFor("Store.RestoreSuccess()");
		
		Say("15. metrics queue");
		SarbaMetrics oMetrics = SarbaMetrics.GetInstance();
		oMetrics.SarbaMetrics_Init(oServer.GetAddress(), "Metrics", "device-1");
		oMetrics.SarbaMetrics_SetSessionMetricName(1);
		oMetrics.SarbaMetrics_NewMetric(1, "{\"session\":\"start\"}");
		oMetrics.SarbaMetrics_NewMetric(2, "{\"level\":1}");
		oMetrics.SarbaMetrics_NewMetric(3, "{\"gems\":10}");
		// Metric 2 is updated after it was queued and metric 1 is queued twice, so the row count
		// printed next shows how an update and a repeated id are stored.
		oMetrics.SarbaMetrics_UpdateMetric(2, "{\"level\":2}");
		oMetrics.SarbaMetrics_NewMetric(1, "{\"session\":\"played\"}");
		Say("queued rows: " + SarbaMetricsDB.GetInstance(oActivity).GetMetricCount());
		Say("18. device " + oMetrics.SarbaMetrics_GetDeviceInfo() + ", provider " + oMetrics.SarbaMetrics_GetProviderInfo());
		Say("16-17. the game goes to the background: the session metric is queued and the queue sent");
		// Robolectric only records the request to start the service, so Host.RunMetricsService
		// runs it by hand before the queue is counted again.
		oGame.pause();
		Host.RunMetricsService();
		Say("queued rows: " + SarbaMetricsDB.GetInstance(oActivity).GetMetricCount());
		oGame.resume();
		oMetrics.SarbaMetrics_NewMetric(4, "{\"gems\":-5}");
		Say("16. force send");
		oMetrics.SarbaMetrics_ForceSend();
		Host.RunMetricsService();
		Say("queued rows: " + SarbaMetricsDB.GetInstance(oActivity).GetMetricCount());
		
		Say("9. the game ends");
		// The activity is destroyed before the server stops and the log is detached, so lines
		// logged during teardown are still printed.
		oGame.pause().stop().destroy();
		oServer.Stop();
		ShadowLog.stream = null;
	}
}
