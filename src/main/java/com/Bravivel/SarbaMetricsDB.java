package com.Bravivel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Singleton queue of metrics waiting to be sent. Regular metrics become rows at once; the session
 * metric stays in memory until PushSessionMetric() turns it into a row.
 */
public class SarbaMetricsDB extends SQLiteOpenHelper {

  // Private Static Properties
  private static SarbaMetricsDB ms_Instance = null;

  // Private Properties
  private int m_SessionMetricName = -1;
  /**
   * Empty means no session metric is pending. PushSessionMetric() only writes when this is
   * non-empty.
   */
  private String m_CurrentSessionMetric = "";

  // Private Methods
  private SarbaMetricsDB(Context ao_Context) {
    // Raising the version runs onUpgrade, which drops every queued, unsent metric.
    super(ao_Context, "SarbaMetrics.db", null, 1);
  }

  // Public Static Methods
  public synchronized static SarbaMetricsDB GetInstance(Context ao_Context) {
    // Only the first caller's context is kept; later contexts are ignored.
    if (ms_Instance == null)
      ms_Instance = new SarbaMetricsDB(ao_Context);

    return ms_Instance;
  }

  // Public Methods
  @Override
  public void onCreate(SQLiteDatabase ao_DB) {
    // AUTOINCREMENT keeps ids increasing even after rows are deleted. UpdateMetricID() relies on
    // this to move the numbering forward.
    String oCreateTableCmd = "CREATE TABLE MainTable( id INTEGER PRIMARY KEY AUTOINCREMENT, name INT, length INT NOT NULL DEFAULT 0, json TEXT NOT NULL DEFAULT '' )";
    ao_DB.execSQL(oCreateTableCmd);
  }

  @Override
  public void onUpgrade(SQLiteDatabase ao_DB, int ai_OldVersion, int ai_NewVersion) {
    ao_DB.execSQL("DROP TABLE IF EXISTS MainTable");
    onCreate(ao_DB);
  }

  /**
   * Inserts an empty-json placeholder row with an explicit id, so later rows get higher ids. For
   * example, placeholder 50 means the next metric gets 51. The insert fails if that id already
   * exists.
   */
  public synchronized void UpdateMetricID(int ai_NewMetricID) {
    SQLiteDatabase oDB = getWritableDatabase();

    ContentValues oContents = new ContentValues();
    oContents.put("id", ai_NewMetricID);
    oContents.put("length", 0);

    if (oDB.insert("MainTable", null /* nullColumnHack; unused */, oContents) == -1) {
      Log.e("SarbaMetricsDB", "UpdateMetricID(): failed to update the current metric ID");
    }
  }

  public synchronized void NewMetric(int ai_MetricName, String ao_MetricJSON) {
    // Until SetSessionMetricName() is called, only name -1 counts as the session metric. Each
    // session update replaces the previous JSON rather than appending to it.
    if (ai_MetricName == m_SessionMetricName) {
      // The session metrics are accumulated until end of session then
      // the result is saved and sent to the server.
      m_CurrentSessionMetric = ao_MetricJSON;
    } else {
      // Immediately add this non-session metric to the database/queue to send to the server
      SQLiteDatabase oDB = getWritableDatabase();

      ContentValues oContents = new ContentValues();
      oContents.put("name", ai_MetricName);
      oContents.put("length", ao_MetricJSON.length());
      oContents.put("json", ao_MetricJSON);

      if (oDB.insert("MainTable", null /* nullColumnHack; unused */, oContents) == -1) {
        Log.e("SarbaMetricsDB", "NewMetric(): failed to add new metric");
      }
    }
  }

