/*
 * Checks the rate-this-app dialog's answers as Unity sees them. OK sends YES and opens the store
 * page through a market URI. OK with no app able to open that page still sends YES and closes the
 * dialog. Both the Later button and cancelling send NO. Each test starts the game through
 * Host.StartGame, so the message list starts empty.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoreFunctionalitiesTest
{
	/**
	 * The main looper is idled so that the dialog shown from posted work exists before
	 * getLatestAlertDialog reads it.
	 */
	static AlertDialog ShowDialog() throws Exception
	{
		CoreFunctionalities.CoreFunctionalities_Init("Rate");
		CoreFunctionalities.CoreFunctionalities_ShowRateThisApp("Rate us", "Like it?", "OK", "Later", "com.example.game");
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	@Test
	public void okAnswersYesAndOpensTheStorePage() throws Exception
	{
		MainActivity oActivity = Host.StartGame().get();
		ShowDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(Arrays.asList("Rate.RateThisAppResult(YES)"), Host.Messages());
		Intent oStore = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oStore.getAction());
		assertEquals("market://details?id=com.example.game", oStore.getDataString());
	}
	
	@Test
	public void okWithoutAStoreAppAnswersYesAndCloses() throws Exception
	{
		Host.StartGame();
		// Makes Robolectric refuse to start activities that no installed app handles, as on a
		// device without a store app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AlertDialog oDialog = ShowDialog();
		oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(Arrays.asList("Rate.RateThisAppResult(YES)"), Host.Messages());
		assertFalse(oDialog.isShowing());
	}
	
	@Test
	public void cancelButtonAndBackAnswerNo() throws Exception
	{
		Host.StartGame();
		ShowDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// cancel() stands for the Back key; the dialog is shown again first, because the first one
		// was closed by its button.
		ShowDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(Arrays.asList("Rate.RateThisAppResult(NO)", "Rate.RateThisAppResult(NO)"), Host.Messages());
	}
}
