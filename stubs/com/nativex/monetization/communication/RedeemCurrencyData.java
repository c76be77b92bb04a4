package com.nativex.monetization.communication;

/**
 * Stand-in for the NativeX ad service's currency redemption data: plain, it carries nothing.
 */
public class RedeemCurrencyData
{
}
