package com.privavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privavo.managers.APIManager;
import com.privavo.managers.NetworkManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the tests and the launcher share: the backend stand-in, the app's singletons made anew for
 * each Robolectric application, and waiting for background tasks.
 */
public class TestSupport {

    private static HttpServer backend;

    /** Starts the backend stand-in at app_base_url's port, unless one already answers there. */
    public static void startBackend() {
        try {
            // A second start on a port already in use throws, and is ignored here. A backend
            // already running at that port is then used as it is.
            if (backend == null) backend = BackendServer.start(BackendServer.PORT, new File("stubs/catalog"));
        } catch (IOException alreadyRunning) {
        }
    }

    public static void stopBackend() {
        // A delay of 0 stops at once without waiting for open exchanges.
        if (backend != null) backend.stop(0);
        backend = null;
    }

    /**
     * Robolectric keeps static fields from one test's application to the next, where a device
     * starts a new process: the singletons are made again over the current application.
     */
    public static void freshSingletons() throws Exception {
        Field apiManager = APIManager.class.getDeclaredField("apiManager");
        Field networkManager = NetworkManager.class.getDeclaredField("networkManager");
        apiManager.setAccessible(true);
        networkManager.setAccessible(true);
        // With the static instances cleared, getInstance builds new managers over this test's
        // application.
        apiManager.set(null, null);
        networkManager.set(null, null);
        BaseApp.getApp().apiManager = APIManager.getInstance(BaseApp.getApp());
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The sleep gives background threads time to post their results, and idle runs them on the
        // main thread. On timeout it returns quietly and the caller's asserts decide.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
