package metricsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's metrics server: a small HTTP server on 127.0.0.1 that takes
 * GET <path>?request=<url-encoded json>, prints what it received, keeps the highest metric id it
 * has received per device_id and answers {"result":1,"data":{"maxid":N}} with that id, or
 * {"result":0,"data":{"error_id":N,"error_info":"..."}} for a request it can't use.
 * Alone: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=metricsserver.MetricsServer
 */
public class MetricsServer
{
	private final HttpServer m_Server;
	private final Map<String, Integer> m_MaxIDs = new HashMap<String, Integer>();
	
	/** ai_Port 0 takes a free port */
	public MetricsServer(int ai_Port) throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ai_Port), 0);
		m_Server.createContext("/", this::Handle);
		m_Server.start();
	}
	
	public String GetAddress() { return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/metrics"; }
	
	public void Stop() { m_Server.stop(0); }
	
	private void Handle(HttpExchange ao_Exchange) throws IOException
	{
		byte[] oAnswer = Answer(ao_Exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
		ao_Exchange.getResponseHeaders().set("Content-Type", "application/json");
		ao_Exchange.sendResponseHeaders(200, oAnswer.length);
		try (OutputStream oOutput = ao_Exchange.getResponseBody())
		{
			oOutput.write(oAnswer);
		}
	}
	
	synchronized String Answer(String ao_Query) throws UnsupportedEncodingException
	{
		String oRequest = "";
		for (String oPair : ao_Query == null ? new String[0] : ao_Query.split("&"))
			if (oPair.startsWith("request="))
				oRequest = URLDecoder.decode(oPair.substring(8), "UTF-8");
		System.out.println("Metrics server <- " + oRequest);
		try
		{
			JSONObject oJSON = new JSONObject(oRequest);
			if ("iosmetrics".equals(oJSON.optString("action")) == false)
				return Error(2, "unknown action '" + oJSON.optString("action") + "'");
			JSONArray oData = oJSON.getJSONArray("data");
			if (oData.length() == 0)
				return Error(3, "no metrics");
			String oDeviceID = oJSON.getString("device_id");
			int iMaxID = m_MaxIDs.containsKey(oDeviceID) ? m_MaxIDs.get(oDeviceID) : 0;
			for (int iCmpt = 0; iCmpt < oData.length(); ++iCmpt)
				iMaxID = Math.max(iMaxID, oData.getJSONObject(iCmpt).getInt("id"));
			m_MaxIDs.put(oDeviceID, iMaxID);
			return new JSONObject().put("result", 1).put("data", new JSONObject().put("maxid", iMaxID)).toString();
		}
		catch (JSONException ao_Exception)
		{
			return Error(1, "bad request: " + ao_Exception.getMessage());
		}
	}
	
	private static String Error(int ai_ErrorID, String ao_Info)
	{
		try
		{
			return new JSONObject().put("result", 0).put("data", new JSONObject().put("error_id", ai_ErrorID).put("error_info", ao_Info)).toString();
		}
		catch (JSONException ao_Exception)
		{
			return "{\"result\":0}";
		}
	}
	
	public static void main(String[] ao_Args) throws IOException
	{
		MetricsServer oServer = new MetricsServer(0);
		System.out.println("Metrics server listening at " + oServer.GetAddress());
	}
}
