/*
 * Checks the Fire home-screen widgets as the home screen and Unity see them. It covers the group
 * shown after each change, the refusal of every call on a device without the Fire feature, and one
 * WidgetCall per tap. HomeScreen reads the last line logged under the HomeManager tag. Tap replays
 * how Android hands a tapped entry to a stopped game.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FireWidgetManagerTest
{
	static final String WIDGET_DATA = "com.amazon.device.home.extra.HERO_WIDGET_DATA";
	
	/**
	 * The feature must be set before the game starts.
	 */
	static ActivityController<MainActivity> StartOnFireDevice() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.amazon.software.home", true);
		return Host.StartGame();
	}
	
	static String HomeScreen()
	{
		List<ShadowLog.LogItem> oLogs = ShadowLog.getLogsForTag("HomeManager");
		// Each entry reads title|first text|second text|icon id|tap data, and an empty home screen
		// is logged as "no widget".
		return oLogs.get(oLogs.size() - 1).msg.replace("home screen shows: ", "");
	}
	
	static void Tap(ActivityController<MainActivity> ao_Game, String ao_WidgetName)
	{
		ao_Game.pause().stop();
		// The entry's name arrives as an extra on a new intent while the game is stopped; the
		// restart and resume that follow deliver it.
		ao_Game.newIntent(new Intent(ao_Game.get(), MainActivity.class).putExtra(WIDGET_DATA, ao_WidgetName));
		ao_Game.restart().resume();
	}
	
	@Test
	public void homeScreenShowsOneGroupWithTheEntries() throws Exception
	{
		StartOnFireDevice();
		FireWidgetManager oWidgets = FireWidgetManager.GetInstance();
		assertTrue(oWidgets.Init("Widgets"));
		oWidgets.SetGroupTitle("Shop");
		assertEquals(0, oWidgets.AddWidget("gems", "Gems", "app_icon", "Buy", "Now"));
		// An unknown icon still adds the entry, shown with icon 0, and an error is logged under
		// MainActivity's FireWidgetManager tag.
		assertEquals(1, oWidgets.AddWidget("bonus", "Bonus", "no_such_icon", "", ""));
		
		assertEquals("[Shop: {Gems|Buy|Now|icon " + R.drawable.app_icon + "|tap gems} {Bonus|||icon 0|tap bonus}]", HomeScreen());
		assertEquals("Icon 'no_such_icon' not found", ShadowLog.getLogsForTag("MainActivity:FireWidgetManager").get(0).msg);
		
		assertTrue(oWidgets.ClearWidgets());
		assertEquals("no widget", HomeScreen());
		// After ClearWidgets the indices start again at 0 and the group title is empty, as the "[:
		// " prefix shows.
		assertEquals(0, oWidgets.AddWidget("daily", "Daily", "", "", ""));
		assertEquals("[: {Daily|||icon 0|tap daily}]", HomeScreen());
	}
	
	@Test
	public void withoutTheFireFeatureNothingIsShown() throws Exception
	{
		ActivityController<MainActivity> oGame = Host.StartGame();
		FireWidgetManager oWidgets = FireWidgetManager.GetInstance();
		assertFalse(oWidgets.Init("Widgets"));
		assertEquals(-1, oWidgets.AddWidget("gems", "Gems", "app_icon", "", ""));
		assertFalse(oWidgets.ClearWidgets());
		// Init on such a device does not register the manager for lifecycle events.
		assertFalse(oGame.get().IsCallbackRegistered(oWidgets));
		assertTrue(ShadowLog.getLogsForTag("HomeManager").isEmpty());
	}
	
	@Test
	public void eachTapSendsOneWidgetCall() throws Exception
	{
		ActivityController<MainActivity> oGame = StartOnFireDevice();
		FireWidgetManager.GetInstance().Init("Widgets");
		FireWidgetManager.GetInstance().AddWidget("gems", "Gems", "", "", "");
		Tap(oGame, "gems");
		// A pause and resume without a new intent sends nothing, so the widget data is used only
		// once per tap.
		oGame.pause().resume();
		Tap(oGame, "gems");
		
		assertEquals(Arrays.asList("Widgets.WidgetCall(gems)", "Widgets.WidgetCall(gems)"), Host.Messages());
	}
}
