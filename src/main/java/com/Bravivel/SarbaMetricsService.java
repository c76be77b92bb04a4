package com.Bravivel;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass that sends the stored metrics to the server
 * on a separate handler thread.
 */
public class SarbaMetricsService extends IntentService {

  // Private static properties
  private static SarbaMetricsService ms_Instance = null;

  // Public static methods
  public static void SendMetrics(String ao_Server, String ao_DeviceID) {
    // If the service is not already running...
    if (ms_Instance == null) {
      // MainActivity's instance is used as the context. ms_Instance is non-null only between
      // onCreate() and onDestroy(), so no new start is requested while the service is alive.
      Intent oServiceIntent = new Intent(MainActivity.GetInstance(), SarbaMetricsService.class);

      oServiceIntent.putExtra("server", ao_Server);
      oServiceIntent.putExtra("device", ao_DeviceID);
      MainActivity.GetInstance().startService(oServiceIntent);
    }
  }

  public SarbaMetricsService() {
    // Name of the worker thread that runs onHandleIntent().
    super("SarbaMetricsService");
  }

  @Override
  public void onCreate() {
    // Set the single instance pointer
    ms_Instance = this;
    super.onCreate();
  }

  @Override
  public void onHandleIntent(Intent ao_Intent) {
    String oServerAddress = ao_Intent.getStringExtra("server");
    String oDeviceID = ao_Intent.getStringExtra("device");
    SarbaMetricsDB oMetricDB = SarbaMetricsDB.GetInstance(this);

    // Keep sending data to the server as long as there are metrics in the database
    while (oMetricDB.GetMetricCount() > 0) {
      // Get the metric DB ID that we have seen so far and the metrics data JSON to write to the server
      int[] oLastMetricID = new int[1];
      String oMetricData = oMetricDB.GetServerMetricData(oLastMetricID);

      // If we got no metrics data, stop trying to send to the server
      if (oMetricData.length() == 0) {
        Log.e("SarbaMetricsService", "No data to send");
        break;
      }

      // Build the server request string and JSON data
      String oEncodedData = URLEncoder.encode("{\"action\":\"iosmetrics\",\"device_id\":\"" + oDeviceID + "\",\"data\":" + oMetricData + "}");
      // The whole batch goes into the query string, so the URL grows with the size of the queue.
      String oURLString = oServerAddress + "?request=" + oEncodedData;
      HttpURLConnection oURLConnection = null;
      boolean bValid = false;

      // This is surrounded by a try/finally structure to ensure the network connection is always closed no matter what!
      try {
        URL oNetworkURL = new URL(oURLString);

        // getInputStream() throws IOException on HTTP error statuses. That lands in the outer
        // catch and ends the loop.
        oURLConnection = (HttpURLConnection) oNetworkURL.openConnection();

        // Read the result of sending the metric data out to the server.
        InputStream oInput = new BufferedInputStream(oURLConnection.getInputStream());
        BufferedReader oReader = null;
        String oResultJSONString = "";
        String oLine;

        try {
          oReader = new BufferedReader(new InputStreamReader(oInput));

          // readLine() drops line terminators, so the lines are joined without separators.
          while ((oLine = oReader.readLine()) != null)
            oResultJSONString += oLine;
        } catch (IOException ao_Exception) {
          ao_Exception.printStackTrace();
        } finally {
          if (oReader != null) {
            oReader.close();
          }
        }

        // Parse the server's response
        try {
          // Expects {"result":1,"data":{"maxid":N}} on success, or "data" holding "error_id" and
          // optionally "error_info". A missing key throws JSONException, which leaves bValid
          // false.
          JSONObject oJSONResponse = new JSONObject(oResultJSONString);
          int iResult = oJSONResponse.getInt("result");
          JSONObject oDataJSON = oJSONResponse.getJSONObject("data");

          if (iResult == 1) {
            // Get the max metric ID id we sent to the server
            int iMaxID = oDataJSON.getInt("maxid");

            // The server reports a higher id than was sent, for example 50 when the batch ended at
            // 12. The placeholder moves local numbering past it, and rows up to 50 are removed.
            if (iMaxID > oLastMetricID[0]) {
              oMetricDB.UpdateMetricID(iMaxID);

              // Set the max ID to be the one we just got in the return value from the server
              oLastMetricID[0] = iMaxID;
            }

            bValid = true;
          } else {
            int iErrorID = oDataJSON.getInt("error_id");

            if (oDataJSON.has("error_info")) {
              String oErrorInfo = oDataJSON.getString("error_info");
              String oErrorID = Integer.toString(iErrorID);

              Log.e("SarbaMetricsService", "Metric response error: " + oErrorInfo + " (ID:" + oErrorID + ")");
            } else
              Log.e("SarbaMetricsService", "unknown response error: result code = " + Integer.toString(iErrorID));
          }
        } catch (JSONException ao_Exception) {
          Log.e("SarbaMetricsService", "Exception caught when trying to parse server result: " + ao_Exception.getMessage());
        }
      } catch (MalformedURLException ao_Exception) {
        ao_Exception.printStackTrace();
      } catch (IOException ao_Exception) {
        ao_Exception.printStackTrace();
      } catch (Exception ao_Exception) {
        Log.e("SarbaMetricsService", "Exception caught when trying to read server result: " + ao_Exception.getMessage());
      } finally {
        if (oURLConnection != null) {
          oURLConnection.disconnect();
        }
      }

      // On failure the rows stay queued for the next SendMetrics() call.
      if (bValid) {
        // Remove the metrics we just sent from the database
        oMetricDB.RemoveMetrics(oLastMetricID[0]);
      } else
        break; // Stop trying to send the metrics!
    }

    // Message has been handled, stop the service.
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Clearing this lets SendMetrics() start the service again.
    ms_Instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent ao_Intent) {
    // Binding is not supported; the service only runs through startService().
    return null;
  }

}
