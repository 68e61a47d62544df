/*
 * Drives the quality level buttons in the portrait and landscape bars and the custom stream pop.
 * Each level has a portrait and a landscape button, kept in step for enabled and selected state,
 * and every level click goes to one listener. initCustomListData stores the window and channel and
 * builds four groups from the channel's ability, which the inner adapter renders in the expandable
 * list. Picking a child updates its group; picking the other stream type rebuilds all groups. The
 * confirm button closes the pop and reports the four selected indexes as a CurStreamInfo.
 */
package com.bradalor.nethdstratus.quality;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.devicemanager.AbilityAndStreamInfo;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.quality.QualityGroupInfo.QualityGroupTypeEnum;
import com.bradalor.nethdstratus.realplay.WindowStruct;

import java.util.ArrayList;

/**
 * Quality bars (portrait and landscape: clear, balance, fluent, custom) and the custom stream pop
 * with its expandable lists of stream type, resolution, frame rate and bit rate.
 */
public class QualityControl
{
    /**
     * These values are the row indexes into mLevelButtons and the levels setQualityLevel compares
     * against.
     */
    public static final int LEVEL_CLEAR = 0;
    public static final int LEVEL_BALANCE = 1;
    public static final int LEVEL_FLUENT = 2;
    public static final int LEVEL_CUSTOM = 3;

    /**
     * A custom stream setting: stream type (0 main, 1 sub) and the SDK index values of resolution,
     * frame rate and bit rate, as the channel's ability lists them.
     */
    public static class CurStreamInfo
    {
        private int mStreamType;
        private int mResolution;
        private int mFrameRate;
        private int mBitRate;

        public CurStreamInfo(int streamType, int resolution, int frameRate, int bitRate)
        {
            mStreamType = streamType;
            mResolution = resolution;
            mFrameRate = frameRate;
            mBitRate = bitRate;
        }

        public int getStreamType()
        {
            return mStreamType;
        }

        public int getResolution()
        {
            return mResolution;
        }

        public int getFrameRate()
        {
            return mFrameRate;
        }

        public int getBitRate()
        {
            return mBitRate;
        }
    }

    private Activity mActivity;
    private OnQualityButtonClickListener mQualityListener;
    private OnCustomSetButtonClickListener mCustomListener;

    private View mPortraitBar;
    private View mLandscapeBar;
    /** By level (clear, balance, fluent, custom): the portrait and the landscape button. */
    private View[][] mLevelButtons;
    private View mCustomPopFrame;
    private View mCustomPopPanel;
    private ExpandableListView mCustomListView;

    /**
     * Changed only by openQuality and closeQuaity.
     */
    private boolean mIsQualityOpen;
    /**
     * Changed only through setIsCustomOpen; showCustomPopFrame does not touch it, so callers set
     * both.
     */
    private boolean mIsCustomOpen;

    private WindowStruct mWindow;
    private ChannelInfo mChannel;
    /** Groups in QualityGroupTypeEnum order: stream, resolution, frame rate, bit rate. */
    private ArrayList<QualityGroupInfo> mGroups = new ArrayList<QualityGroupInfo>();
    private final CustomListAdapter mAdapter = new CustomListAdapter();

    public QualityControl(Activity activity)
    {
        mActivity = activity;
        mPortraitBar = activity.findViewById(R.id.quality_frame);
        mLandscapeBar = activity.findViewById(R.id.landscape_liveview_quality_control_bar);
        // The row order must match the LEVEL_ constants, because supportX and setQualityLevel
        // index rows by them.
        mLevelButtons = new View[][] {
                pair(R.id.quality_clear_button, R.id.landscape_liveview_quality_clear_button),
                pair(R.id.quality_balance_button, R.id.landscape_liveview_quality_balance_button),
                pair(R.id.quality_fluent_button, R.id.landscape_liveview_quality_fluent_button),
                pair(R.id.quality_custom_button, R.id.landscape_liveview_quality_custom_button) };
        mCustomPopFrame = activity.findViewById(R.id.quality_custom_pop_frame);
        mCustomPopPanel = activity.findViewById(R.id.quality_custom_pop_panel);
        mCustomListView = (ExpandableListView) activity.findViewById(R.id.quality_custom_expandablelistview);
        // The adapter is attached while mGroups is still empty; the list shows nothing until
        // initCustomListData runs.
        mCustomListView.setAdapter(mAdapter);
        // setListeners calls setOnClickListener on every view looked up here, so each id must
        // exist in the activity's layout.
        setListeners();
    }

    private View[] pair(int portraitId, int landscapeId)
    {
        // Index 0 holds the portrait button and index 1 the landscape button.
        return new View[] { mActivity.findViewById(portraitId), mActivity.findViewById(landscapeId) };
    }

