/*
 * Robolectric tests of SarbaMetrics and of the queue it keeps in SarbaMetricsDB, run against a
 * local MetricsServer. They show how metrics are queued and numbered, how the session metric waits
 * in memory until pause, which rows a send removes, and how a maximum id known to the server moves
 * the numbering. Host.RunMetricsService runs the pending send, and the queue is read back as the
 * JSON list the sender would post.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.URL;
import java.util.Arrays;

import metricsserver.MetricsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SarbaMetricsTest
{
	ActivityController<MainActivity> m_Game;
	MetricsServer m_Server;
	SarbaMetrics m_Metrics;
	
	@Before
	public void Start() throws Exception
	{
		m_Game = Host.StartGame();
		m_Server = new MetricsServer(0);
		m_Metrics = SarbaMetrics.GetInstance();
	}
	
	@After
	public void Stop() { m_Server.Stop(); }
	
	/** The queue as it would be sent */
	String Queue()
	{
		// Only the returned JSON is checked here; the one-element array passed in is not.
		return SarbaMetricsDB.GetInstance(m_Game.get()).GetServerMetricData(new int[1]);
	}
	
	int Rows() { return SarbaMetricsDB.GetInstance(m_Game.get()).GetMetricCount(); }
	
	@Test
	public void metricsAreQueuedAndTheSessionMetricWaitsInMemory() throws Exception
	{
		m_Metrics.SarbaMetrics_Init(m_Server.GetAddress(), "Metrics", "device");
		// With 9 named as the session metric, NewMetric(9) and UpdateMetric(9) stay out of the
		// queue.
		m_Metrics.SarbaMetrics_SetSessionMetricName(9);
		m_Metrics.SarbaMetrics_NewMetric(1, "{\"level\":1}");
		m_Metrics.SarbaMetrics_NewMetric(2, "{\"gems\":5}");
		// Replaces the data of the level 1 row in place, so it keeps id 1.
		m_Metrics.SarbaMetrics_UpdateMetric(1, "{\"level\":2}");
		m_Metrics.SarbaMetrics_NewMetric(9, "{\"time\":1}");
		m_Metrics.SarbaMetrics_UpdateMetric(9, "{\"time\":2}");
		assertEquals("[{\"id\":1,\"md\":{\"level\":2}},{\"id\":2,\"md\":{\"gems\":5}}]", Queue());
		
		// Pausing writes the session metric, with its last data {"time":2}, as the next id, 3.
		m_Game.pause();
		assertEquals("[{\"id\":1,\"md\":{\"level\":2}},{\"id\":2,\"md\":{\"gems\":5}},{\"id\":3,\"md\":{\"time\":2}}]", Queue());
	}
	
	@Test
	public void sessionMetricUnderTheDefaultNameIsQueuedToo() throws Exception
	{
		m_Metrics.SarbaMetrics_Init(m_Server.GetAddress(), "Metrics", "device");
		// -1 is taken as the session metric when no other name has been set, so it too waits until
		// pause and then takes id 1.
		m_Metrics.SarbaMetrics_NewMetric(-1, "{\"time\":1}");
		m_Game.pause();
		assertEquals("[{\"id\":1,\"md\":{\"time\":1}}]", Queue());
	}
	
	@Test
	public void sentMetricsLeaveTheQueue() throws Exception
	{
		m_Metrics.SarbaMetrics_Init(m_Server.GetAddress(), "Metrics", "device");
		m_Metrics.SarbaMetrics_NewMetric(1, "{\"level\":1}");
		m_Metrics.SarbaMetrics_ForceSend();
		assertTrue(Host.RunMetricsService());
		// A successful send empties the table, yet the numbering continues, so the next metric
		// gets id 2 rather than 1.
		assertEquals(0, Rows());
		m_Metrics.SarbaMetrics_NewMetric(1, "{\"level\":2}");
		assertEquals("[{\"id\":2,\"md\":{\"level\":2}}]", Queue());
	}
	
	@Test
	public void serverMaxIDMovesTheNumberingPastIt() throws Exception
	{
		// A request made straight to the server before Init; after the next send the numbering
		// moves past the server's maximum id, so the new metric gets 51.
		new URL(m_Server.GetAddress() + "?request=%7B%22action%22%3A%22iosmetrics%22%2C%22device_id%22%3A%22device%22%2C%22data%22%3A%5B%7B%22id%22%3A50%7D%5D%7D").openStream().close();
		m_Metrics.SarbaMetrics_Init(m_Server.GetAddress(), "Metrics", "device");
		m_Metrics.SarbaMetrics_NewMetric(1, "{\"level\":1}");
		m_Metrics.SarbaMetrics_ForceSend();
		Host.RunMetricsService();
		m_Metrics.SarbaMetrics_NewMetric(1, "{\"level\":2}");
		assertEquals("[{\"id\":51,\"md\":{\"level\":2}}]", Queue());
	}
	
	@Test
	public void errorAnswerOrUnreachableServerKeepsEveryRow() throws Exception
	{
		m_Metrics.SarbaMetrics_Init(m_Server.GetAddress(), "Metrics", "device");
		// Only a numbering placeholder: the server refuses an empty list
		m_Metrics.SarbaMetrics_UpdateMetricID(7);
		m_Metrics.SarbaMetrics_ForceSend();
		Host.RunMetricsService();
		// The refused send deletes nothing, so the placeholder row stays.
		assertEquals(1, Rows());
		
		m_Server.Stop();
		m_Metrics.SarbaMetrics_NewMetric(1, "{\"level\":1}");
		m_Metrics.SarbaMetrics_ForceSend();
		Host.RunMetricsService();
		// With the server stopped the send cannot connect, and both rows remain.
		assertEquals(2, Rows());
	}
	
	@Test
	public void nothingIsSentWithoutAServerAddress() throws Exception
	{
		m_Metrics.SarbaMetrics_Init("", "Metrics", "device");
		m_Metrics.SarbaMetrics_NewMetric(1, "{\"level\":1}");
		m_Metrics.SarbaMetrics_ForceSend();
		m_Game.pause();
		// With an empty address, neither ForceSend nor pause leaves anything for the service to
		// run, so it returns false.
		assertFalse(Host.RunMetricsService());
	}
	
	@Test
	public void foregroundAndBackgroundReachUnity() throws Exception
	{
		m_Metrics.SarbaMetrics_Init("", "Metrics", "device");
		m_Game.pause().resume();
		// Pause and resume reach the Unity object named at Init, even with no server address.
		assertEquals(Arrays.asList("Metrics.ApplicationGoingToBackground()", "Metrics.ApplicationWillEnterForeground()"), Host.Messages());
	}
	
	@Test
	public void deviceAndSimInformation() throws Exception
	{
		TelephonyManager oTelephony = (TelephonyManager) m_Game.get().getSystemService(Context.TELEPHONY_SERVICE);
		// Model and OS release, joined by a semicolon.
		assertEquals(Build.MODEL + ";" + Build.VERSION.RELEASE, m_Metrics.SarbaMetrics_GetDeviceInfo());
		shadowOf(oTelephony).setSimOperator("");
		// An empty SIM operator gives an empty string.
		assertEquals("", m_Metrics.SarbaMetrics_GetProviderInfo());
		shadowOf(oTelephony).setSimOperator("310260");
		shadowOf(oTelephony).setSimOperatorName("Carrier");
		// Operator name, then the operator code split after three digits into country and network
		// codes: 310260 gives Carrier;310;260.
		assertEquals("Carrier;310;260", m_Metrics.SarbaMetrics_GetProviderInfo());
	}
}
