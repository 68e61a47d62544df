/*
 * Works on mPick, a private copy of the shared selected list, so nothing outside changes until
 * startLive writes the copy back. mGroups mirrors the device list and the favourites, and the
 * expandable list shows it through ChannelAdapter. Every change to mPick goes through
 * syncSelection, which recomputes each row's selected flag and refreshes the list. A channel is
 * matched by device ID, channel type and channel number. Its index in mPick is its window number
 * and picks the number badge.
 */
package com.bradalor.nethdstratus.channelmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.BaseActivity;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.realplay.LiveManager;
import com.bradalor.nethdstratus.sysconfig.SysConfigActivity;
import com.bradalor.nethdstratus.util.FinalInfo;

import java.util.ArrayList;

/**
 * Picks the channels for live view: devices and favourites as groups of channels, each pick
 * numbered by its window. "Start live" leaves the pick in the shared selected list (RESULT_OK);
 * the pick can be saved as a named favourite.
 */
public class ChannelActivity extends BaseActivity {

    /**
     * Indexed by a channel's position in mPick, so index 0 shows the first badge. getChildView
     * reads this array with that index, and addPick keeps the pick at or below
     * LiveManager.MAX_WINDOW_COUNT.
     */
    private static final int[] NUMBER_DRAWABLES = { R.drawable.list_number_01, R.drawable.list_number_02,
            R.drawable.list_number_03, R.drawable.list_number_04, R.drawable.list_number_05,
            R.drawable.list_number_06, R.drawable.list_number_07, R.drawable.list_number_08,
            R.drawable.list_number_09, R.drawable.list_number_10, R.drawable.list_number_11,
            R.drawable.list_number_12, R.drawable.list_number_13, R.drawable.list_number_14,
            R.drawable.list_number_15, R.drawable.list_number_16 };

