/*
 * Subclasses override only the hooks they need; the example's anonymous subclass overrides the
 * five hooks from start to stop and leaves OnDestroy and OnActivityResult empty.
 */
package com.Bravivel;

import android.content.Intent;

/**
 * Receives MainActivity's lifecycle events once registered with MainActivity.RegisterCallback.
 * Every hook does nothing unless a subclass overrides it.
 */
public abstract class MainActivityCallback
{
	public void OnStart() {}
	public void OnRestart() {}
	public void OnResume() {}
	public void OnPause() {}
	public void OnStop() {}
	public void OnDestroy() {}
	public void OnActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data) {}
}