    private void setListeners()
    {
        // One listener serves all eight level buttons; the callback receives the clicked view and
        // has to tell the levels apart itself, e.g. by its id.
        View.OnClickListener levelClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mQualityListener != null)
                {
                    mQualityListener.onPortraitQualityButtonClickListener(v);
                }
            }
        };
        for (View[] buttons : mLevelButtons)
        {
            for (View b : buttons)
            {
                b.setOnClickListener(levelClick);
            }
        }
        // This button only closes the pop and reports nothing.
        mActivity.findViewById(R.id.quality_custom_pop_leftbutton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeCustomPop();
            }
        });
        mActivity.findViewById(R.id.quality_custom_pop_rightbutton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeCustomPop();
                // Reports only after initCustomListData has set a channel and the four groups
                // exist.
                if (mCustomListener != null && mChannel != null && mGroups.size() == 4)
                {
                    // The arguments follow the mGroups order: stream type, resolution, frame rate,
                    // bit rate. Each is a group's selected index, which is an SDK value index, not
                    // a list position.
                    mCustomListener.onCustomSetButtonClick(mWindow, mChannel, new CurStreamInfo(
                            mGroups.get(0).getSelectedIndex(), mGroups.get(1).getSelectedIndex(),
                            mGroups.get(2).getSelectedIndex(), mGroups.get(3).getSelectedIndex()));
                }
            }
        });
        mCustomListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id)
            {
                // Collapsing after a pick leaves the group row in view, showing the new value
                // name.
                parent.collapseGroup(groupPosition);
                selectChild(groupPosition, childPosition);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void closeCustomPop()
    {
        // Hides the frame and clears the flag together.
        showCustomPopFrame(false);
        setIsCustomOpen(false);
    }

    public void setPortraitQualityButtonClickListener(OnQualityButtonClickListener l)
    {
        mQualityListener = l;
    }

    public void setCustomSetButtonListener(OnCustomSetButtonClickListener l)
    {
        mCustomListener = l;
    }

    public boolean isQuaityOpen()
    {
        return mIsQualityOpen;
    }

    public void openQuality()
    {
        mIsQualityOpen = true;
        // Reads the orientation at call time; only the bar for that orientation is made visible.
        boolean isLandscape = GlobalApplication.getInstance().isLandScape();
        mPortraitBar.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        mLandscapeBar.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    }

    public void closeQuaity()
    {
        mIsQualityOpen = false;
        // Hides both bars whatever the orientation.
        mPortraitBar.setVisibility(View.GONE);
        mLandscapeBar.setVisibility(View.GONE);
    }

    public boolean isCustomOpen()
    {
        return mIsCustomOpen;
    }

    public void setIsCustomOpen(boolean open)
    {
        mIsCustomOpen = open;
    }

    public void showCustomPopFrame(boolean show)
    {
        mCustomPopFrame.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void supportClear(boolean support)
    {
        // Enables or disables the portrait and landscape buttons of the level together.
        setEnabled(mLevelButtons[LEVEL_CLEAR], support);
    }

    public void supportBalance(boolean support)
    {
        setEnabled(mLevelButtons[LEVEL_BALANCE], support);
    }

    public void supportFluent(boolean support)
    {
        setEnabled(mLevelButtons[LEVEL_FLUENT], support);
    }

    public void supportCustom(boolean support)
    {
        setEnabled(mLevelButtons[LEVEL_CUSTOM], support);
    }

    private static void setEnabled(View[] buttons, boolean enabled)
    {
        for (View b : buttons)
        {
            b.setEnabled(enabled);
        }
    }

    /** Marks the button of the current level (0 clear .. 3 custom) as selected. */
    public void setQualityLevel(int level)
    {
        // A level outside 0..3 deselects every button.
        for (int i = 0; i < mLevelButtons.length; i++)
        {
            for (View b : mLevelButtons[i])
            {
                b.setSelected(i == level);
            }
        }
    }

    /** Places the custom pop for the orientation after a rotation. */
    public void upDatePopPanelMargin(boolean isLandScape)
    {
        // The cast requires the panel's parent to supply MarginLayoutParams; otherwise it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mCustomPopPanel.getLayoutParams();
        // Landscape uses side margins from resources, portrait none; the bottom margin is chosen
        // per orientation as well.
        int side = isLandScape
                ? mActivity.getResources().getDimensionPixelSize(R.dimen.landscape_pop_controlbar_leftright_margin) : 0;
        p.setMargins(side, 0, side, mActivity.getResources().getDimensionPixelSize(
                isLandScape ? R.dimen.landscape_pop_frame_bottom_margin : R.dimen.portrait_pop_frame_bottom_margin));
        // Setting the params again applies the changed margins.
        mCustomPopPanel.setLayoutParams(p);
    }

    /**
     * Fills the custom pop from the channel's ability, the channel's current values selected; the
     * window and channel are kept for the confirm button.
     */
    public void initCustomListData(WindowStruct w, ChannelInfo c)
    {
        mWindow = w;
        mChannel = c;
        // The groups start from the channel's current stream type.
        buildGroups(c.getStreamType());
    }

    /** The stream-type group, then the resolution, frame-rate and bit-rate groups of that stream. */
    private void buildGroups(int streamType)
    {
        AbilityAndStreamInfo ability = mChannel.getAbilityAndStreamInfo();
        ArrayList<QualityChildInfo> streams = new ArrayList<QualityChildInfo>();
        // Main stream is always offered and sub stream only when the ability supports it; their
        // value indexes 0 and 1 are what CurStreamInfo carries as the stream type.
        streams.add(new QualityChildInfo(QualityGroupTypeEnum.STREAM, 0, mActivity.getString(R.string.main_stream)));
        if (ability.isSupportSubStream())
        {
            streams.add(new QualityChildInfo(QualityGroupTypeEnum.STREAM, 1, mActivity.getString(R.string.sub_stream)));
        }
        for (QualityChildInfo child : streams)
        {
            // Marks the child whose value equals streamType; if streamType is 1 but the sub stream
            // is unsupported, none is marked and the group's value name stays empty.
            child.setSelected(child.getValueIndex() == streamType);
        }
        // Clearing here replaces all four groups, so resolution, frame rate and bit rate picked
        // for the other stream are dropped.
        mGroups.clear();
        addGroup(R.string.stream_type, QualityGroupTypeEnum.STREAM, streams, streamType);
        // Names and types are paired by position.
        int[] names = { R.string.resolution, R.string.frame, R.string.bitrate };
        QualityGroupTypeEnum[] types = { QualityGroupTypeEnum.RESOLUTION, QualityGroupTypeEnum.FRAMERATE,
                QualityGroupTypeEnum.BITRATE };
        for (int i = 0; i < types.length; i++)
        {
            // The children and the current value come from the ability for this stream type.
            addGroup(names[i], types[i], ability.getChildList(streamType, types[i]),
                    ability.getCurValue(streamType, types[i]));
        }
        // Without this the list keeps showing the old groups.
        mAdapter.notifyDataSetChanged();
    }

    private void addGroup(int nameId, QualityGroupTypeEnum type, ArrayList<QualityChildInfo> children, int curValue)
    {
        QualityGroupInfo group = new QualityGroupInfo(mActivity.getString(nameId), "", type, children);
        // The selected index is the value itself. The shown name comes from the child already
        // flagged as selected; if several are flagged the last wins, and if none are, the name
        // stays empty.
        group.setSelectedIndex(curValue);
        for (QualityChildInfo child : children)
        {
            if (child.isSelected())
            {
                group.setValueName(child.getValueName());
            }
        }
        mGroups.add(group);
    }

    /** Selects one child of a group; choosing the other stream type reloads the value groups. */
    private void selectChild(int groupPosition, int childPosition)
    {
        QualityGroupInfo group = mGroups.get(groupPosition);
        ArrayList<QualityChildInfo> children = group.getChild();
        QualityChildInfo child = children.get(childPosition);
        // Choosing the other stream type rebuilds every group, and buildGroups already notifies
        // the adapter, hence the return. Choosing the same stream falls through to a normal pick.
        if (group.getGroupType() == QualityGroupTypeEnum.STREAM && child.getValueIndex() != group.getSelectedIndex())
        {
            buildGroups(child.getValueIndex());
            return;
        }
        for (QualityChildInfo c : children)
        {
            // Radio behaviour: only the clicked child, compared by identity, stays selected.
            c.setSelected(c == child);
        }
        // Stores the child's value index, not its position in the list.
        group.setSelectedIndex(child.getValueIndex());
        group.setValueName(child.getValueName());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads mGroups live, so every change to it must be followed by notifyDataSetChanged.
     */
    private class CustomListAdapter extends BaseExpandableListAdapter
    {
        @Override
        public int getGroupCount()
        {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return mGroups.get(groupPosition).getChild().size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return mGroups.get(groupPosition).getChild().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // Ids are plain positions and hasStableIds returns false, so the list does not keep
            // rows across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Rows are recycled; both texts are set on every call so a reused row never shows
            // stale values.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.quality_list_groupitem_layout, parent,
                        false);
            }
            QualityGroupInfo group = mGroups.get(groupPosition);
            ((TextView) convertView.findViewById(R.id.quality_custom_list_left_textview)).setText(group.getGroupName());
            ((TextView) convertView.findViewById(R.id.quality_custom_list_right_textview)).setText(group.getValueName());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.quality_list_childitem_layout, parent,
                        false);
            }
            QualityChildInfo child = mGroups.get(groupPosition).getChild().get(childPosition);
            ((ImageView) convertView.findViewById(R.id.quality_custom_list_radio_imgaview)).setSelected(child.isSelected());
            ((TextView) convertView.findViewById(R.id.quality_custom_list_left_textview)).setText(child.getValueName());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Must be true for onChildClick to be called.
            return true;
        }
    }

    public interface OnQualityButtonClickListener
    {
        void onPortraitQualityButtonClickListener(View v);
    }

    public interface OnCustomSetButtonClickListener
    {
        void onCustomSetButtonClick(WindowStruct window, ChannelInfo c, CurStreamInfo info);
    }
}
