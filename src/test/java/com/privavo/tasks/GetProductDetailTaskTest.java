/*
 * Tests GetProductDetailTaskFragment against the local backend. HostActivity records what the
 * fragment reports. download adds the fragment with the same "product_id" and "request_key"
 * arguments MainActivity uses, then runs the main looper until a report arrives. The tests check
 * unzipping and indexing of one pack, delivery of a finished result to a recreated host, that a
 * failed first run is not marked completed, and the null result for an unknown pack.
 */
package com.privavo.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.privavo.BaseApp;
import com.privavo.TestSupport;
import com.privavo.models.Sticker;
import com.privavo.utils.PreferenceUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GetProductDetailTaskTest {

    private static final String CAMPUS = "com.privavo.collegemoji.campus";

    /** A host that keeps what the detail fragment reports. */
    public static class HostActivity extends FragmentActivity implements GetProductDetailTaskFragment.GetProductDetailListener {
        /**
         * Marks that the callback ran at all, since a failed download reports null values.
         */
        boolean reported;
        JSONArray response;
        List<Sticker> stickers;
        Map<String, File> otherFiles;

        @Override
        public void onGetProductDetail(JSONArray response, List<Sticker> stickerFileList, Map<String, File> otherFileMap, String requestKey) {
            reported = true;
            this.response = response;
            stickers = stickerFileList;
            otherFiles = otherFileMap;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshSingletons();
        TestSupport.startBackend();
        // Empties the app index so each test counts only its own entries.
        FirebaseAppIndex.getInstance().removeAll();
    }

    private static void addDetailFragment(HostActivity host, String productId) {
        Bundle args = new Bundle();
        args.putString("product_id", productId);
        args.putString("request_key", "key");
        GetProductDetailTaskFragment fragment = new GetProductDetailTaskFragment();
        fragment.setArguments(args);
        // commitNow attaches the fragment before the method returns, unlike commit.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "detail").commitNow();
    }

    private HostActivity download(String productId) throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        addDetailFragment(host, productId);
        TestSupport.idleUntil(() -> host.reported);
        return host;
    }

    @Test
    public void downloadsUnzipsAndIndexesOnePack() throws Exception {
        HostActivity host = download(CAMPUS);

        // The first element of the reply is the pack's download URL on the backend's port.
        assertEquals("http://localhost:8765/download/" + CAMPUS + ".zip", host.response.getString(0));
        Map<String, Boolean> animated = new TreeMap<>();
        // A TreeMap sorts the sticker files by name, so the printed map is stable.
        for (Sticker sticker : host.stickers) animated.put(sticker.file.getName(), sticker.animated);
        assertEquals("{hello.png=false, party.gif=true, study.png=false}", animated.toString());
        // Files that are not stickers are kept by name, such as the pack's config.json.
        assertTrue(host.otherFiles.get("config.json").isFile());

        Map<String, Indexable> index = FirebaseAppIndex.getInstance().index;
        // Four entries: three stickers plus the pack.
        assertEquals(4, index.size());
        Indexable hello = index.get("collegemoji://stickers/" + CAMPUS + "/hello");
        assertEquals("Hello", hello.name);
        assertEquals("A sticker from the campus pack", hello.description);
        assertArrayEquals(new String[]{"hello", "hi", "wave"}, hello.properties.get("keywords"));
        assertEquals("Campus Life", ((Indexable) hello.properties.get("isPartOf")[0]).name);
        Indexable pack = index.get("collegemoji://stickers/" + CAMPUS);
        assertEquals("Campus Life", pack.name);
        // The pack entry links to its three stickers.
        assertEquals(3, pack.properties.get("hasSticker").length);

        // One "sticker added" log for each of the four indexed entries.
        long added = ShadowLog.getLogsForTag(GetProductDetailTaskFragment.TAG).stream()
                .filter(log -> log.msg.startsWith("sticker added")).count();
        assertEquals(4, added);
        assertTrue(ShadowLog.getLogsForTag(GetProductDetailTaskFragment.TAG).stream()
                .anyMatch(log -> log.msg.equals("Successfully added stickers")));
    }

    @Test
    public void aDownloadFinishedWhileTheHostIsRecreatedIsReportedToTheNewHost() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        addDetailFragment(controller.get(), CAMPUS);
        // Waits without running the main looper, so the finished task's result is still queued
        // when the host is recreated.
        long end = System.currentTimeMillis() + 20000;
        while (FirebaseAppIndex.getInstance().index.size() < 4 && System.currentTimeMillis() < end) Thread.sleep(20);
        // The extra wait gives the task time to finish and queue its result after the last entry
        // is indexed.
        Thread.sleep(200);

        // The old host is kept to check that it got no report.
        HostActivity old = controller.get();
        HostActivity host = controller.recreate().get();
        TestSupport.idleUntil(() -> host.reported);
        assertFalse(old.reported);
        assertEquals(3, host.stickers.size());
    }

    @Test
    public void aFailedFirstRunIsNotMarkedCompleted() throws Exception {
        TestSupport.stopBackend();
        // A null listener and the first-run flag set to true, with the backend stopped so the
        // download fails.
        new GetProductDetailTaskFragment.GetProductDetailTask(BaseApp.getApp(), null, List.of(CAMPUS), true, "key").execute();
        TestSupport.idleUntil(() -> !GetProductDetailTaskFragment.GetProductDetailTask.isInitalRunning);
        // The flag stays false, so a later launch tries the indexing again.
        assertFalse(PreferenceUtil.getInitialIndexesCompleted(BaseApp.getApp()));
    }

    @Test
    public void anUnknownPackIsReportedAsNull() throws Exception {
        // An id the backend does not know is reported as a null reply, an empty sticker list, and
        // nothing indexed.
        HostActivity host = download("com.privavo.collegemoji.unknown");
        assertNull(host.response);
        assertTrue(host.stickers.isEmpty());
        assertTrue(FirebaseAppIndex.getInstance().index.isEmpty());
    }
}
