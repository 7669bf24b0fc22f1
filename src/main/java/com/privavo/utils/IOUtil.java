package com.privavo.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.net.HttpURLConnection;

public class IOUtil {

    /**
     * Null is ignored and any error on close is swallowed.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Disconnect releases the connection and throws no checked exception, so nothing needs
     * catching.
     */
    public static void closeSilently(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * A file of exactly the given name in the app's cache folder; an existing one is reused.
     */
    public static File createTempFile(Context context, String name) {
        // The name is used as given, so two callers with one name share one file.
        return new File(context.getCacheDir(), name);
    }
}
