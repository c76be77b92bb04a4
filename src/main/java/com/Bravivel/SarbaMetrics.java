package com.Bravivel;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Singleton that forwards app lifecycle events to Unity and metric calls to the database. Every
 * metric call is ignored until Init has run.
 */
public class SarbaMetrics extends MainActivityCallback
{
	private static SarbaMetrics ms_Instance = null;

	private String m_GameObjectName = "", m_ServerAddress = "", m_DeviceID = "";
	private int m_SarbaMetricSessionMetricName = -1;
	private SarbaMetricsDB m_MetricDB = null;

	public static SarbaMetrics GetInstance ()
	{
		if ( ms_Instance == null )
			ms_Instance = new SarbaMetrics();

		return ms_Instance;
	}

	// Fetch information about the phone's SIM operator. Returns an empty string if no SIM information was found.
	public String SarbaMetrics_GetProviderInfo ()
	{
		TelephonyManager oTelephonyManager = (TelephonyManager) MainActivity.GetInstance().getSystemService ( Context.TELEPHONY_SERVICE );
		String oResult = "";

		// String has the following format: "[MCC MNC]" in which MCC is the country code and MNC is the network ID.
		// Note that this information is only relevant if there is a SIM in the phone.
		String oSimOperator = oTelephonyManager.getSimOperator();

		// The MCC is three digits, so a length over 4 leaves at least two digits for the MNC. For
		// example, "12345" splits into MCC "123" and MNC "45".
		if ( oSimOperator.length() > 4 )
		{
			// Fetch information about the simcard
			String oMCC = oSimOperator.substring(0, 3);
			String oMNC = oSimOperator.substring(3);

			// Provide the information via a single ';'-separated parameter
			oResult = oTelephonyManager.getSimOperatorName() + ";" + oMCC + ";" + oMNC;
			if ( oResult.length() <= 2 )
				oResult = "";
		}

		return oResult;
	}

	public String SarbaMetrics_GetDeviceInfo ()
	{
		String oResult = Build.MODEL + ";" + Build.VERSION.RELEASE;

		// If this is simply ';', it means an error occured while fetching the information
		if ( ";".equals ( oResult ) )
			oResult = "";

		return oResult;
	}

	// Set up the metrics database
	void SarbaMetrics_Init ( String apsz_ServerAddress, String apsz_GameObjectName, String apsz_DeviceID )
	{
		// Only the first call takes effect. Later calls keep the first server address, game object
		// name and device ID.
		if ( m_MetricDB == null )
		{
			m_GameObjectName = apsz_GameObjectName;
			m_ServerAddress = apsz_ServerAddress;
			m_DeviceID = apsz_DeviceID;
			MainActivity.GetInstance().RegisterCallback ( this );

			m_MetricDB = SarbaMetricsDB.GetInstance ( MainActivity.GetInstance() );
		}
	}

	// Update the metric ID of all metrics in the database with the input value
	void SarbaMetrics_UpdateMetricID ( int ai_NewMetricID )
	{
		if ( m_MetricDB != null )
			m_MetricDB.UpdateMetricID ( ai_NewMetricID );
	}

	void SarbaMetrics_NewMetric ( int ai_MetricName, String apsz_MetricJSON )
	{
		if ( m_MetricDB != null )
			m_MetricDB.NewMetric ( ai_MetricName, apsz_MetricJSON );
	}

	void SarbaMetrics_UpdateMetric ( int ai_MetricName, String apsz_MetricJSON )
	{
		if ( m_MetricDB != null )
			m_MetricDB.UpdateMetric ( ai_MetricName, apsz_MetricJSON );
	}

	// Set the metric name that will be used for the session metric
	void SarbaMetrics_SetSessionMetricName ( int ai_SessionMetricName )
	{
		if ( m_MetricDB != null )
			m_MetricDB.SetSessionMetricName ( ai_SessionMetricName );
	}

	void SarbaMetrics_ForceSend ()
	{
		// Nothing is sent unless Init received a non-empty server address.
		if ( m_MetricDB != null && m_ServerAddress.length() > 0 )
			SarbaMetricsService.SendMetrics ( m_ServerAddress, m_DeviceID );
	}

	public void OnResume ()
	{
		// Unity is only notified once Init has set a game object name.
		if ( m_GameObjectName.length() > 0 )
			MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "ApplicationWillEnterForeground", "" );
	}

	public void OnPause ()
	{
		if ( m_GameObjectName.length() > 0 )
			MainActivity.GetInstance().SendUnityMessage ( m_GameObjectName, "ApplicationGoingToBackground", "" );

		if ( m_MetricDB != null && m_ServerAddress.length() > 0 )
		{
			// The session metric is pushed into the database before sending, so it goes out in the
			// same send.
			m_MetricDB.PushSessionMetric();

			// Sending the metrics
			SarbaMetricsService.SendMetrics ( m_ServerAddress, m_DeviceID );
		}
	}
}
