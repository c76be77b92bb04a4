/*
 * Shows a two-button "rate this app" dialog and reports the user's choice back to a Unity game
 * object as a "RateThisAppResult" message carrying "YES" or "NO". CoreFunctionalities_Init must
 * run first to store the receiving object's name; until then the name sent is null. The dialog is
 * built and shown on MainActivity's UI thread, and the positive button also opens the store
 * details page for the given app id.
 */
package com.Bravivel;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class CoreFunctionalities
{
	/**
	 * Game object name read by all three listeners below; static so it persists across dialog
	 * calls.
	 */
	private static String m_CoreFunctionalitiesGO;
	
	public static void CoreFunctionalities_Init(final String ao_GameObjectName)
	{
		m_CoreFunctionalitiesGO = ao_GameObjectName;
	}
	
	public static void CoreFunctionalities_ShowRateThisApp(final String ao_Title, final String ao_Message, final String ao_OKText, final String ao_CancelText, final String ao_AppID)
	{
		// AlertDialog must be created and shown on the UI thread, so the whole build is posted
		// there whatever thread the caller uses.
		MainActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder oDialogBuilder = new AlertDialog.Builder(MainActivity.GetInstance());
				oDialogBuilder.setMessage(ao_Message);
				oDialogBuilder.setTitle(ao_Title);
				oDialogBuilder.setPositiveButton(ao_OKText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface ao_Dialog, int ai_Which)
					{
						//Everything ok
						MainActivity.GetInstance().SendUnityMessage(m_CoreFunctionalitiesGO, "RateThisAppResult", "YES");
						
						//Go to Market
						try
						{
							// The market URI needs an installed app that handles it; if none does,
							// the exception is only logged, and YES has already been sent.
							MainActivity.GetInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ao_AppID)));
						}
						catch (ActivityNotFoundException ao_Exception)
						{
							MainActivity.GetInstance().LogError("CoreFunctionalities", "No app opens the store page: " + ao_Exception.getMessage());
						}
						ao_Dialog.dismiss();
					}
				});
				
				oDialogBuilder.setNegativeButton(ao_CancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface ao_Dialog, int ai_Which)
					{
						MainActivity.GetInstance().SendUnityMessage(m_CoreFunctionalitiesGO, "RateThisAppResult", "NO");
						ao_Dialog.dismiss();
					}
				});
				
				//Cancel
				oDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface ao_Dialog)
					{
						// Back press or an outside touch cancels without pressing a button; this
						// reports the same NO as the negative button.
						MainActivity.GetInstance().SendUnityMessage(m_CoreFunctionalitiesGO, "RateThisAppResult", "NO");
						ao_Dialog.dismiss();
					}
				});
				
				//Create the dialog
				AlertDialog oDialog = oDialogBuilder.create();
				//Display
				oDialog.show();
			}
		});
	}
}
