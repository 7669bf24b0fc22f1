/*
 * Robolectric tests of MainActivity against the local backend served from stubs/catalog. Each test
 * builds new singletons and makes sure the backend is running. start waits for both the two-pack
 * list and first-run indexing, so no background task is still running when an assertion reads
 * state. The tests cover the pack list, the error toast, a download, indexing once per version
 * code, opening and closing the web page, and screen recreation.
 */
package com.privavo.collegemoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.privavo.BaseApp;
import com.privavo.TestSupport;
import com.privavo.collegemoji.fragments.WebViewFragment;
import com.privavo.tasks.GetProductDetailTaskFragment.GetProductDetailTask;
import com.privavo.utils.PreferenceUtil;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Rebuilding the managers over this test's application keeps an earlier test's manager
        // from being reused.
        TestSupport.freshSingletons();
        // The server is kept between tests, so after a test stops it this call starts a new one.
        TestSupport.startBackend();
    }

    /** Starts the launcher and waits for the pack list and the first-run indexing. */
    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = controller.get().findViewById(R.id.list);
        // A count of 3 is the header plus two packs.
        TestSupport.idleUntil(() -> list.getCount() == 3 && !GetProductDetailTask.isInitalRunning);
        return controller;
    }

    @Test
    public void listsThePacksFromTheBackend() throws Exception {
        ListView list = start().get().findViewById(R.id.list);
        // Position 0 is the header, so the packs start at position 1.
        assertEquals("Campus Life", list.getItemAtPosition(1));
        assertEquals("Game Day", list.getItemAtPosition(2));
    }

    @Test
    public void showsTheErrorMessageWhenTheBackendIsDown() throws Exception {
        // With nothing listening, the list request fails, the reply is null, and the error toast
        // is shown.
        TestSupport.stopBackend();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(BaseApp.getApp().getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOnAPackDownloadsIt() throws Exception {
        ListView list = start().get().findViewById(R.id.list);
        // Position 1 is the first pack, Campus Life, which holds three stickers.
        shadowOf(list).performItemClick(1);
        TestSupport.idleUntil(() -> "3 stickers downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3 stickers downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunIndexingRunsOncePerVersionCode() throws Exception {
        start();
        FirebaseAppIndex index = FirebaseAppIndex.getInstance();
        // Campus alone gives four entries, three stickers plus the pack, and the two packs
        // together give eight.
        assertEquals(8, index.index.size());
        assertTrue(PreferenceUtil.getInitialIndexesCompleted(BaseApp.getApp()));

        // Acts as a marker: if indexing ran again from an empty index, the marker would be gone.
        index.update(new Indexable.Builder("Marker").setUrl("marker").build());
        start();
        // The same version code is already marked completed, so indexing did not run again.
        assertTrue(index.index.containsKey("marker"));

        // Raising the installed version code makes the completion flag read false again.
        shadowOf(BaseApp.getApp().getPackageManager()).getInternalMutablePackageInfo(BaseApp.getApp().getPackageName()).versionCode = 2;
        assertFalse(PreferenceUtil.getInitialIndexesCompleted(BaseApp.getApp()));
        start();
        // The rerun starts from an empty index, so the marker is gone and only the eight pack
        // entries are back.
        assertFalse(index.index.containsKey("marker"));
        assertEquals(8, index.index.size());
    }

    @Test
    public void theHeaderOpensTheWebPageAndALogoutClosesIt() throws Exception {
        MainActivity activity = start().get();
        // btn_web sits in the list header, so this is the header's click.
        activity.findViewById(R.id.btn_web).performClick();
        // One back stack entry means the web page fragment has been added.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        WebView webView = activity.findViewById(R.id.web_view);
        String url = activity.getString(R.string.app_base_url);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The test expects a navigation to /vivaspot/login to end in onWebViewLoggedOut, which
        // pops the back stack.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url + "/vivaspot/login");
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertNull(activity.findViewById(R.id.web_view));
        // Both the WebView and the fragment itself must be gone, not just hidden.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof WebViewFragment));
    }

    @Test
    public void aRecreatedScreenKeepsThePacksAndTheWebPage() throws Exception {
        ActivityController<MainActivity> controller = start();
        controller.get().findViewById(R.id.btn_web).performClick();
        TestSupport.idleUntil(() -> controller.get().getSupportFragmentManager().getBackStackEntryCount() == 1);

        // The packs come back from the saved reply text, and the fragment comes back with its back
        // stack entry.
        MainActivity activity = controller.recreate().get();
        assertEquals("Game Day", ((ListView) activity.findViewById(R.id.list)).getItemAtPosition(2));
        assertNotNull(activity.findViewById(R.id.web_view));
        // The new WebView must have its JavaScript interface registered again.
        assertNotNull(shadowOf((WebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("JSInterface"));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aListRequestStillRunningWhenTheScreenIsRecreatedReachesTheNewScreen() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // Holds AsyncTask's serial executor until the gate opens, so work queued there waits until
        // after the recreate.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The first activity is recreated before any reply can arrive.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        gate.countDown();
        ListView list = activity.findViewById(R.id.list);
        // The restored list fragment has to deliver its reply to the new activity for the count to
        // reach 3.
        TestSupport.idleUntil(() -> list.getCount() == 3 && !GetProductDetailTask.isInitalRunning);
        assertEquals(3, list.getCount());
    }
}