  public synchronized void UpdateMetric(int ai_MetricName, String apsz_MetricJSON) {
    if (ai_MetricName == m_SessionMetricName) {
      // Session metrics are accumulated in memory until the end of the session
      // and will be sent to the server as a general metric.  See PushSessionMetric().
      NewMetric(ai_MetricName, apsz_MetricJSON);
    } else {
      // Find the metric with the specified name
      SQLiteDatabase oDB = getReadableDatabase();
      int iResultID = -1;
      Cursor oResult = oDB.rawQuery("SELECT id FROM MainTable WHERE name = " + Integer.toString(ai_MetricName), null);

      oResult.moveToFirst();

      // An empty cursor is already after last, so iResultID stays -1. If several rows share the
      // name, only the last row returned is updated.
      while (!oResult.isAfterLast()) {
        iResultID = oResult.getInt(oResult.getColumnIndex("id"));
        oResult.moveToNext();
      }
      oResult.close();

      if (iResultID != -1) {
        oDB = getWritableDatabase();

        ContentValues oContents = new ContentValues();
        oContents.put("length", apsz_MetricJSON.length());
        oContents.put("json", apsz_MetricJSON);

        // Update the metric with the resultID we found earlier
        if (oDB.update("MainTable", oContents, "id = ?", new String[]{Integer.toString(iResultID)}) == 0) {
          Log.e("SarbaMetricsDB", "UpdateMetric(): failed to update metric #" + Integer.toString(iResultID));
        }
      } else {
        Log.e("SarbaMetricsDB", "UpdateMetric(): could not find metric name " + Integer.toString(ai_MetricName));
      }
    }
  }

  public void SetSessionMetricName(int ai_Name) {
    m_SessionMetricName = ai_Name;
  }

  /**
   * ri_LastIndex needs at least one slot. It receives the highest id included, or -1 if none. Each
   * row's JSON is inserted raw, for example [{"id":3,"md":{...}},{"id":7,"md":{...}}].
   */
  public synchronized String GetServerMetricData(int[] ri_LastIndex) {
    SQLiteDatabase oDB = getReadableDatabase();
    String oResultString = "[";
    Cursor oResult = oDB.rawQuery("SELECT * FROM MainTable ORDER BY id ASC", null);
    int iLastIndex = -1;

    oResult.moveToFirst();

    while (!oResult.isAfterLast()) {
      // Get the metric JSON
      String oJSON = oResult.getString(oResult.getColumnIndex("json"));

      // Placeholder rows from UpdateMetricID() have empty json and are left out of the payload.
      if (oJSON.length() > 0) {
        int iMetricID = oResult.getInt(oResult.getColumnIndex("id"));

        if (iMetricID > iLastIndex)
          iLastIndex = iMetricID;

        // A length above 1 means an entry already follows the opening "[".
        if (oResultString.length() > 1)
          oResultString += ",";

        oResultString += "{\"id\":" + Integer.toString(iLastIndex) + ",\"md\":" + oJSON + "}";
      }

      oResult.moveToNext();
    }

    oResultString += "]";
    oResult.close();

    ri_LastIndex[0] = iLastIndex;

    return oResultString;
  }

  /**
   * Counts every row, including empty-json placeholders.
   */
  public synchronized int GetMetricCount() {
    SQLiteDatabase oDB = getReadableDatabase();
    Cursor oResult = oDB.rawQuery("SELECT id FROM MainTable ORDER BY id ASC", null);
    int iCount = oResult.getCount();

    oResult.close();

    return iCount;
  }

  public synchronized void RemoveMetrics(int ai_UpToIndex) {
    SQLiteDatabase oDB = getWritableDatabase();

    // The bound is inclusive, so the row with id ai_UpToIndex is removed too.
    oDB.delete("MainTable", "id <= ?", new String[]{Integer.toString(ai_UpToIndex)});
  }

  public synchronized void PushSessionMetric() {
    if (m_CurrentSessionMetric.length() > 0) {
      int iTempName = m_SessionMetricName;

      // Holding this object's lock stops other synchronized calls from seeing the temporary name.
      m_SessionMetricName = iTempName + 1; // Trick the NewMetric call into thinking this is not a session metric!
      NewMetric(iTempName, m_CurrentSessionMetric);
      m_SessionMetricName = iTempName; // Restore the session metric name

      m_CurrentSessionMetric = "";
    }
  }

}
