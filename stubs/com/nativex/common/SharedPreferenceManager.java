package com.nativex.common;

/**
 * Stand-in for the NativeX ad service's settings store: it keeps the build type.
 */
public class SharedPreferenceManager
{
	static String ms_BuildType = "";
	
	public static void setBuildType(String ao_BuildType) { ms_BuildType = ao_BuildType; }
}
