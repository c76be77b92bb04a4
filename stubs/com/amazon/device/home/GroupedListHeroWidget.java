package com.amazon.device.home;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Fire OS home screen's grouped-list widget: groups of list entries, kept for real
 * and described for HomeManager's log.
 */
public class GroupedListHeroWidget
{
	public enum VisualStyle { PEEKABLE }
	
	public static class IllegalIncrementalChangeException extends Exception
	{
		IllegalIncrementalChangeException(String ao_Message) { super(ao_Message); }
	}
	
	public static class Group
	{
		String m_Name = "";
		List<ListEntry> m_Entries = new ArrayList<ListEntry>();
		
		public void setGroupName(String ao_Name) { m_Name = ao_Name; }
		public void setListEntries(List<ListEntry> ao_Entries) { m_Entries = ao_Entries; }
	}
	
	public static class ListEntry
	{
		String m_PrimaryText = "", m_SecondaryText = "", m_TertiaryText = "";
		int m_PrimaryIcon = 0;
		HeroWidgetActivityStarterIntent m_ContentIntent = null;
		
		public ListEntry(Context ao_Context) {}
		/**
		 * This stub drops the style, where the real list entry keeps it for display.
		 */
		public void setVisualStyle(VisualStyle ao_Style) {}
		public void setPrimaryText(String ao_Text) { m_PrimaryText = ao_Text; }
		public void setSecondaryText(String ao_Text) { m_SecondaryText = ao_Text; }
		public void setTertiaryText(String ao_Text) { m_TertiaryText = ao_Text; }
		public void setPrimaryIcon(int ai_ResourceID) { m_PrimaryIcon = ai_ResourceID; }
		public void setContentIntent(HeroWidgetActivityStarterIntent ao_Intent) { m_ContentIntent = ao_Intent; }
	}
	
	private final List<Group> m_Groups = new ArrayList<Group>();
	
	public void addGroup(int ai_Index, Group ao_Group) throws IllegalIncrementalChangeException
	{
		if (ai_Index < 0 || ai_Index > m_Groups.size())
			throw new IllegalIncrementalChangeException("no group position " + ai_Index);
		m_Groups.add(ai_Index, ao_Group);
	}
	
	public void removeGroup(int ai_Index) throws IllegalIncrementalChangeException
	{
		if (ai_Index < 0 || ai_Index >= m_Groups.size())
			throw new IllegalIncrementalChangeException("no group at " + ai_Index);
		m_Groups.remove(ai_Index);
	}
	
	/** e.g. [Title: {Gems|Buy more|icon 2130837504|tap gems}] */
	String Describe()
	{
		StringBuilder oText = new StringBuilder();
		for (Group oGroup : m_Groups)
		{
			oText.append("[").append(oGroup.m_Name).append(":");
			for (ListEntry oEntry : oGroup.m_Entries)
				oText.append(" {").append(oEntry.m_PrimaryText).append("|").append(oEntry.m_SecondaryText).append("|").append(oEntry.m_TertiaryText)
					.append("|icon ").append(oEntry.m_PrimaryIcon).append("|tap ").append(oEntry.m_ContentIntent == null ? "" : oEntry.m_ContentIntent.m_Data).append("}");
			oText.append("]");
		}
		return oText.toString();
	}
}
