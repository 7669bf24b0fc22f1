/*
 * Adapts AsyncTask so subclasses implement doTask instead of doInBackground; any Throwable thrown
 * by doTask is caught and kept in exception, and the task then yields a null result. The
 * two-argument constructor supplies the Context and request key. getHeaders uses that Context to
 * build the device and app identification headers passed to API calls.
 */
package com.privavo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Context context;
    protected String requestKey;
    protected Throwable exception;

    public BaseTask() {
    }

    public BaseTask(Context context, String requestKey) {
        this.context = context;
        this.requestKey = requestKey;
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;
        try {
            result = doTask(params);
        } catch (Throwable t) {
            // Stored rather than rethrown, so a failing subclass reaches onPostExecute with a null
            // result and must check this field to tell failure from an empty answer.
            exception = t;
        }
        return result;
    }

    protected abstract Result doTask(Params... params) throws Throwable;

    /**
     * Needs context to be set, so a task built with the no-argument constructor cannot call this.
     */
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A fixed marker replaces a missing ANDROID_ID, so the header is present even then.
        headers.put("X-Device-Id", (android_id != null) ? android_id : "NOT FOUND");
        headers.put("X-Installation-Id", "");
        headers.put("X-Bundle-Id", context.getPackageName());
        headers.put("X-OS", "android");
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
