package com.bradalor.nethdstratus.quality;

/**
 * 视频质量子数据类
 */
public class QualityChildInfo {
	/**子选项类型*/
	private QualityGroupInfo.QualityGroupTypeEnum mGroupType;
	
	/**值：默认-1*/
	private int mValueIndex = -1;
	
	/**选项名称*/
	private String mValueName;
	
	/**是否被选中，默认-false*/
	private boolean mIsSelected = false;

	/**
	 * 构造
	 * @param groupType 组类型
	 * @param valueIndex 值索引
	 * @param valueName 值名称
	 */
	public QualityChildInfo(QualityGroupInfo.QualityGroupTypeEnum groupType, int valueIndex, String valueName) {
		// The value index starts at -1 until the constructor or setValueIndex sets it; the
		// selected flag starts false.
		super();
		this.mGroupType = groupType;
		this.mValueIndex = valueIndex;
		this.mValueName = valueName;
	}
	
	/**
	 * 设置子选项是否被选中
	 * @param isSelected true:被选中;false:未选中;
	 */
	public void setSelected(boolean isSelected) {
		// Only this child's flag changes; clearing other children in the same group is left to the
		// caller.
		this.mIsSelected = isSelected;
	}
	
	/**
	 * 获取此子选项是否被选中
	 * @return true:被选中;false:未选中;
	 */
	public boolean isSelected() {
		return mIsSelected;
	}
	
	/**
	 * 设置值索引
	 * @param valueIndex 值索引
	 */
	public void setValueIndex(int valueIndex) {
		this.mValueIndex = valueIndex;
	}
	
	/**
	 * 获取值索引
	 * @return 值索引
	 */
	public int getValueIndex() {
		return mValueIndex;
	}
	
	/**
	 * 返回值名称
	 * @return 值名称
	 */
	public String getValueName() {
		return mValueName;
	}
	
	/**
	 * 设置值名称
	 * @param name 值名称
	 */
	public void setValueName(String name) {
		this.mValueName = name;
	}
}
