/*
 * Robolectric tests of NativeXManager against the NativeX stub. They check the exact sequence of
 * lines as a session is created at init, created again on resume and released on destroy, and that
 * a failed session is logged once as an error. Log() merges the stub's lines under NativeX with
 * the manager's under MainActivity:NativeXManager, in the order they were written.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nativex.monetization.communication.RedeemCurrencyData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeXManagerTest
{
	/** What the ad service was told and what the manager logged, in order */
	static List<String> Log()
	{
		// Runs the main looper's queued tasks first, so lines logged by posted work are in the
		// list before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> oLines = new ArrayList<String>();
		for (ShadowLog.LogItem oItem : ShadowLog.getLogs())
			if (oItem.tag.equals("NativeX") || oItem.tag.equals("MainActivity:NativeXManager"))
				oLines.add(oItem.msg);
		return oLines;
	}
	
	@Test
	public void sessionLivesFromInitToDestroy() throws Exception
	{
		ActivityController<MainActivity> oGame = Host.StartGame();
		// Unity object NativeX, app id "app"; the stub names the session from its counter, here
		// app-1.
		Host.Call(NativeXManager.GetInstance(), "Bravivel_NativeX_Init", "NativeX", "app");
		NativeXManager.GetInstance().onRedeem(new RedeemCurrencyData());
		// Pausing logs nothing, while resuming creates session app-2; only destroy releases the
		// session.
		oGame.pause().resume();
		oGame.pause().stop().destroy();
		
		assertEquals(Arrays.asList("createSession(app): app-1", "Bravivel_NativeX_Init(): Initialized correctly", "currency listener set",
			"currency redeemed", "createSession(app): app-2", "OnResume(): Initialized correctly", "session released"), Log());
	}
	
	@Test
	public void failedSessionIsLoggedAsAnError() throws Exception
	{
		Host.StartGame();
		// An empty app id makes the stub report a failed session.
		Host.Call(NativeXManager.GetInstance(), "Bravivel_NativeX_Init", "NativeX", "");
		// Called only to run the looper, so that posted logging has happened before the count.
		Log();
		assertEquals(1, ShadowLog.getLogsForTag("MainActivity:NativeXManager").size());
		assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("MainActivity:NativeXManager").get(0).type);
	}
}
