/*
 * isSuccess and isFailure split on code 0 alone, so a cancellation counts as a failure. toString
 * gives, for example, "IabResult: User canceled (response 1)".
 */
package com.Bravivel.InAppPurchaseHelper;

/**
 * The outcome of a call to the store: its response code (0 is success, 1 is cancelled by the
 * user) and a message.
 */
public class IabResult
{
	private final int m_Response;
	private final String m_Message;
	
	public IabResult(int ai_Response, String ao_Message)
	{
		m_Response = ai_Response;
		m_Message = ao_Message;
	}
	
	public int getResponse() { return m_Response; }
	public String getMessage() { return m_Message; }
	/**
	 * Compares against IabHelper's OK code, so the helper and its results agree on what success
	 * is.
	 */
	public boolean isSuccess() { return m_Response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	
	@Override
	public String toString() { return "IabResult: " + m_Message + " (response " + m_Response + ")"; }
}
