package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player: it prints each message that Unity's scripts would get,
 * one line each as GameObject.Method(param), and keeps them in order.
 */
public class UnityPlayer
{
	public static final List<String> ms_Messages = new ArrayList<String>();
	
	/**
	 * This stub only records and prints the message, unlike Unity, which calls the named method on
	 * the named GameObject's scripts.
	 */
	public static void UnitySendMessage(String ao_GameObject, String ao_Method, String ao_Param)
	{
		String oLine = ao_GameObject + "." + ao_Method + "(" + ao_Param + ")";
		synchronized (ms_Messages)
		{
			ms_Messages.add(oLine);
		}
		System.out.println("Unity <- " + oLine);
	}
}
