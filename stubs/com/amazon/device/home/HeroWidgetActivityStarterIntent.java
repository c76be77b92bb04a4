package com.amazon.device.home;

/**
 * Stand-in for the Fire OS home screen's tap action: the activity to start and the widget data it
 * gets as extra com.amazon.device.home.extra.HERO_WIDGET_DATA.
 */
public class HeroWidgetActivityStarterIntent
{
	final String m_ActivityClassName;
	String m_Data = null;
	
	public HeroWidgetActivityStarterIntent(String ao_ActivityClassName)
	{
		m_ActivityClassName = ao_ActivityClassName;
	}
	
	public void setData(String ao_Data)
	{
		m_Data = ao_Data;
	}
}
