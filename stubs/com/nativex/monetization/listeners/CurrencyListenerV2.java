package com.nativex.monetization.listeners;

import com.nativex.monetization.communication.RedeemCurrencyData;

/**
 * Stand-in for the NativeX ad service's currency listener.
 */
public interface CurrencyListenerV2
{
	void onRedeem(RedeemCurrencyData ao_Data);
}
