/*
 * Builds and sets up MainActivity, then runs the main looper until the list shows a pack or a
 * toast appears, and until first-run indexing has stopped. It then prints the header button's text
 * in brackets, each pack name, and the latest toast text. main runs this single test through
 * JUnitCore and exits with 0 on success and 1 otherwise.
 */
package com.privavo.collegemoji;

import android.widget.Button;
import android.widget.ListView;

import com.privavo.TestSupport;
import com.privavo.tasks.GetProductDetailTaskFragment.GetProductDetailTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, the device here, and prints what its screen shows: run by the
 * README's start command (mvn -q test-compile exec:exec@start), not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        // getCount includes the header, so a count above 1 means at least one pack arrived.
        TestSupport.idleUntil(() -> (list.getCount() > 1 || ShadowToast.getLatestToast() != null)
                && !GetProductDetailTask.isInitalRunning);
        System.out.println("[" + ((Button) activity.findViewById(R.id.btn_web)).getText() + "]");
        // The loop starts after the header rows, so only pack names are printed.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
        System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
    }
}
