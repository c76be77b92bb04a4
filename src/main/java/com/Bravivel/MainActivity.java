package com.Bravivel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.savegame.SavesRestoring;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Unity activity that other classes reach through GetInstance; it relays lifecycle events to
 * registered MainActivityCallback objects.
 */
public class MainActivity extends UnityPlayerActivity
{
	static final String LOGNAME = "MainActivity";
	
	private boolean m_EnableLog = true;
	private static MainActivity mso_Instance = null;
	
	private ArrayList<MainActivityCallback> m_CallbackList = new ArrayList<MainActivityCallback>();
	
	private Method m_UnitySendMessage;
	
	
	
	
	/**
	 * Null before onCreate and after onDestroy.
	 */
	public static MainActivity GetInstance() { return mso_Instance; }
	
	//override onNewIntent
    @Override
    protected void onNewIntent(Intent ao_Intent)
    {
        super.onNewIntent(ao_Intent);
        // Replaces the stored intent so getIntent() returns the newest launch intent; onResume
        // runs after this, so OnResume handlers see it.
        setIntent(ao_Intent);
    }
    
    /**
	 * @fn EnableLogging
	 * @param ab_Flag : True if loggings are enabled, false otherwise
	 */
	public void EnableLogging(boolean ab_Flag) { m_EnableLog = ab_Flag; };
	public boolean IsLoggingEnabled() { return m_EnableLog; };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate and before mso_Instance is set, so GetInstance() does not
		// return this activity yet.
		SavesRestoring.DoSmth(this);
		super.onCreate(savedInstanceState);
		
		mso_Instance = this;
		
