/*
 * Publishes a grouped list widget on the Amazon Fire home screen and forwards taps on its entries
 * to a Unity game object. Init succeeds only when the device has the "com.amazon.software.home"
 * feature; it registers for activity callbacks, builds the widget and an empty entry list, then
 * checks the current intent. Each AddWidget appends an entry to a single group at index 0 and
 * pushes the whole widget again; ClearWidgets removes it. An entry's content intent names
 * MainActivity and carries the widget name, which CheckActivityIntentForWidgetCall reads from the
 * HERO_WIDGET_DATA extra at Init and on every resume.
 */
package com.Bravivel;

import android.content.Intent;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.GroupedListHeroWidget.Group;
import com.amazon.device.home.GroupedListHeroWidget.IllegalIncrementalChangeException;
import com.amazon.device.home.GroupedListHeroWidget.ListEntry;
import com.amazon.device.home.HeroWidgetActivityStarterIntent;
import com.amazon.device.home.HomeManager;

import java.util.ArrayList;
import java.util.List;

public class FireWidgetManager extends MainActivityCallback
{
	static final String LOGNAME = "FireWidgetManager";
	
	// -------------------------------------------------------------------------------------------//
	//                                                                                            //
	//                           Singleton                                                        //
	//                                                                                            //
	// -------------------------------------------------------------------------------------------//
	private static FireWidgetManager ms_Instance = null;
	/**
	 * Created on first call; every caller shares this one instance, so only one callback is
	 * registered and one widget is managed.
	 */
	public static FireWidgetManager GetInstance()
	{
		if (ms_Instance == null)
			ms_Instance = new FireWidgetManager();
		
		return ms_Instance;
	}
	// -------------------------------------------------------------------------------------------//
	//                                                                                            //
	//                           Member variables                                                 //
	//                                                                                            //
	// -------------------------------------------------------------------------------------------//
	private String               m_GameObjectName = "";
	/**
	 * Stays null when Init fails or was never called; every public method checks it and then does
	 * nothing.
	 */
	private HomeManager          m_HomeManager = null;
	
	private GroupedListHeroWidget m_WidgetList;
	private Group                 m_IconGroup = null;
	/**
	 * Entries in insertion order; an entry's position here is the id AddWidget returns.
	 */
	private List<ListEntry>       m_EntryList = null;
	
	/**
	 * Kept so a group created later by AddWidget takes a title set earlier; ClearWidgets resets it
	 * to "".
	 */
	private String                m_GroupTitle = "";
	
