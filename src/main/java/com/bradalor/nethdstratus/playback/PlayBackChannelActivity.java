/*
 * Builds an expandable list in code. The first two groups show the search start and end times, and
 * the remaining groups are the devices from GlobalAppManager, each expanding to its channels.
 * Tapping a time row opens WheelPickerActivity placed at that row and passes a static
 * back-reference it can use to call updateDisplay. Tapping a channel stores a SelectedItemInfo for
 * playback and finishes. Every group position past the time rows is offset by TIME_ROW_COUNT to
 * index the device list, so the adapter and both click handlers rely on the same offset.
 */
package com.bradalor.nethdstratus.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks what to play back: the start and end time rows open the wheel picker, the devices open to
 * their channels, and a channel tap returns RESULT_OK with the pick in GlobalAppManager.
 */
public class PlayBackChannelActivity extends Activity {

    /** Groups 0 and 1 are the start and end time rows, the devices follow. */
    private static final int TIME_ROW_COUNT = 2;

    /**
     * Locale.US keeps the digits ASCII whatever the device language; 2:05 p.m. shows as 14:05.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Reads the global device list on every call rather than keeping a copy.
     */
    private ChannelListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.playback);
        ExpandableListView listView = new ExpandableListView(this);
        // A view ID lets the framework save and restore the list's state, such as which groups are
        // expanded.
        listView.setId(R.id.channel_expandablelistview);
        // No expand arrows.
        listView.setGroupIndicator(null);
        mAdapter = new ChannelListAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the tap so a time row never expands; false lets device
                // groups expand and collapse as usual.
                if (groupPosition < TIME_ROW_COUNT) {
                    openTimePicker(v, 0 == groupPosition);
                    return true;
                }
                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                // Group 2 maps to device 0.
                DeviceInfo device = getDevice(groupPosition);
                ChannelInfo channel = device.getChannelList().get(childPosition);
                // Stored globally for whoever started this activity to read after RESULT_OK.
                GlobalAppManager.getInstance().setPlayBackSelectedItem(
                        new SelectedItemInfo(device.getID(), channel.getChannelType(), channel.getChannelNo()));
                setResult(RESULT_OK);
                finish();
                return true;
            }
        });
        setContentView(listView);
    }

    /** Shows the search range again (the picker changed it). */
    public void updateDisplay() {
        // Redraws the groups, and getGroupView reformats the times from getRangeTime.
        mAdapter.notifyDataSetChanged();
    }

    /** The picker pops up under the tapped row, on the start or end time of the range. */
    private void openTimePicker(View row, boolean isStartTime) {
        Calendar time = getRangeTime(isStartTime);
        int[] location = new int[2];
        // Screen position of the row's top-left corner; it is sent with the row's width and height
        // so the picker can place itself at the row.
        row.getLocationOnScreen(location);
        // Set before the picker starts so it can call updateDisplay on this activity.
        WheelPickerActivity.mPlayBackChannelActivity = this;
        Intent intent = new Intent(this, WheelPickerActivity.class);
        intent.putExtra(WheelPickerActivity.IS_START_TIME, isStartTime);
        // Year, month (1 to 12), day, hour and minute; seconds are not passed.
        intent.putExtra(WheelPickerActivity.PLAYBACK_TIME, new int[] { time.get(Calendar.YEAR),
                time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE) });
        intent.putExtra(WheelPickerActivity.LOCATION_POSTION,
                new int[] { location[0], location[1], row.getWidth(), row.getHeight() });
        intent.putExtra("from_playbackchannelactivity", true);
        startActivity(intent);
    }

    private static Calendar getRangeTime(boolean isStartTime) {
        // Both calendars are filled by TimeBarShowInfo.initDefualtCalendar on every call, even
        // though only one is returned.
        Calendar start = Calendar.getInstance();
        Calendar stop = Calendar.getInstance();
        TimeBarShowInfo.initDefualtCalendar(start, stop);
        return isStartTime ? start : stop;
    }

    private DeviceInfo getDevice(int groupPosition) {
        // Group 3 maps to device index 1.
        return GlobalAppManager.getInstance().getDeviceList().get(groupPosition - TIME_ROW_COUNT);
    }

    private class ChannelListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // There are always at least two groups, even with no devices.
            return TIME_ROW_COUNT + GlobalAppManager.getInstance().getDeviceList().size();
        }

        @Override
        public int getGroupTypeCount() {
            // Two view types keep a recycled time row from being passed to a device row: those use
            // different layouts, and getRow casts to TextView.
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            return groupPosition < TIME_ROW_COUNT ? 0 : 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Time rows have no children.
            return groupPosition < TIME_ROW_COUNT ? 0 : getDevice(groupPosition).getChannelList().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Time rows have no backing object.
            return groupPosition < TIME_ROW_COUNT ? null : getDevice(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getDevice(groupPosition).getChannelList().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // IDs are just positions, which is why hasStableIds is false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (groupPosition < TIME_ROW_COUNT) {
                // Only a recycled time row can arrive here, because getGroupType separates the two
                // layouts.
                View row = null != convertView ? convertView
                        : getLayoutInflater().inflate(R.layout.playback_listitem_datepicker, parent, false);
                boolean isStart = 0 == groupPosition;
                ((TextView) row.findViewById(R.id.playback_start_end_txt)).setText(
                        isStart ? R.string.playback_start_searchtime : R.string.playback_stop_searchtime);
                ((TextView) row.findViewById(R.id.playback_start_end_time)).setText(
                        mTimeFormat.format(getRangeTime(isStart).getTime()));
                return row;
            }
            // Device rows use the same TextView layout as channel rows, only with less indent.
            return getRow(getDevice(groupPosition).getName(), false, convertView, parent);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            return getRow(getDevice(groupPosition).getChannelList().get(childPosition).getName(), true, convertView,
                    parent);
        }

        private View getRow(String name, boolean isChannel, View convertView, ViewGroup parent) {
            TextView row = (TextView) (null != convertView ? convertView
                    : getLayoutInflater().inflate(R.layout.playback_devicelist_item, parent, false));
            row.setText(name);
            // The left padding is derived from the top padding, times 4 for channels and times 1
            // for devices: with a top of 10 a channel gets 40 and a device 10. Because it is
            // recomputed each time, reused views never add up indent.
            row.setPadding(row.getPaddingTop() * (isChannel ? 4 : 1), row.getPaddingTop(), row.getPaddingRight(),
                    row.getPaddingBottom());
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every channel can be tapped, which lets onChildClick fire.
            return true;
        }
    }
}
