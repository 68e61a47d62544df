package com.bradalor.nethdstratus.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.Toolbar.ACTION_ENUM;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    @Test
    public void moreThanFiveItemsShowFourAndAMoreButtonThatSwapsInTheRest() {
        Toolbar toolbar = new Toolbar(RuntimeEnvironment.getApplication(), null);
        ArrayList<Toolbar.ItemData> items = new ArrayList<Toolbar.ItemData>();
        for (ACTION_ENUM action : new ACTION_ENUM[] { ACTION_ENUM.CAPTURE_PIC, ACTION_ENUM.PTZ, ACTION_ENUM.QUALITY,
                ACTION_ENUM.STOP_ALL, ACTION_ENUM.VOICE_TALK, ACTION_ENUM.ALARM }) {
            items.add(new Toolbar.ItemData(action, R.drawable.liveview_more));
        }
        toolbar.setItemsData(items);
        final Toolbar.ActionImageButton[] clicked = new Toolbar.ActionImageButton[1];
        toolbar.setOnItemsClickListener(new Toolbar.OnItemClickListener() {
            @Override
            public void onItemClick(Toolbar.ActionImageButton button) {
                clicked[0] = button;
            }
        });

        assertEquals(7, toolbar.getChildCount());
        assertEquals(View.VISIBLE, toolbar.getActionButton(ACTION_ENUM.STOP_ALL).getVisibility());
        assertEquals(View.GONE, toolbar.getActionButton(ACTION_ENUM.ALARM).getVisibility());
        toolbar.getChildAt(6).performClick();
        assertEquals(View.GONE, toolbar.getActionButton(ACTION_ENUM.CAPTURE_PIC).getVisibility());
        assertEquals(View.VISIBLE, toolbar.getActionButton(ACTION_ENUM.ALARM).getVisibility());

        toolbar.getActionButton(ACTION_ENUM.VOICE_TALK).performClick();
        assertSame(ACTION_ENUM.VOICE_TALK, clicked[0].getItemData().getActionID());
    }
}
