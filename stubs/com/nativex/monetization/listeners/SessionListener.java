package com.nativex.monetization.listeners;

/**
 * Stand-in for the NativeX ad service's session listener.
 */
public interface SessionListener
{
	void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId);
}