    /** The pick in window order. */
    private final ArrayList<SelectedItemInfo> mPick = new ArrayList<SelectedItemInfo>();
    /**
     * Device groups come first, then favourite groups. The positions match the adapter's group
     * positions used in onChildClick.
     */
    private final ArrayList<ShowGroupInfo> mGroups = new ArrayList<ShowGroupInfo>();
    /**
     * Stays null while onCreate runs buildGroups the first time, which is why syncSelection checks
     * it before notifying.
     */
    private ChannelAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_activity);
        setTitle(R.string.channel_title);
        setToolbarVisible(false);
        setRightButtonVisibility(View.GONE);
        getLeftButton().setBackgroundResource(R.drawable.navigationbar_back_button_selector);
        // Back closes the screen with no result set and leaves the shared selected list untouched.
        getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setUnderBarVisible(true);
        Button favorite = (Button) findViewById(R.id.base_underbar_left_button);
        favorite.setBackgroundResource(R.drawable.underbar_favoritebutton_selector);
        favorite.setText(R.string.my_favorite);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavoriteDialog();
            }
        });
        Button start = (Button) findViewById(R.id.base_underbar_center_button);
        start.setBackgroundResource(R.drawable.underbar_centerbutton_selector);
        start.setText(R.string.channel_start_live);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLive();
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the under bar layout.
        findViewById(R.id.base_underbar_right_button).setVisibility(View.INVISIBLE);

        // Each item is copied, so toggling here cannot change the shared list's objects before
        // startLive.
        for (SelectedItemInfo s : GlobalAppManager.getInstance().getSelectedList()) {
            SelectedItemInfo copy = new SelectedItemInfo();
            s.cloneValue(copy);
            mPick.add(copy);
        }
        buildGroups();

        ExpandableListView list = (ExpandableListView) findViewById(R.id.channel_expandablelistview);
        mAdapter = new ChannelAdapter();
        list.setAdapter(mAdapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks the click as handled.
                toggleChild(mGroups.get(groupPosition).getChild().get(childPosition));
                return true;
            }
        });

        showGuide(R.id.guide_channel_frame, SysConfigActivity.PREFERENCE_GUIDE_CHECK_CHANNEL_FIRST,
                R.id.guide_start_live_frame, SysConfigActivity.PREFERENCE_GUIDE_START_LIVE_FIRST);
    }

    /** Device groups with their channels, then favourite groups with their items. */
    private void buildGroups() {
        ArrayList<DeviceInfo> devices = GlobalAppManager.getInstance().getDeviceList();
        for (DeviceInfo d : devices) {
            ArrayList<ShowChildInfo> children = new ArrayList<ShowChildInfo>();
            for (ChannelInfo c : d.getChannelList()) {
                children.add(new ShowChildInfo(d.getID(), c.getChannelType(), c.getChannelNo(), d.getName()));
            }
            // Each device becomes one group, with one child per channel, in the device's own
            // channel order.
            mGroups.add(new ShowGroupInfo(d.getName(), children, FinalInfo.GROUPTYPE.DEVICE));
        }
        for (FavoriteInfo f : GlobalAppManager.getInstance().getFavoriteList()) {
            ArrayList<ShowChildInfo> children = new ArrayList<ShowChildInfo>();
            // An item is shown only under a device whose ID matches. An item whose device is gone
            // from the device list adds no child.
            for (SelectedItemInfo item : f.getFavoriteItemVector()) {
                for (DeviceInfo d : devices) {
                    if (d.getID() == item.getDeviceID()) {
                        children.add(new ShowChildInfo(d.getID(), item.getChannelType(), item.getChannelNo(), d.getName()));
                    }
                }
            }
            // The group name is the favourite's name, and its children follow the favourite's item
            // order.
            mGroups.add(new ShowGroupInfo(f.getName(), children, FinalInfo.GROUPTYPE.FAVORITE));
        }
        syncSelection();
    }

    /**
     * Linear search on the three key fields. The result is the window position, or -1 when the
     * channel is not picked.
     */
    private int indexOfPick(ShowChildInfo child) {
        for (int i = 0; i < mPick.size(); i++) {
            SelectedItemInfo s = mPick.get(i);
            if (s.getDeviceID() == child.getDeviceID() && s.getChannelType() == child.getChannelType()
                    && s.getChannelNo() == child.getChannelNo()) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the channel at the end of the pick, if there is room; false when the pick is full. */
    private boolean addPick(ShowChildInfo child) {
        // An already-picked channel counts as success, so toggleGroup keeps going over it instead
        // of stopping.
        if (indexOfPick(child) >= 0) {
            return true;
        }
        // When the pick already holds MAX_WINDOW_COUNT channels, a toast is shown and nothing is
        // added.
        if (mPick.size() >= LiveManager.MAX_WINDOW_COUNT) {
            CustomToast.makeText(this, R.string.channel_max_selected_count, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Appending gives the channel the next window number: with three picks it gets index 3 and
        // the fourth badge.
        mPick.add(new SelectedItemInfo(child.getDeviceID(), child.getChannelType(), child.getChannelNo()));
        return true;
    }

    private void toggleChild(ShowChildInfo child) {
        int index = indexOfPick(child);
        if (index >= 0) {
            // Removing shifts later picks down one place. With three picks, removing index 1 moves
            // the old index 2 to 1, and its badge changes to match.
            mPick.remove(index);
        } else {
            addPick(child);
        }
        syncSelection();
    }

    /** A fully picked group is unpicked; otherwise its channels are added in order. */
    private void toggleGroup(ShowGroupInfo group) {
        // Taken once before the loop, since the loop changes mPick.
        boolean isAll = group.isAllSelected();
        for (ShowChildInfo child : group.getChild()) {
            int index = indexOfPick(child);
            if (isAll) {
                // Removal uses the index found in this pass, so the picks after it move up as each
                // one is removed.
                mPick.remove(index);
            } else if (!addPick(child)) {
                // The loop stops at the first channel that does not fit, and the ones already
                // added stay. For example, with room for two, a group of four adds its first two
                // and shows one toast.
                break;
            }
        }
        syncSelection();
    }

    /**
     * One channel can appear in a device group and in several favourite groups. Recomputing every
     * flag from mPick keeps all those rows in the same state.
     */
    private void syncSelection() {
        for (ShowGroupInfo g : mGroups) {
            for (ShowChildInfo c : g.getChild()) {
                c.setItemSelected(indexOfPick(c) >= 0);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void startLive() {
        if (mPick.isEmpty()) {
            CustomToast.makeText(this, R.string.channel_no_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<SelectedItemInfo> selected = GlobalAppManager.getInstance().getSelectedList();
        // The shared list is refilled in place, so any holder of that same list object sees the
        // new pick. RESULT_OK then tells the caller it changed.
        selected.clear();
        selected.addAll(mPick);
        setResult(RESULT_OK);
        finish();
    }

    private void showFavoriteDialog() {
        // An empty pick can be neither started nor saved as a favourite.
        if (mPick.isEmpty()) {
            CustomToast.makeText(this, R.string.channel_no_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.channel_favorite_inputedit, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.channel_favorite_nameedit);
        // The cancel button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.channel_favorite_name).setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes a name of only spaces count as empty.
                        saveFavorite(nameEdit.getText().toString().trim());
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private void saveFavorite(String name) {
        FavoriteManager manager = GlobalAppManager.getInstance().getFavoriteManager();
        if (name.length() == 0) {
            CustomToast.makeText(this, R.string.favorite_bookmark_cannot_null, Toast.LENGTH_SHORT).show();
        } else if (manager.isFavoriteNameExist(name)) {
            CustomToast.makeText(this, R.string.favorite_bookmark_name_exist, Toast.LENGTH_SHORT).show();
        } else if (manager.addFavorite(name, mPick) != null) {
            mGroups.clear();
            buildGroups();
        }
    }

    /** Shows the first guide once; tapping it shows the second once; each is then marked as seen. */
    private void showGuide(final int firstId, final String firstKey, final int secondId, final String secondKey) {
        final SharedPreferences config = getSharedPreferences(SysConfigActivity.PREFERENCE_STRING, MODE_PRIVATE);
        // A key never written reads as true, so each guide shows until tapped. Once the first
        // guide is marked seen, this method shows neither guide.
        if (!config.getBoolean(firstKey, true)) {
            return;
        }
        final View first = findViewById(firstId);
        final View second = findViewById(secondId);
        first.setVisibility(View.VISIBLE);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                first.setVisibility(View.GONE);
                // The first guide is marked seen before the second is considered, so a later visit
                // starts at the second only through this tap.
                config.edit().putBoolean(firstKey, false).commit();
                if (config.getBoolean(secondKey, true)) {
                    second.setVisibility(View.VISIBLE);
                }
            }
        });
        // The listener is attached even while the second guide is hidden, so it is ready when the
        // first tap reveals it.
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                second.setVisibility(View.GONE);
                config.edit().putBoolean(secondKey, false).commit();
            }
        });
    }

    /**
     * Reads mGroups and mPick directly, so it must be notified after each change, which
     * syncSelection does.
     */
    private class ChannelAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mGroups.get(groupPosition).getChildSize();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mGroups.get(groupPosition).getChild().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // IDs are plain positions, which is why hasStableIds returns false.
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
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children have to be selectable for the list to call onChildClick.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ShowGroupInfo group = mGroups.get(groupPosition);
            // Rows are reused, so every text, image and listener is set again here, not just on
            // first inflation.
            View row = inflateRow(convertView, parent);
            ((TextView) row.findViewById(R.id.channel_listitem_text_0)).setText(group.getName());
            ((TextView) row.findViewById(R.id.channel_listitem_text_1)).setText(
                    group.getGroupType() == FinalInfo.GROUPTYPE.FAVORITE ? getString(R.string.my_favorite) : "");
            row.findViewById(R.id.channel_listitem_number_imageview).setVisibility(View.INVISIBLE);
            // An empty group never shows the full box. A partly picked group shows the half box.
            boolean isAll = group.getChildSize() > 0 && group.isAllSelected();
            setBox(row, isAll, isAll ? R.drawable.list_box_full
                    : group.isHaveChannelSelected() ? R.drawable.list_box_half : R.drawable.list_box_empty);
            View box = row.findViewById(R.id.channel_listitem_state_layout);
            // The box toggles the whole group, while a tap elsewhere on the row still expands or
            // collapses it.
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGroup(group);
                }
            });
            return row;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            ShowChildInfo child = mGroups.get(groupPosition).getChild().get(childPosition);
            View row = inflateRow(convertView, parent);
            ((TextView) row.findViewById(R.id.channel_listitem_text_0)).setText(child.getName());
            ((TextView) row.findViewById(R.id.channel_listitem_text_1)).setText(
                    mGroups.get(groupPosition).getGroupType() == FinalInfo.GROUPTYPE.FAVORITE ? child.getDeviceName() : "");
            int index = indexOfPick(child);
            ImageView number = (ImageView) row.findViewById(R.id.channel_listitem_number_imageview);
            number.setVisibility(index >= 0 ? View.VISIBLE : View.INVISIBLE);
            if (index >= 0) {
                // The badge is the channel's window number, taken from its place in mPick.
                number.setImageResource(NUMBER_DRAWABLES[index]);
            }
            setBox(row, index >= 0, index >= 0 ? R.drawable.list_box_full : R.drawable.list_box_empty);
            View box = row.findViewById(R.id.channel_listitem_state_layout);
            // A recycled row can still carry a group's box listener. Clearing the listener alone
            // does not make the box unclickable, so clickable is turned off as well, and a tap
            // falls through to the row and onChildClick.
            box.setOnClickListener(null);
            box.setClickable(false);
            return row;
        }

        private View inflateRow(View convertView, ViewGroup parent) {
            // Reuses the row the list offers and inflates a new one only when none is given.
            return convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.channel_list_item, parent, false);
        }

        private void setBox(View row, boolean isSelected, int drawable) {
            ImageView box = (ImageView) row.findViewById(R.id.channel_listitem_state_imageview);
            box.setImageResource(drawable);
            // The selected state is set alongside the image so that state-based drawables follow
            // the pick too.
            box.setSelected(isSelected);
        }
    }
}
