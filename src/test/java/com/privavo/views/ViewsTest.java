/*
 * Renders the app's custom views under Robolectric and checks their behaviour. The tests cover the
 * font on an inflated CustomButton, which touches on a CustomListView are consumed before and
 * after scrolling, and whether BaseDialogFragment's dialog appears once the main looper runs.
 */
package com.privavo.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privavo.BaseApp;
import com.privavo.collegemoji.R;
import com.privavo.collegemoji.fragments.BaseDialogFragment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aCustomButtonInALayoutCarriesTheAppsFont() {
        // The root of list_header is a CustomButton; assertSame requires the very Typeface
        // instance the app holds.
        CustomButton button = (CustomButton) LayoutInflater.from(BaseApp.getApp()).inflate(R.layout.list_header, null);
        assertSame(BaseApp.getApp().customfont, button.getTypeface());
    }

    /** Touches down at the middle of the view, through the activity's window. */
    private static boolean touch(Activity activity, View view) {
        int[] location = new int[2];
        // Screen coordinates include the window's offset, so the event is placed where the view
        // actually appears on screen.
        view.getLocationOnScreen(location);
        long now = SystemClock.uptimeMillis();
        // The return value tells whether any view consumed the down event.
        return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f, 0));
    }

    @Test
    public void aTouchOnAHeaderIsLeftToTheHeaderAndOneOnARowReachesTheListScrolledOrNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomListView list = new CustomListView(activity);
        TextView header = new TextView(activity);
        header.setText("header");
        list.addHeaderView(header);
        // Fifty rows make the list taller than the screen, so setSelection below actually scrolls
        // it.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(50, "row")));
        activity.setContentView(list);
        // Running the main looper lets layout finish, so children and their positions exist.
        shadowOf(Looper.getMainLooper()).idle();

        int[] location = new int[2];
        list.getLocationOnScreen(location);
        // The list sits below the top of the screen, so a touch that ignored the window offset
        // would miss its target.
        assertTrue(location[1] > 0);
        assertFalse(touch(activity, header));
        // Child 0 is the header, so child 1 is the first row.
        assertTrue(touch(activity, list.getChildAt(1)));

        // After scrolling to row 20 the header is off screen and child 0 is a row.
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(touch(activity, list.getChildAt(0)));
    }

    @Test
    public void aDialogFragmentShowsItsDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseDialogFragment dialog = new BaseDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // show commits the fragment transaction asynchronously, so the looper must run before the
        // dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
    }
}
