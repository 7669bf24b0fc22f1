/*
 * Hosts a WebView that loads the URL given in the fragment arguments, optionally after a delay,
 * and keeps a progress bar in step with page loading. onActivityCreated wires a JavaScript bridge,
 * a WebViewClient and a WebChromeClient onto the view inflated in onCreateView. The two clients
 * reach back into the fragment through weak references to set the isLoading flag and to drive the
 * progress bar. When navigation heads to a URL ending in /vivaspot/login, the attached activity is
 * told through WebViewFragmentListener. On recreation the WebView's own state and the isLoading
 * flag are restored instead of reloading the URL.
 */
package com.privavo.collegemoji.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.privavo.collegemoji.R;
import com.privavo.utils.LogUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class WebViewFragment extends BaseFragment {

    /**
     * The attaching context, which onAttach requires to implement WebViewFragmentListener; it is
     * null after onDetach, so users check it before calling.
     */
    private WebViewFragmentListener mListener;

    private WebView webView;
    private ProgressBar prgWebView;

    /**
     * These two are assigned only when the page is loaded fresh from the arguments; the restore
     * branch of onActivityCreated installs new client instances without storing them here, and
     * onDestroyView clears both.
     */
    private CustomWebChromeClient chromeClient;
    private WebViewController webViewController;

    /**
     * True between onPageStarted and onPageFinished; saved under "isLoading" so a recreated
     * fragment can decide whether to show the progress bar.
     */
    private boolean isLoading;

    // ---------------------------------------------------------------------------------------------------------------------------
    // Inner Interface
    public interface WebViewFragmentListener  {
        /**
         * Called from shouldOverrideUrlLoading when the page navigates to a URL ending in
         * /vivaspot/login.
         */
        void onWebViewLoggedOut();
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Fragment Override Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The WebView field survives onDestroyView, so a second view for the same fragment
        // instance first tears down the old WebView before the field is replaced by the newly
        // inflated one.
        destroyWebView(webView);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
        webView = rootView.findViewById(R.id.web_view);
        prgWebView = rootView.findViewById(R.id.prg_web_view);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        prgWebView = null;
        webViewController = null;
        chromeClient = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is destroyed only here, not in onDestroyView, along with resetting the
        // loading flag.
        destroyWebView(webView);
        webView = null;

        isLoading = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Guarded because the field is null before onCreateView has run and after onDestroy has
        // cleared it.
        if (webView != null)
            webView.saveState(outState);

        outState.putBoolean("isLoading", isLoading);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is set up unless onCreateView produced a view, since every step below uses
        // webView.
        View rootView = getView();

        if (rootView != null) {
            final Context context = getActivity().getApplicationContext();

            // A null bundle means a first start, so the URL comes from the arguments; otherwise
            // the else branch restores the previous WebView state and does not load the URL again.
            if (savedInstanceState == null) {
                final Bundle args = getArguments();
                // The arguments bundle is read without a null check, so it must be set; with no
                // "url" entry the WebView stays blank and no clients or bridge are attached.
                final String url = args.getString("url");

                if (url != null) {
                    CookieManager cookieManager = CookieManager.getInstance();

                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
                    cookieSyncManager.sync();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and later, third-party cookies are allowed for this WebView
                        // and cookies are persisted at once.
                        cookieManager.setAcceptThirdPartyCookies(webView, true);
                        cookieManager.flush();
                    }

                    // JavaScript must be on for page scripts to reach the JSInterface bridge added
                    // next.
                    webView.getSettings().setJavaScriptEnabled(true);

                    // Set javascript interface
                    webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");

                    // Set web view client
                    webViewController = new WebViewController(this);
                    webView.setWebViewClient(webViewController);

                    // Set web chrome client
                    chromeClient = new CustomWebChromeClient(this);
                    webView.setWebChromeClient(chromeClient);

                    // Sync cookies
                    CookieSyncManager.createInstance(context).sync();

                    // Optionally postpone loading the page by the given delay
                    final long delay = args.getLong("delay", 0L);

                    // Example: a "delay" of 1500 keeps the progress bar hidden and loads the page
                    // after 1.5 seconds; 0, a negative value or a missing entry loads at once.
                    if (delay > 0) {
                        setLoadingVisibility(View.GONE);

                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached or destroyed while the
                                // callback waited, so the load is skipped in that case.
                                if (isAdded() && webView != null) {
                                    webView.loadUrl(url);
                                    setLoadingVisibility(View.VISIBLE);
                                }
                            }
                        }, delay);
                    } else {
                        webView.loadUrl(url);
                        setLoadingVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Set javascript enable
                webView.getSettings().setJavaScriptEnabled(true);

                // Set javascript interface
                webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");

                // Set web view client
                webView.setWebViewClient(new WebViewController(this));

                // Set web chrome client
                webView.setWebChromeClient(new CustomWebChromeClient(this));

                // The bridge and both clients are set before restoreState, because the WebView
                // inflated in onCreateView carries none of them and callbacks from the restored
                // page should reach them.
                webView.restoreState(savedInstanceState);

                // The saved flag picks the progress bar state: visible if a page was mid-load when
                // state was saved, hidden otherwise.
                isLoading = savedInstanceState.getBoolean("isLoading");

                if (isLoading)
                    setLoadingVisibility(View.VISIBLE);
                else
                    setLoadingVisibility(View.GONE);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Public method
    public String getTitle() {
        // Reads the "title" argument; null if it was never supplied.
        return getArguments().getString("title");
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Override method
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to any context that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof WebViewFragmentListener) {
            mListener = (WebViewFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement WebViewFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause and resume are forwarded so the WebView suspends and resumes its own processing
        // along with the fragment; both skip when the view is gone.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Private method
    private void destroyWebView(WebView webView) {
        // Stops loading, clears content, history and child views, removes the WebView from its
        // parent and only then destroys it, since a destroyed WebView should no longer sit in a
        // layout. Any exception is logged rather than thrown, so the lifecycle callback that
        // called it still completes.
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.clearFormData();
                webView.clearAnimation();
                webView.clearDisappearingChildren();
                webView.clearView();
                webView.clearHistory();
                webView.freeMemory();
                webView.removeAllViews();

                ViewParent parent = webView.getParent();

                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }

                webView.destroy();
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
            }
        }
    }

    /**
     * Applies only while the fragment is added and the bar exists; a visible bar spins
     * indeterminate until onProgressChanged switches it to determinate progress, and a hidden one
     * is set back to determinate.
     */
    private void setLoadingVisibility(final int visibility) {
        if (isAdded() && prgWebView != null) {
            prgWebView.setVisibility(visibility);

            if (visibility == View.VISIBLE)
                prgWebView.setIndeterminate(true);
            else
                prgWebView.setIndeterminate(false);
        }
    }

    private void injectScriptFile(final WebView view, final String scriptFile) {
        if (isAdded()) {
            try {
                InputStream input = getActivity().getAssets().open(scriptFile);

                byte[] buffer = new byte[input.available()];

                input.read(buffer);

                input.close();

                String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

                view.loadUrl("javascript:(function() {"
                        + "var parent = document.getElementsByTagName('head').item(0);"
                        + "var script = document.createElement('script');"
                        + "script.type = 'text/javascript';"
                        + "script.innerHTML = window.atob('" + encoded + "');"
                        + "parent.appendChild(script)"
                        + "})()");
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
            }
        }
    }

    private void enableHardwareAcceleration(boolean toEnable) {
        try {
            if (webView != null) {
                // The layer type is changed only when it differs, so repeated calls with the same
                // flag leave the view untouched; any failure is logged.
                int layerType = webView.getLayerType();

                if (toEnable) {
                    if (layerType != View.LAYER_TYPE_HARDWARE)
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    if (layerType != View.LAYER_TYPE_SOFTWARE)
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        } catch (Exception ex) {
            LogUtil.printStackTrace(ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void syncCookieManager() {
        // API 21 and later persist cookies with flush; older versions use
        // CookieSyncManager.getInstance, which requires createInstance to have been called first,
        // as onActivityCreated does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // JavaScript Interface Class
    private static class JavaScriptInterface {

        private final WeakReference<WebViewFragment> fragmentWeakReference;

        private JavaScriptInterface(WebViewFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Both methods can be called from page JavaScript as JSInterface.isInAndroidWebview() and
         * JSInterface.getPlatform(), letting the page detect that it runs inside this app's
         * WebView.
         */
        @JavascriptInterface
        public boolean isInAndroidWebview() {
            return true;
        }

        @JavascriptInterface
        public String getPlatform() {
            return "Android";
        }

    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Web View Controller Class
    private static class WebViewController extends WebViewClient {

        /**
         * Held weakly so the client does not keep a destroyed fragment alive; every callback
         * checks the referent for null.
         */
        private final WeakReference<WebViewFragment> webViewFragmentWeakReference;

        private WebViewController(WebViewFragment webViewFragment) {
            webViewFragmentWeakReference = new WeakReference<>(webViewFragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Logout is detected by the URL suffix alone: a URL ending in "/app/vivaspot/login"
            // matches, while "/vivaspot/login?next=home" does not because of the query. The method
            // returns false in every case, so the WebView still loads the URL itself after the
            // listener is notified.
            if (url != null) {
                if (url.endsWith("/vivaspot/login")) {
                    WebViewFragment webViewFragment = webViewFragmentWeakReference.get();

                    if (webViewFragment != null && webViewFragment.mListener != null) {
                        webViewFragment.mListener.onWebViewLoggedOut();
                    }
                }
            }

            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            WebViewFragment webViewFragment = webViewFragmentWeakReference.get();

            if (webViewFragment != null) {
                // Only the flag for onSaveInstanceState is set here; the progress bar is driven by
                // onProgressChanged.
                webViewFragment.isLoading = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (view != null) {
                WebViewFragment webViewFragment = webViewFragmentWeakReference.get();

                if (webViewFragment != null) {
                    // Clearing the flag when loading ends means a fragment recreated afterwards
                    // starts with the progress bar hidden.
                    webViewFragment.isLoading = false;
                }
            }

        }

    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Custom Web Chrome Class
    private static class CustomWebChromeClient extends WebChromeClient {

        private final WeakReference<WebViewFragment> webViewFragmentWeakReference;

        private CustomWebChromeClient(WebViewFragment webViewFragment) {
            webViewFragmentWeakReference = new WeakReference<>(webViewFragment);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Example: progress 40 with the bar hidden shows it and sets 40; progress 100 sets 100
            // and then hides the bar. setIndeterminate(false) replaces the spinning state set by
            // setLoadingVisibility as soon as real progress arrives.
            WebViewFragment webViewFragment = webViewFragmentWeakReference.get();

            if (webViewFragment != null && webViewFragment.prgWebView != null) {
                if (progress < 100 && webViewFragment.prgWebView.getVisibility() == ProgressBar.GONE) {
                    webViewFragment.prgWebView.setVisibility(ProgressBar.VISIBLE);
                }

                webViewFragment.prgWebView.setIndeterminate(false);
                webViewFragment.prgWebView.setProgress(progress);

                if (progress == 100) {
                    webViewFragment.prgWebView.setVisibility(ProgressBar.GONE);
                }
            }
        }

    }

}
