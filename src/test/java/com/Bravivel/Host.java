/*
 * Lets the tests and the example run the game without Unity or a device. StartGame clears every
 * manager's static instance and Unity's message list before it builds MainActivity, so each run
 * starts from nothing. Unity's side is reached through Call and read through Messages and WaitFor.
 * The store's side is InstallStore, registered for the billing helper's bind intent, together with
 * AnswerPurchaseScreen. RunMetricsService runs the metrics service, whose start Robolectric only
 * records.
 */
package com.Bravivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Unity's part (entry points called by name, as Unity's scripts do through JNI; the messages
 * Unity receives) and the host's part (Android, the store) for the tests and the example.
 */
public class Host
{
	/** Starts MainActivity as Android does for the launcher, with fresh managers. */
	public static ActivityController<MainActivity> StartGame() throws Exception
	{
		// Any static field whose type is its own class is set to null, so no instance from an
		// earlier test is reused; a class added to this list is reset the same way.
		for (Class<?> oClass : new Class<?>[] { MainActivity.class, FireWidgetManager.class, NativeXManager.class, PurchasesManager.class, SarbaMetrics.class, SarbaMetricsDB.class, SarbaMetricsService.class })
			for (Field oField : oClass.getDeclaredFields())
				if (Modifier.isStatic(oField.getModifiers()) && oField.getType() == oClass)
				{
					oField.setAccessible(true);
					oField.set(null, null);
				}
		// Locked on the same list as Messages, because the list is shared with UnityPlayer.
		synchronized (UnityPlayer.ms_Messages)
		{
			UnityPlayer.ms_Messages.clear();
		}
		// setup() runs create, start, post-create, resume and visible, as a start from the
		// launcher does.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}
	
	/** Calls an entry point by name, private ones too. */
	public static Object Call(Object ao_Target, String ao_Method, Object... ao_Args) throws Exception
	{
		// Matches on the name and the count of parameters only, so among overloads with the same
		// count the first one found is called. invoke unboxes boxed arguments such as Integer 1
		// for primitive parameters, and wraps an exception thrown by the entry point in
		// InvocationTargetException.
		for (Method oMethod : ao_Target.getClass().getDeclaredMethods())
			if (oMethod.getName().equals(ao_Method) && oMethod.getParameterCount() == ao_Args.length)
			{
				oMethod.setAccessible(true);
				return oMethod.invoke(ao_Target, ao_Args);
			}
		throw new NoSuchMethodException(ao_Method);
	}
	
	/** What Unity received so far, as GameObject.Method(param). */
	public static List<String> Messages()
	{
		synchronized (UnityPlayer.ms_Messages)
		{
			// Returns a copy, so callers can read it while messages keep arriving.
			return new ArrayList<String>(UnityPlayer.ms_Messages);
		}
	}
	
	/** Runs the UI thread's posted work until Unity receives ao_Message (5 s at most). */
	public static void WaitFor(String ao_Message) throws InterruptedException
	{
		// The main looper is idled between checks, because answers posted from background threads
		// run only when it is.
		long lEnd = System.currentTimeMillis() + 5000;
		while (Messages().contains(ao_Message) == false)
		{
			// The failure lists the messages received so far, to show what came instead.
			if (System.currentTimeMillis() > lEnd)
				throw new AssertionError("Unity never received " + ao_Message + "; it got " + Messages());
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	/** The store app, whose billing service answers the app's bind request. */
	public static InAppBillingService InstallStore()
	{
		Application oApplication = RuntimeEnvironment.getApplication();
		InAppBillingService oStore = new InAppBillingService(oApplication);
		Intent oBind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Any bindService with an intent equal to oBind then connects to oStore, under the given
		// component name.
		shadowOf(oApplication).setComponentNameAndServiceForBindServiceForIntent(oBind, new ComponentName("com.android.vending", "InAppBillingService"), oStore);
		return oStore;
	}
	
	/** The store's purchase screen, started by the app, answers it through onActivityResult. */
	public static void AnswerPurchaseScreen(MainActivity ao_Activity, InAppBillingService ao_Store) throws Exception
	{
		// The request code comes from the startIntentSenderForResult call made by the purchase
		// flow.
		ShadowActivity.IntentSenderRequest oRequest = shadowOf(ao_Activity).getLastIntentSenderRequest();
		Intent oScreen = shadowOf(ao_Activity).getNextStartedActivity(), oAnswer = new Intent();
		// The store fills oAnswer and returns the result code; both go to onActivityResult
		// together with the flow's request code.
		int iResult = ao_Store.PurchaseScreen(oScreen, oAnswer);
		ao_Activity.onActivityResult(oRequest.requestCode, iResult, oAnswer);
	}
	
	/** Android runs SarbaMetricsService for the start request the app made, if it made one. */
	public static boolean RunMetricsService()
	{
		// Robolectric lists bound services among the started ones
		Intent oIntent;
		// Started services are taken off the list until one for SarbaMetricsService is found;
		// those skipped are consumed and not seen again.
		do
			oIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (oIntent != null && (oIntent.getComponent() == null || oIntent.getComponent().getClassName().equals(SarbaMetricsService.class.getName()) == false));
		if (oIntent == null)
			return false;
		// Only create runs; onHandleIntent is then called directly on this thread, so the
		// service's work is done when this method returns.
		ServiceController<SarbaMetricsService> oController = Robolectric.buildService(SarbaMetricsService.class, oIntent).create();
		oController.get().onHandleIntent(oIntent);
		// The service is destroyed after its one intent, so the next run builds a new one.
		oController.destroy();
		return true;
	}
}
