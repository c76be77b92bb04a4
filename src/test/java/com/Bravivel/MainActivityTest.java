/*
 * Robolectric tests of MainActivity as Host.StartGame leaves it. They cover callback registration
 * and the order in which lifecycle events and activity results reach a callback, Unity messages as
 * Host.Messages records them, and tagged logging with its on/off switch. They also check the
 * application title, package name and resource lookups, and the SavesRestoring line logged at
 * start. Each test starts its own game, and each expectation is the exact string, count or list
 * that the calls shown must produce.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void lifecycleEventsReachEachRegisteredCallbackOnce() throws Exception
	{
		ActivityController<MainActivity> oGame = Host.StartGame();
		MainActivity oActivity = oGame.get();
		final List<String> oEvents = new ArrayList<String>();
		MainActivityCallback oCallback = new MainActivityCallback()
		{
			@Override public void OnStart() { oEvents.add("Start"); }
			@Override public void OnRestart() { oEvents.add("Restart"); }
			@Override public void OnResume() { oEvents.add("Resume"); }
			@Override public void OnPause() { oEvents.add("Pause"); }
			@Override public void OnStop() { oEvents.add("Stop"); }
			@Override public void OnDestroy() { oEvents.add("Destroy"); }
			@Override public void OnActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data) { oEvents.add("Result " + ai_RequestCode + " " + ai_ResultCode); }
		};
		// An empty anonymous subclass compiles, so every MainActivityCallback method already has a
		// body to fall back on; this one is never registered.
		MainActivityCallback oNeverRegistered = new MainActivityCallback() {};
		
		// The second registration of the same callback returns false, and the event list below
		// shows the callback is still called once per event, not twice.
		assertTrue(oActivity.RegisterCallback(oCallback));
		assertFalse(oActivity.RegisterCallback(oCallback));
		assertTrue(oActivity.IsCallbackRegistered(oCallback));
		// Unregistering a callback that was never registered reports false rather than throwing.
		assertFalse(oActivity.UnregisterCallback(oNeverRegistered));
		// A restart runs OnRestart, then OnStart, then OnResume, hence Restart, Start, Resume
		// after Pause, Stop; no Start or Resume opens the list, so events from before registration
		// are not replayed.
		oGame.pause().stop().restart().resume();
		// Called directly; the callback turns request code 7 and result code 1 into "Result 7 1".
		oActivity.onActivityResult(7, 1, null);
		oGame.pause().stop().destroy();
		
		assertEquals(Arrays.asList("Pause", "Stop", "Restart", "Start", "Resume", "Result 7 1", "Pause", "Stop", "Destroy"), oEvents);
		// After destroy the static instance is null again.
		assertEquals(null, MainActivity.GetInstance());
	}
	
	@Test
	public void unregisteredCallbackHearsNothing() throws Exception
	{
		ActivityController<MainActivity> oGame = Host.StartGame();
		final List<String> oEvents = new ArrayList<String>();
		MainActivityCallback oCallback = new MainActivityCallback() { @Override public void OnPause() { oEvents.add("Pause"); } };
		oGame.get().RegisterCallback(oCallback);
		// Unregistering a registered callback returns true, and the pause that follows must leave
		// the list empty.
		assertTrue(oGame.get().UnregisterCallback(oCallback));
		oGame.pause();
		assertTrue(oEvents.isEmpty());
	}
	
	@Test
	public void messagesReachUnity() throws Exception
	{
		Host.StartGame().get().SendUnityMessage("Game", "Score", "12");
		// A message is recorded as Object.Method(argument), so object Game, method Score and
		// argument 12 give Game.Score(12).
		assertEquals(Arrays.asList("Game.Score(12)"), Host.Messages());
	}
	
	@Test
	public void logLinesAreTaggedAndNoneWhenLoggingIsOff() throws Exception
	{
		MainActivity oActivity = Host.StartGame().get();
		oActivity.Log("Shop", "one");
		// Logged under MainActivityShop itself, as the count below shows, not under
		// MainActivity:MainActivityShop.
		oActivity.LogWarning("MainActivityShop", "two");
		oActivity.EnableLogging(false);
		assertFalse(oActivity.IsLoggingEnabled());
		// With logging off, LogError writes nothing, so MainActivity:Shop still holds only the
		// single line "one".
		oActivity.LogError("Shop", "three");
		
		assertEquals(1, ShadowLog.getLogsForTag("MainActivity:Shop").size());
		assertEquals("one", ShadowLog.getLogsForTag("MainActivity:Shop").get(0).msg);
		assertEquals(1, ShadowLog.getLogsForTag("MainActivityShop").size());
	}
	
	@Test
	public void applicationInformation() throws Exception
	{
		MainActivity oActivity = Host.StartGame().get();
		assertEquals("Bravivel", oActivity.GetApplicationTitle());
		assertEquals("com.Bravivel", oActivity.GetApplicationPackageName());
		assertEquals(R.drawable.app_icon, oActivity.GetResourceID("app_icon", "drawable"));
		// An unknown name gives 0, the value Android uses for no resource.
		assertEquals(0, oActivity.GetResourceID("no_such_icon", "drawable"));
	}
	
	@Test
	public void savesAreRestoredAtStart() throws Exception
	{
		Host.StartGame();
		// Starting the game alone is enough for the first SavesRestoring line to read
		// DoSmth(MainActivity).
		assertEquals("DoSmth(MainActivity)", ShadowLog.getLogsForTag("SavesRestoring").get(0).msg);
	}
}
