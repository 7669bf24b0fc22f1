package com.privavo;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.privavo.managers.APIManager;

/**
 * The Application: holds the API manager and the custom font for the whole app. getContext and
 * getApp return null until the app is created.
 */
public class BaseApp extends Application {

    private static BaseApp app;

    public APIManager apiManager;
    public Typeface customfont;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getApp and getContext already return this app while the API manager and
        // the font are made.
        app = this;
        apiManager = APIManager.getInstance(this);
        customfont = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans.ttf");
    }

    public static Context getContext() {
        return app;
    }

    public static BaseApp getApp() {
        return app;
    }
}
