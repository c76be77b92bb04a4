/*
 * Carries the store's response code only inside the message: IabException(3, "Billing service not
 * connected") reads "Billing service not connected (response 3)".
 */
package com.Bravivel.InAppPurchaseHelper;

/**
 * Thrown by the helper's synchronous calls when the store answers with an error.
 */
public class IabException extends Exception
{
	public IabException(int ai_Response, String ao_Message)
	{
		super(ao_Message + " (response " + ai_Response + ")");
	}
}
