package com.bradalor.nethdstratus.quality;

import java.util.ArrayList;

/**
 * 视频质量组数据类
 */
public class QualityGroupInfo {
	
	/**组类型*/
	public enum QualityGroupTypeEnum {
		/**码流类型*/
		STREAM,
		/**分辨率*/
		RESOLUTION,
		/**峰值帧率*/
		FRAMERATE,
		/**峰值码率*/
		BITRATE;
	}

	/**组类型*/
	private QualityGroupTypeEnum mGroupType;
	
	/**组名称*/
	private String mName = "";
	
	/**选项值*/
	private int mSelectedIndex = -1;
	
	/**选项值名称*/
	private String mValueName = "";
	
	/**所有组的子结点*/
	private ArrayList<QualityChildInfo> mChildList = new ArrayList<QualityChildInfo>();

	/**
	 * 构造
	 * @param name 组名称
	 * @param valueName 选项值名称
	 * @param groupType 组类型
	 * @param valueArray 子结点
	 */
	public QualityGroupInfo(String name, String valueName, QualityGroupTypeEnum groupType, ArrayList<QualityChildInfo> valueArray) {
		// The child list is stored as given, not copied, so changes made by the caller after
		// construction show up here.
		super();
		this.mName = name;
		this.mGroupType = groupType;
		this.mChildList = valueArray;
		this.mValueName = valueName;
	}

	/**
	 * 获取组类型
	 * @return 组类型
	 */
	public QualityGroupTypeEnum getGroupType() {
		return mGroupType;
	}
	
	/**
	 * 设置组名称
	 * @param name 组名称
	 */
	public void setGroupName(String name) {
		this.mName = name;
	}

	/**
	 * 获取组名称
	 * @return 组名称
	 */
	public String getGroupName() {
		return mName;
	}

	/**
	 * 设置值名称
	 * @param name 值名称
	 */
	public void setValueName(String name) {
		this.mValueName = name;
	}
	
	/**
	 * 获取值名称
	 * @return 值名称
	 */
	public String getValueName() {
		return mValueName;
	}
	
	/**
	 * 设置选中项
	 * @param index 选中项
	 */
	public void setSelectedIndex(int index) {
		// The index starts at -1, meaning nothing selected; this setter neither checks it against
		// the child list nor updates the children's selected flags.
		this.mSelectedIndex = index;
	}
	
	/**
	 * 返回选中项
	 * @return 选中项
	 */
	public int getSelectedIndex() {
		return mSelectedIndex;
	}
	
	/**
	 * 获取所有的子结点
	 * @return 所有的子结点
	 */
	public ArrayList<QualityChildInfo> getChild() {
		// Returns the live list, so callers that change it change this group's children.
		return mChildList;
	}
}