	// -------------------------------------------------------------------------------------------//
	//                                                                                            //
	//                           Initialisation                                                   //
	//                                                                                            //
	// -------------------------------------------------------------------------------------------//
	public boolean Init(final String ao_GameObjectName)
	{
		//Check if supporting the Amazon Fire OS
		if (MainActivity.GetInstance().getPackageManager().hasSystemFeature("com.amazon.software.home") == true)
		{
			//Receive the resumes that bring widget taps
			MainActivity.GetInstance().RegisterCallback(this);
			
			//Create the home manager
			m_HomeManager = HomeManager.getInstance(MainActivity.GetInstance());
			
			//Sets the GameObjectName that will receive the widget calls
			m_GameObjectName = ao_GameObjectName;
			
			//Create the widget list
			m_WidgetList = new GroupedListHeroWidget();
			
			//Create the entry list
			m_EntryList = new ArrayList<ListEntry>();
			
			//Check the call
			CheckActivityIntentForWidgetCall();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * MainActivity's onNewIntent replaces the activity intent, so a tap that reaches an already
	 * running activity is seen here.
	 */
	@Override
	public void OnResume()
	{
		CheckActivityIntentForWidgetCall();
	}
	
	public void SetGroupTitle(final String ao_Title)
	{
		m_GroupTitle = ao_Title;
		// Without a group yet, only the stored title changes; AddWidget applies it when it creates
		// the group.
		if (m_IconGroup != null)
		{
			m_IconGroup.setGroupName(ao_Title);
		}
	}
	
	public boolean ClearWidgets()
	{
		// Returns false before a successful Init; otherwise clears the pushed widget and local
		// state and returns true.
		if (m_HomeManager != null)
		{
			//Remove all widgets
			m_HomeManager.updateWidget(null);
			try
			{
				if (m_WidgetList != null)
				{
					// A non-empty entry list is taken as the sign that AddWidget added group 0, so
					// a remove is attempted only then.
					if (m_EntryList.size() > 0)
						m_WidgetList.removeGroup(0);
				}
			}
			catch (IllegalIncrementalChangeException ao_Exception)
			{
				MainActivity.GetInstance().LogError(LOGNAME, "Failed to clean the widget group: " + ao_Exception.getMessage());
			}
			//Clean the group
			m_IconGroup = null;
			//Clean the list
			if (m_EntryList != null)
			{
				m_EntryList.clear();
			}
			
			//Reset the group title
			m_GroupTitle = "";
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the new entry's index (e.g. 2 for the third entry since the last clear), or -1 when
	 * Init has not succeeded or the group cannot be added.
	 */
	public int AddWidget(final String ao_WidgetName, final String ao_PrimaryText, final String ao_IconName, final String ao_SubText1, final String ao_SubText2)
	{
		int i_IconIndex = -1;
		if (m_HomeManager != null)
		{
			if (m_IconGroup == null)
			{
				//Create the group
				m_IconGroup = new Group();
				
				m_IconGroup.setGroupName(m_GroupTitle);
				
				try
				{
					//Add the group
					m_WidgetList.addGroup(0,  m_IconGroup);
				}
				catch (IllegalIncrementalChangeException ao_Exception)
				{
					MainActivity.GetInstance().LogError(LOGNAME, "Failed to add group to widget: " + ao_Exception.getMessage());
					// Reset so the next call retries creating the group instead of filling one the
					// widget does not hold.
					m_IconGroup = null;
					return i_IconIndex;
				}
			}
			
			// Create and modify a list entry.
			ListEntry oEntry = new ListEntry(MainActivity.GetInstance());
			oEntry.setVisualStyle(GroupedListHeroWidget.VisualStyle.PEEKABLE);
			// Empty strings leave that text unset; a null argument throws a NullPointerException
			// on length().
			if (ao_PrimaryText.length() > 0)
				oEntry.setPrimaryText(ao_PrimaryText);
			if (ao_SubText1.length() > 0)
				oEntry.setSecondaryText(ao_SubText1);
			if (ao_SubText2.length() > 0)
				oEntry.setTertiaryText(ao_SubText2);
			
			HeroWidgetActivityStarterIntent oIntent = new HeroWidgetActivityStarterIntent(MainActivity.class.getName());  
			// This string is what comes back in the HERO_WIDGET_DATA extra and is sent on as the
			// WidgetCall parameter.
			oIntent.setData(ao_WidgetName);
			oEntry.setContentIntent(oIntent);
			if (ao_IconName.length() > 0)
			{
				// getIdentifier returns 0 when no drawable has that name, so the icon is skipped
				// and the miss is logged.
				i_IconIndex = MainActivity.GetInstance().getResources().getIdentifier(ao_IconName, "drawable", MainActivity.GetInstance().getPackageName());
				if (i_IconIndex > 0)
					oEntry.setPrimaryIcon(i_IconIndex);
				else
					MainActivity.GetInstance().LogError(LOGNAME, "Icon '" + ao_IconName + "' not found");
			}
			
			//Store the entry
			m_EntryList.add(oEntry);
			
			//Add all entries in the group
			m_IconGroup.setListEntries(m_EntryList);
			
			//Use this list as the widget
			m_HomeManager.updateWidget(m_WidgetList);
			
			//Return the entry id
			return m_EntryList.size() - 1;
		}
		
		return i_IconIndex;
	}
	
	/**
	 * Removing the extra after sending keeps a later resume with the same intent from reporting
	 * the tap again.
	 */
	private void CheckActivityIntentForWidgetCall()
	{
		//Get the intent
		Intent oActivityIntent = MainActivity.GetInstance().getIntent();
		//Check if this call is from a widget
		if (oActivityIntent.hasExtra("com.amazon.device.home.extra.HERO_WIDGET_DATA") == true)
		{
			//Get the widget name
			String oWidgetName = oActivityIntent.getStringExtra("com.amazon.device.home.extra.HERO_WIDGET_DATA");
			
			//Remove the extra
			oActivityIntent.removeExtra("com.amazon.device.home.extra.HERO_WIDGET_DATA");
			
			//Send the message to the game object
			MainActivity.GetInstance().SendUnityMessage(m_GameObjectName, "WidgetCall", oWidgetName);
		}
	}
}
