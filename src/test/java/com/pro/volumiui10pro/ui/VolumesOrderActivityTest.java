/*
 * Tests the screen that orders six volume rows in a DragLinearLayout, each row tagged with its
 * key. The order is stored in preferences named by position, "0" and up, each holding a row key. A
 * long press toggles the row's "<key>_visibility" flag and a mark drawn as the background of its
 * volume_chooser view. rows() opens a fresh activity and returns the layout, and touch()
 * dispatches one synthetic event.
 */
package com.pro.volumiui10pro.ui;

import static com.pro.volumiui10pro.TestSupport.idle;
import static com.pro.volumiui10pro.TestSupport.preferenceBroadcasts;
import static com.pro.volumiui10pro.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumesOrderActivityTest {

    private static DragLinearLayout rows() {
        VolumesOrderActivity activity = Robolectric.buildActivity(VolumesOrderActivity.class).setup().get();
        idle();
        return ((CardLayout) activity.findViewById(R.id.volume_sliders_order)).getDragLinearLayout();
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState. x stays at 100, so
        // only y moves.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain come from a shared pool, so each one goes back after dispatch.
        event.recycle();
    }

    @Test
    public void draggingARowPastItsNeighbourSwapsAndStoresBothPositions() {
        DragLinearLayout rows = rows();
        View music = rows.getChildAt(0);
        assertEquals("musicKey", music.getTag());
        int[] at = new int[2];
        music.getLocationInWindow(at);
        // Starts at the vertical centre of the first row, in window coordinates, to match the
        // window-level dispatch below.
        float y = at[1] + music.getHeight() / 2f;
        long before = preferenceBroadcasts();
        // Through the whole window, so the scroll view around the rows sees the drag too
        View window = rows.getRootView();

        touch(window, MotionEvent.ACTION_DOWN, y);
        // A short move comes first so the drag starts. The next move covers the second row's
        // height so the two rows swap.
        touch(window, MotionEvent.ACTION_MOVE, y + 20);
        touch(window, MotionEvent.ACTION_MOVE, y + rows.getChildAt(1).getHeight());
        touch(window, MotionEvent.ACTION_UP, y + rows.getChildAt(1).getHeight());

        assertEquals("alarmKey", rows.getChildAt(0).getTag());
        assertEquals("musicKey", rows.getChildAt(1).getTag());
        assertEquals("alarmKey", prefs().getString("0", null));
        assertEquals("musicKey", prefs().getString("1", null));
        // Both positions "0" and "1" change, yet only one broadcast is expected.
        assertEquals(before + 1, preferenceBroadcasts());
    }

    @Test
    public void longPressHidesAndShowsARow() {
        // Written before the screen opens, so the voice call row, the fourth, starts hidden.
        prefs().edit().putBoolean("voiceCallKey_visibility", false).commit();
        DragLinearLayout rows = rows();
        View ring = rows.getChildAt(2);
        // performLongClick returns true only when a listener consumed the long press, so this also
        // shows the row handles it.
        assertTrue(ring.performLongClick());
        assertFalse(prefs().getBoolean("ringKey_visibility", true));
        assertNotNull(mark(ring));
        // A second long press sets the flag back to true and removes the mark.
        ring.performLongClick();
        assertTrue(prefs().getBoolean("ringKey_visibility", false));
        assertNull(mark(ring));

        // A row hidden before the screen opened loses its mark too
        View call = rows.getChildAt(3);
        assertNotNull(mark(call));
        call.performLongClick();
        assertTrue(prefs().getBoolean("voiceCallKey_visibility", false));
        assertNull(mark(call));
    }

    private static Object mark(View row) {
        // The mark is whatever background volume_chooser has, and null means unmarked.
        return row.findViewById(R.id.volume_chooser).getBackground();
    }

    @Test
    public void storedOrderIsRestored() {
        // Only two positions are stored. All six rows must still appear, with system first and
        // music last.
        prefs().edit().putString("0", "systemKey").putString("5", "musicKey").commit();
        DragLinearLayout rows = rows();
        assertEquals(6, rows.getChildCount());
        assertEquals("systemKey", rows.getChildAt(0).getTag());
        assertEquals("musicKey", rows.getChildAt(5).getTag());
    }
}
