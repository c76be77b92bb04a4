package com.amazon.device.home;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fire OS home screen (the device's launcher): it keeps the widget the app gives
 * it and logs what the home screen now shows.
 */
public class HomeManager
{
	private static HomeManager ms_Instance = null;
	
	public static HomeManager getInstance(Context ao_Context)
	{
		if (ms_Instance == null)
			ms_Instance = new HomeManager();
		return ms_Instance;
	}
	
	/**
	 * This stub only logs the widget, where the real HomeManager puts it on the device's home
	 * screen.
	 */
	public void updateWidget(GroupedListHeroWidget ao_Widget)
	{
		Log.i("HomeManager", "home screen shows: " + (ao_Widget == null ? "no widget" : ao_Widget.Describe()));
	}
}
