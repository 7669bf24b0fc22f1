/*
 * A ListView that, for each header position, finds the matching on-screen child and tests the raw
 * touch point against that child's screen bounds with isViewContains. When the touch hits a
 * header, onTouchEvent declines the event. All other touches go to the normal ListView handling.
 */
package com.privavo.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.privavo.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomListView extends ListView {

    private static final String LOG_KEY = "CustomListView";
    List<View> headerViews = new ArrayList<>();


    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean stopTouchIntercept = false;
        // Touches that start on a header view are not handled by the list
        int headerCount = getHeaderViewsCount();
        // Header i is at adapter position i; a header scrolled off the screen has no child.
        for (int i = 0; i < headerCount; i++) {
            // Child indexes count from the first visible position, so subtracting it turns an
            // adapter position into a child index.
            View headerView = getChildAt(i - getFirstVisiblePosition());
            // getRawX/getRawY and getLocationOnScreen both use screen coordinates, so the
            // comparison needs no offset for the list's own position.
            stopTouchIntercept = isViewContains(headerView, ev.getRawX(), ev.getRawY());
            if (stopTouchIntercept) {
                break;
            }
        }

        // Only ACTION_DOWN keeps the header hit result. UP, MOVE and CANCEL reset it, so the
        // list's own handling runs for those events.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.logD(LOG_KEY, "onTouch: ACTION_DOWN");
                break;
            case MotionEvent.ACTION_UP:
                LogUtil.logD(LOG_KEY, "onTouch: ACTION_UP");
                stopTouchIntercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtil.logD(LOG_KEY, "onTouch: ACTION_MOVE");
                stopTouchIntercept = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                LogUtil.logD(LOG_KEY, "onTouch: ACTION_CANCEL");
                stopTouchIntercept = false;
                break;
        }
        // Returning false on ACTION_DOWN tells Android this view does not want the gesture, so the
        // rest of that gesture is normally not delivered here.
        return stopTouchIntercept == true ? false : super.onTouchEvent(ev);
    }

    /**
     * Edges count as inside: a view at x 0 with width 100 contains a touch at x 100. A null view,
     * as for a header that is off screen, contains nothing.
     */
    private boolean isViewContains(View view, float rx, float ry) {
        boolean isContaint = false;
        if (view != null) {
            int[] l = new int[2];
            view.getLocationOnScreen(l);
            float x = l[0];
            float y = l[1];
            float w = view.getWidth();
            float h = view.getHeight();

            if (rx < x || rx > x + w || ry < y || ry > y + h) {
                isContaint = false;
            } else {
                isContaint = true;
            }
        }
        return isContaint;
    }
}