		//Try to attach to the UnityPlayer class
		try
		{
			Class<?> oUnityClass = Class.forName("com.unity3d.player.UnityPlayer");
			// Looked up by reflection. If the lookup fails, the field stays null and
			// SendUnityMessage drops every message without logging.
			m_UnitySendMessage   = oUnityClass.getMethod ("UnitySendMessage", String.class, String.class, String.class);
		}
		catch (java.lang.ClassNotFoundException ao_Exception)
		{
			LogError(LOGNAME, "Could not find the unity player class");
		}
		catch (java.lang.Exception ao_Exception)
		{
			LogError(LOGNAME, "Unknown exception: " + ao_Exception.getMessage());
		}
	}
	
    @Override
    protected void onStart()
    {
    	// Callbacks get OnStart, OnRestart and OnResume after the base class, and OnPause, OnStop
    	// and OnDestroy before it.
    	super.onStart();
    	//Notify callbacks
    	for (int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt)
    		m_CallbackList.get(iCmpt).OnStart();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	//Notify callbacks
    	for (int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt)
    		m_CallbackList.get(iCmpt).OnRestart();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        //Notify callbacks
    	for (int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt)
    		m_CallbackList.get(iCmpt).OnResume();
    }
    
    @Override
    protected void onPause()
    {
    	//Notify callbacks
    	for (int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt)
    		m_CallbackList.get(iCmpt).OnPause();
    	
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
    	//Notify callbacks
    	for (int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt)
    		m_CallbackList.get(iCmpt).OnStop();
    	super.onStop();
    }

    @Override
    protected void onDestroy()
    {
    	//Notify callbacks
    	for (int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt)
    		m_CallbackList.get(iCmpt).OnDestroy();
    	m_CallbackList.clear();
    	// After this, RegisterCallback and any lifecycle override would throw a
    	// NullPointerException.
    	m_CallbackList = null;
    	mso_Instance = null;
    	super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data) 
    {
    	// Pass on the activity result to the callbacks
    	for (int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt)
    		m_CallbackList.get(iCmpt).OnActivityResult(ai_RequestCode, ai_ResultCode, ao_Data);
    	
    	super.onActivityResult(ai_RequestCode, ai_ResultCode, ao_Data);
    }
    
    
    public void SendUnityMessage(final String ao_GameObject, final String ao_Message, final String ao_Param)
    {
		// Does nothing when UnitySendMessage could not be found in onCreate.
		if (m_UnitySendMessage != null)
		{
			try
			{
				m_UnitySendMessage.invoke(null, ao_GameObject, ao_Message, ao_Param);
			}
			catch (IllegalArgumentException ao_Exception)
			{
				LogError(LOGNAME, "UnitySendMessage: IllegalArgumentException: " + ao_Exception.getMessage());
			}
			catch (IllegalAccessException ao_Exception)
			{
				LogError(LOGNAME, "UnitySendMessage: IllegalAccessException: " + ao_Exception.getMessage());
			}
			catch (InvocationTargetException ao_Exception)
			{
				LogError(LOGNAME, "UnitySendMessage: InvocationTargetException: " + ao_Exception.getMessage());
			}
		}
    }
    
    
    /** 
     * @fn Log
     * @brief Display a Log message into the console if the loggings are enabled
     * @param ao_LoggerName : The name of the logger
     * @param ao_Message : The message to display
     */
	public void Log(final String ao_LoggerName, final String ao_Message)
	{
		if (m_EnableLog)
		{
			// Tags get a "MainActivity:" prefix unless they already start with it, so
			// "NativeXManager" becomes "MainActivity:NativeXManager". Errors are also suppressed
			// when logging is off.
			if (ao_LoggerName.startsWith("MainActivity"))
				Log.v(ao_LoggerName, ao_Message);
			else
				Log.v("MainActivity:" + ao_LoggerName, ao_Message);
		}
	}
	public void LogWarning(final String ao_LoggerName, final String ao_Message)
	{
		if (m_EnableLog)
		{
			if (ao_LoggerName.startsWith("MainActivity"))
				Log.w(ao_LoggerName, ao_Message);
			else
				Log.w("MainActivity:" + ao_LoggerName, ao_Message);
		}
	}
	public void LogError(final String ao_LoggerName, final String ao_Message)
	{
		if (m_EnableLog)
		{
			if (ao_LoggerName.startsWith("MainActivity"))
				Log.e(ao_LoggerName, ao_Message);
			else
				Log.e("MainActivity:" + ao_LoggerName, ao_Message);
		}
	}

	/**
	 * @fn RegisterCallback
	 * @param ao_Callback : The callback we want to register
	 * @return True if the callback is correctly registered, false if it was already registered
	 * @brief The callback will be notified when some key moment in the application occur
	 */
	public boolean RegisterCallback(MainActivityCallback ao_Callback)
	{
		// Duplicates are found with equals(), so a callback registered twice is still notified
		// once.
		if (m_CallbackList.contains(ao_Callback))
			return false;
		m_CallbackList.add(ao_Callback);
		return true;
	}
	
	/**
	 * @fn UnregisterCallback
	 * @param ao_Callback : The callback we want to unregister
	 * @return True if the callback is correctly unregistered, false if it was not registered
	 * @brief The callback will no longer be notified when a application event occur
	 */
	public boolean UnregisterCallback(MainActivityCallback ao_Callback)
	{
		if (m_CallbackList.contains(ao_Callback) == false)
			return false;
		m_CallbackList.remove(ao_Callback);
		return true;
	}
	
	/**
	 * @fn IsCallbackRegistered
	 * @param ao_Callback : The callback we are looking for
	 * @return True if the callback is already registered
	 */
	public boolean IsCallbackRegistered(MainActivityCallback ao_Callback) { return m_CallbackList.contains(ao_Callback); }
	
	/**
	 * @fn GetApplicationTitle
	 * @return The application title name
	 */
	public String GetApplicationTitle() { return this.getString(this.getApplicationInfo().labelRes); }
	
	/**
	 * @fn GetApplicationPackageName
	 * @return The application package name
	 */
	public String GetApplicationPackageName() { return this.getPackageName(); }
	
	/**
	 * @fn GetResourceID
	 * @param ao_ResourceName : The name of the resource
	 * @param ao_Type : The resource type, e.g. "drawable"
	 * @return The resource identifier, 0 if not found
	 */
	public int GetResourceID(String ao_ResourceName, String ao_Type) { return this.getResources().getIdentifier(ao_ResourceName, ao_Type, getPackageName()); }
}
