/*
 * Drives the wheel picker against the calendar's limits, starting from a pick of day 31 of month
 * item 3 in 2026 at 10:00. The test turns the wheels and checks that the day is pulled back into
 * the chosen month and that the year stays inside its list. It reads the stored start through
 * TimeBarShowInfo, and counts scroll-finished callbacks to show that a turn past the list's end
 * never settles. Each animated turn is followed by settle(), because the wheels only update after
 * their scroll runs on the main looper.
 */
package com.bradalor.nethdstratus.playback;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.devicemanager.CoreTestSupport;
import com.bradalor.nethdstratus.playback.widgets.OnWheelScrollListener;
import com.bradalor.nethdstratus.playback.widgets.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The rules playback rests on: the picker's day and year clamps. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackRulesTest {

    @Before
    public void setUp() {
        CoreTestSupport.reset();
    }

    @Test
    public void pickerKeepsTheDayInsideTheMonthAndTheYearInsideItsList() {
        // The picker is opened from the channel screen, so a built channel screen goes into this
        // static field before the picker starts.
        WheelPickerActivity.mPlayBackChannelActivity = Robolectric.buildActivity(PlayBackChannelActivity.class)
                .setup().get();
        ActivityController<WheelPickerActivity> picker = Robolectric.buildActivity(WheelPickerActivity.class,
                new android.content.Intent().putExtra(WheelPickerActivity.IS_START_TIME, true)
                        .putExtra(WheelPickerActivity.PLAYBACK_TIME, new int[] { 2026, 3, 31, 10, 0 })
                        .putExtra(WheelPickerActivity.LOCATION_POSTION, new int[] { 0, 0, 300, 40 })
                        .putExtra("from_playbackchannelactivity", true)).setup();
        WheelView months = (WheelView) picker.get().findViewById(R.id.month_picker_view);
        WheelView days = (WheelView) picker.get().findViewById(R.id.day_picker_view);
        WheelView years = (WheelView) picker.get().findViewById(R.id.year_picker_view);

        // Month item 1 is February: 2026 is no leap year, so day index 30 (the 31st) is pulled
        // back to 27 (the 28th).
        months.setCurrentItem(1, true);
        settle();
        assertEquals(27, days.getCurrentItem());
        months.setCurrentItem(3, true);
        settle();
        // On month item 3, index 30 (the 31st) is asked for and kept at 29 (the 30th), the last
        // day of a 30-day month.
        days.setCurrentItem(30, true);
        settle();
        assertEquals(29, days.getCurrentItem());
        Calendar start = Calendar.getInstance();
        // The picker has written its clamped start into TimeBarShowInfo, so the copied calendar
        // reads as Calendar month 3, day 30, at 10:00.
        TimeBarShowInfo.initDefualtCalendar(start, Calendar.getInstance());
        assertEquals(new GregorianCalendar(2026, 3, 30, 10, 0).getTime(), start.getTime());

        final List<Integer> finished = new ArrayList<Integer>();
        years.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                finished.add(wheel.getCurrentItem());
            }
        });
        years.setCurrentItem(98, true);
        settle();
        // Item 150 lies past the year list, so the wheel stays on 98 and this turn adds no
        // finished callback.
        years.setCurrentItem(150, true);
        settle();
        assertEquals(98, years.getCurrentItem());
        assertEquals(1, finished.size());
    }

    private static void settle() {
        // Idling the main looper for a simulated second lets the wheel's scroll animation and its
        // scroll-finished callback run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
