/*
 * Builds a row of equal-width image buttons from ItemData and sends their taps to a single
 * listener. setItemsData rebuilds everything and adds a "more" button only past MAX_SHOWN items.
 * That button's clicks flip mShowMore, and showPage then hides one group of item buttons and shows
 * the other. getActionButton looks buttons up by action.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bradalor.nethdstratus.R;

import java.util.ArrayList;

/**
 * The frame's bottom bar: one button per item, in list order. With more than five items the first
 * four are shown with a "more" button that swaps in the rest.
 */
public class Toolbar extends LinearLayout {

    /**
     * With six or more items, a page shows four item buttons plus "more".
     */
    private static final int MAX_SHOWN = 5;

    public enum ACTION_ENUM {
        CAPTURE_PIC, PTZ, QUALITY, STOP_ALL, VOICE_TALK, ALARM, PLAY_PAUSE
    }

    private final ArrayList<ActionImageButton> mButtons = new ArrayList<ActionImageButton>();
    private OnItemClickListener mListener;
    private boolean mShowMore = false;

    /**
     * One listener serves every button. Any clicked view that is not an ActionImageButton is taken
     * to be the "more" button.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ActionImageButton) {
                if (mListener != null) {
                    mListener.onItemClick((ActionImageButton) v);
                }
            } else {
                mShowMore = !mShowMore;
                showPage();
            }
        }
    };

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemsData(ArrayList<ItemData> items) {
        removeAllViews();
        mButtons.clear();
        for (ItemData item : items) {
            ActionImageButton button = new ActionImageButton(getContext(), item);
            addButton(button);
            mButtons.add(button);
        }
        // The "more" button is not added to mButtons, so showPage never hides it and
        // getActionButton never returns it.
        if (mButtons.size() > MAX_SHOWN) {
            ImageButton more = new ImageButton(getContext());
            more.setBackgroundResource(R.drawable.liveview_more);
            more.setContentDescription("MORE");
            addButton(more);
        }
        // Each rebuild starts on the first page.
        mShowMore = false;
        showPage();
    }

    private void addButton(ImageButton button) {
        button.setOnClickListener(mClickListener);
        // Each button gets width 0 and weight 1, so the visible buttons share the row equally.
        // GONE buttons take no space.
        addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private void showPage() {
        // With five or fewer items every button stays visible and there is nothing to switch.
        if (mButtons.size() <= MAX_SHOWN) {
            return;
        }
        for (int i = 0; i < mButtons.size(); i++) {
            boolean first = i < MAX_SHOWN - 1;
            // With 7 items, the first page shows indices 0–3 and the second page shows 4–6. On the
            // second page, every button after the first four is shown.
            mButtons.get(i).setVisibility(first != mShowMore ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnItemsClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public ActionImageButton getActionButton(ACTION_ENUM action) {
        for (ActionImageButton button : mButtons) {
            // The first button with that action is returned, even if it is currently hidden. If
            // none matches, null is returned.
            if (button.getItemData().getActionID() == action) {
                return button;
            }
        }
        return null;
    }

    public static class ItemData {
        private final ACTION_ENUM mAction;
        private final int mDrawableResId;

        public ItemData(ACTION_ENUM action, int drawableResId) {
            mAction = action;
            mDrawableResId = drawableResId;
        }

        public ACTION_ENUM getActionID() {
            return mAction;
        }
    }

    public static class ActionImageButton extends ImageButton {
        private final ItemData mItemData;

        public ActionImageButton(Context context, ItemData itemData) {
            super(context);
            mItemData = itemData;
            setBackgroundResource(itemData.mDrawableResId);
            setContentDescription(itemData.mAction.name());
        }

        public ItemData getItemData() {
            return mItemData;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ActionImageButton button);
    }
}
