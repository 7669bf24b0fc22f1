/*
 * Exercises JSONUtil's arrow-separated path lookups, its typed getters, and its file and stream
 * loading against one sample document. It also checks that PreferenceUtil's timed strings expire
 * and that LogUtil output reaches Robolectric's log capture. Each test stands alone and shares
 * only the constant JSON text.
 */
package com.privavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavo.BaseApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Key a holds a number, an object and a string that itself holds JSON; key s is a string
     * holding an array, so paths must cross JSON kept inside strings.
     */
    private static final String JSON = "{\"a\":[1,{\"b\":\"x\"},\"{\\\"c\\\":[5]}\"],\"s\":\"[7,8]\",\"t\":true,\"d\":1.5}";

    @Test
    public void aPathWalksObjectsArraysAndJSONStrings() throws Exception {
        JSONObject json = new JSONObject(JSON);
        assertEquals("x", JSONUtil.opt(json, "a->[1]->b"));
        // The step [2] yields the string form of an object, which the lookup parses before reading
        // c and then its element [0], which is 5.
        assertEquals(5, JSONUtil.opt(json, "a->[2]->c->[0]"));
        assertEquals(8, JSONUtil.opt(json, "s->[1]"));
        // The root may also be raw JSON text rather than a parsed JSONObject.
        assertEquals(1, JSONUtil.opt(JSON, "a->[0]"));
        // A missing key, an index past the end, a non-numeric index and a null path all give null
        // rather than throwing.
        assertNull(JSONUtil.opt(json, "nope"));
        assertNull(JSONUtil.opt(json, "a->[9]"));
        assertNull(JSONUtil.opt(json, "a->[x]"));
        assertNull(JSONUtil.opt(json, null));
    }

    @Test
    public void typedLookupsGiveTheDefaultForAnotherType() throws Exception {
        JSONObject json = new JSONObject(JSON);
        assertEquals(1, JSONUtil.optInt(json, "a->[0]"));
        // Key t holds a boolean, so the int lookup falls back to the default 7.
        assertEquals(7, JSONUtil.optInt(json, "t", 7));
        // The stored 1 is an Integer, not a Long, so the default 3L comes back; the type has to
        // match exactly.
        assertEquals(3L, JSONUtil.optLong(json, "a->[0]", 3L));
        assertEquals(1.5, JSONUtil.optDouble(json, "d"), 0);
        // Here 1.5 is a Double, not a Float, so 2f is returned.
        assertEquals(2f, JSONUtil.optFloat(json, "d", 2f), 0);
        assertTrue(JSONUtil.optBoolean(json, "t"));
        // An object found by the path comes back as its JSON text, but the boolean at t in the
        // next check does not and gives the default.
        assertEquals("{\"b\":\"x\"}", JSONUtil.optString(json, "a->[1]"));
        assertEquals("[1,{\"b\":\"x\"},\"{\\\"c\\\":[5]}\"]", JSONUtil.optJSONArray(json, "a").toString());
        assertEquals("none", JSONUtil.optString(json, "t", "none"));
        assertNull(JSONUtil.optJSONObject(json, "a"));
    }

    @Test
    public void jsonLoadsFromAFileAndAStream() throws Exception {
        File file = IOUtil.createTempFile(BaseApp.getApp(), "test.json");
        Files.write(file.toPath(), JSON.getBytes(StandardCharsets.UTF_8));
        assertEquals("x", JSONUtil.optString(JSONUtil.loadJSONObjectFromFile(BaseApp.getApp(), file), "a->[1]->b"));
        // A missing file gives null instead of throwing.
        assertNull(JSONUtil.loadJSONObjectFromFile(BaseApp.getApp(), new File(file.getParent(), "missing.json")));
        assertEquals(JSON, JSONUtil.loadDataFromStream(BaseApp.getApp(), new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void aTimedStringExpiresAndAnUntimedOneCountsAsExpired() {
        PreferenceUtil.putStringWithTime("timed", "v");
        assertEquals("v", PreferenceUtil.getStringWithExpiry("timed", 60000, "d"));
        // With a zero age the value has already expired: the result is null rather than the
        // default "d", and the read removes both the value and its "_time" companion.
        assertNull(PreferenceUtil.getStringWithExpiry("timed", 0, "d"));
        assertNull(PreferenceUtil.getString("timed", null));
        assertEquals(0L, PreferenceUtil.getLong("timed_time", 0L));

        PreferenceUtil.putString("untimed", "v");
        // A string stored without a time counts as expired.
        assertNull(PreferenceUtil.getStringWithExpiry("untimed", 60000, "d"));
    }

    @Test
    public void logsWhileEnableLoggingIsTrue() {
        // Precondition: logging is switched on in the test resources, otherwise the captured-log
        // check below would be meaningless.
        assertTrue(BaseApp.getApp().getResources().getBoolean(com.privavo.collegemoji.R.bool.enable_logging));
        LogUtil.logD("UtilsTest", "hello");
        assertEquals("hello", ShadowLog.getLogsForTag("UtilsTest").get(0).msg);
    }
}
