/*
 * Groups child items under a name and a group type, and answers whether some or all children are
 * selected. The child list is kept by reference, so changes the caller makes to it show up here.
 */
package com.bradalor.nethdstratus.channelmanager;

import com.bradalor.nethdstratus.util.FinalInfo;

import java.util.ArrayList;
import java.util.List;

public class ShowGroupInfo
{
	private String mGroupItemName;
	private ArrayList<ShowChildInfo> mChildArrayList = null;
	/**
	 * The DEVICE default only matters until the constructor runs, which always overwrites it.
	 */
	private FinalInfo.GROUPTYPE mGroupType = FinalInfo.GROUPTYPE.DEVICE;
	
	public ShowGroupInfo(String name, ArrayList<ShowChildInfo> childList, FinalInfo.GROUPTYPE type)
	{
		mGroupItemName = name;
		mChildArrayList = childList;
		mGroupType = type;
	}
	
	public String getName()
	{
		return mGroupItemName;
	}
	
	public int getChildSize()
	{
		// A null child list counts as zero children.
		return mChildArrayList == null ? 0 : mChildArrayList.size();
	}
	
	public List<ShowChildInfo> getChild()
	{
		return mChildArrayList;
	}
	
	public void setGroupType(FinalInfo.GROUPTYPE type)
	{
		mGroupType = type;
	}
	
	public FinalInfo.GROUPTYPE getGroupType()
	{
		return mGroupType;
	}
	
	/**
	 * Stops at the first selected child; a null or empty list gives false.
	 */
	public boolean isHaveChannelSelected()
	{
		boolean isHave = false;
		if (mChildArrayList != null)
		{
			for (ShowChildInfo child:mChildArrayList)
			{
				if (child.isItemSelected())
				{
					isHave = true;
					break;
				}
			}
		}
		return isHave;
	}
	
	/**
	 * An empty list gives true, since no child is found unselected.
	 */
	public boolean isAllSelected()
	{
		boolean isAll = true;
		for (ShowChildInfo child:mChildArrayList)
		{
			if (!child.isItemSelected())
			{
				isAll = false;
				break;
			}
		}
		return isAll;
	}
	

}
