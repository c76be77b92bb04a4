package com.savegame;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for outside save-game code of which nothing is known beyond its call: it only logs
 * that it was called.
 */
public class SavesRestoring
{
	public static void DoSmth(Context ao_Context)
	{
		Log.i("SavesRestoring", "DoSmth(" + ao_Context.getClass().getSimpleName() + ")");
	}
}
