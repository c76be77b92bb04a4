package com.nativex.monetization.mraid;

/**
 * Stand-in for the NativeX ad service's rich-media ad manager: it keeps the Unity flag.
 */
public class MRAIDManager
{
	static boolean ms_RunningOnUnity = false;
	
	public static void setRunningOnUnity(boolean ab_Flag) { ms_RunningOnUnity = ab_Flag; }
}
