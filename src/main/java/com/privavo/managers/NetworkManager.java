/*
 * Sends HTTP requests through HttpURLConnection and turns JSON responses into objects with the
 * app's shared object mapper, keeping cookies in a persistent store. Each public overload goes
 * through postCall, putCall or straight to call, which builds the URL, sets headers, writes a body
 * chosen by the runtime type of postParams, and then parses either the success body or the error
 * body. Only a 200 response returns a value; any other status throws ServerErrorException with the
 * parsed error body attached as its tag. The single instance comes from getInstance, whose
 * constructor installs the process-wide cookie handler that syncWebCookies later mirrors into the
 * WebView cookie manager.
 */
package com.privavo.managers;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privavo.BaseApp;
import com.privavo.exceptions.ServerErrorException;
import com.privavo.utils.IOUtil;
import com.privavo.utils.LogUtil;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;

/**
 * This is a helper class for making network calls.
 */
public class NetworkManager {

    /**
     * Log tag passed to LogUtil for the request log and stack traces.
     */
    private static String TAG = "NetworkManager";

    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static NetworkManager networkManager;

    /**
     * Context from the first getInstance call; it backs the cookie store in both the constructor
     * and syncWebCookies.
     */
    private Context context;

    /**
     * Callback that generateMultipartEntity's entity uses to report upload progress as bytes are
     * written.
     */
    public interface MultipartUploadListener {
        public void updateStatus(long complete, long total);
    }

    /**
     * Wires cookie handling for both java.net connections and WebViews once, when the single
     * instance is first built.
     */
    private NetworkManager(Context context) {
        this.context = context;

        PersistentHttpCookieStore cookieStore = new PersistentHttpCookieStore(context);

        // Back the default java cookie handling with the persistent cookie store
        CookieManager cookieManager = new CookieManager(cookieStore,
                CookiePolicy.ACCEPT_ALL);

        // Replaces the default CookieHandler for the whole process, so every HttpURLConnection in
        // the app stores and sends cookies through this manager, and ACCEPT_ALL takes cookies from
        // any host.
        CookieHandler.setDefault(cookieManager);

        // CookieSyncManager.createInstance must run before CookieSyncManager.getInstance, which
        // syncWebCookies calls later.
        CookieSyncManager.createInstance(context);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

    }

    /**
     * The first call's context is kept; later calls return the same instance whatever context they
     * pass.
     */
    public static NetworkManager getInstance(Context context) {
        if (networkManager == null) {
            networkManager = new NetworkManager(context);
        }

        return networkManager;
    }

    /**
     * Update the web cookiemanager to reflect the cookies in our default java cookie manager
     */
    public void syncWebCookies() {

        // context is only set in the constructor, so this check guards against an instance built
        // with a null context.
        if (context != null) {
            PersistentHttpCookieStore cookieStore = new PersistentHttpCookieStore(context);
            CookieSyncManager.createInstance(context);
            android.webkit.CookieManager webCookieMgr = android.webkit.CookieManager.getInstance();
            webCookieMgr.setAcceptCookie(true);

            List<HttpCookie> cookies = cookieStore.getCookies();
            // A null list leaves the WebView cookies untouched, while an empty list still runs
            // removeAllCookie and clears them all.
            if (cookies != null) {
                webCookieMgr.removeAllCookie();
                for (int i = 0; i < cookies.size(); i++) {
                    HttpCookie cookie = cookies.get(i);
                    String domain = cookie.getDomain();
                    // Strips a leading dot only inside the cookie string, so a domain of ".host"
                    // becomes "domain=host".
                    if (domain != null && domain.startsWith(".")) {
                        domain = domain.substring(1);
                    }
                    // Builds a Set-Cookie style string carrying just name, value, domain and path;
                    // other cookie attributes are not copied.
                    String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + domain + "; path=" + cookie.getPath();
                    // The unstripped domain from getDomain is passed as the URL argument, while
                    // the stripped form goes into the cookie string.
                    webCookieMgr.setCookie(cookie.getDomain(), cookieString);
                    // Sync and, on Lollipop and later, flush run once per cookie inside the loop
                    // rather than once after it.
                    CookieSyncManager.getInstance().sync();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        android.webkit.CookieManager.getInstance().flush();
                    }
                }
            }
        }
    }

    /**
     * These overloads only pick which of params, postParams and headers to pass on; the two Object
     * type arguments must be a Class or a TypeReference, or call returns null on success.
     */
    public Object postCallWithParams(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, null, null);
    }

    public Object postCallWithParams(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, Map<String, String> headers) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, null, headers);
    }

    /**
     * params is appended to the URL and postParams is sent as a form-encoded body, because
     * postParams is non-null.
     */
    public Object postCallWithParamsAndFormData(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, List<NameValuePair> postParams) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, null);
    }

    public Object postCallWithParamsAndFormData(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, List<NameValuePair> postParams, Map<String, String> headers) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, headers);
    }

    /**
     * Sends the JSON object as the body with no query string, since params is null.
     */
    public Object postCallWithJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, JSONObject params) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, null, params, null);
    }

    public Object postCallWithJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, JSONObject params, Map<String, String> headers) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, null, params, headers);
    }

    public Object postCallWithParamsAndJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, JSONObject postParams) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, null);
    }

    public Object postCallWithParamsAndJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, JSONObject postParams, Map<String, String> headers) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, headers);
    }

    /**
     * params goes into the query string and the multipart entity becomes the body, written
     * straight to the connection stream.
     */
    public Object postCallWithParamsAndMultipartEntity(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, MultipartEntity multipartEntity) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, multipartEntity, null);
    }

    public Object postCallWithParamsAndMultipartEntity(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, MultipartEntity multipartEntity, Map<String, String> headers) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, multipartEntity, headers);
    }

    public Object postCallWithMultipartEntity(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, MultipartEntity multipartEntity) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, null, multipartEntity, null);
    }

    public Object postCallWithMultipartEntity(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, MultipartEntity multipartEntity, Map<String, String> headers) throws Exception {
        return postCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, null, multipartEntity, headers);
    }

    /**
     * PUT variants mirror the POST ones and share the same body handling inside call.
     */
    public Object putCallWithJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, JSONObject params) throws Exception {
        return putCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, null, params, null);
    }

    public Object putCallWithJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, JSONObject params, Map<String, String> headers) throws Exception {
        return putCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, null, params, headers);
    }

    public Object putCallWithParamsAndJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, JSONObject postParams) throws Exception {
        return putCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, null);
    }

    public Object putCallWithParamsAndJSON(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, JSONObject postParams, Map<String, String> headers) throws Exception {
        return putCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, headers);
    }

    public Object putCallWithParamsAndFormData(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, List<NameValuePair> postParams) throws Exception {
        return putCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, null);
    }

    public Object putCallWithParamsAndFormData(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, List<NameValuePair> postParams, Map<String, String> headers) throws Exception {
        return putCall(urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, headers);
    }

    /**
     * postParams is typed Object so a List, JSONObject or MultipartEntity can share one path; call
     * tells them apart with instanceof.
     */
    private Object postCall(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, Object postParams, Map<String, String> headers) throws Exception {
        return this.call("POST", urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, headers);
    }

    private Object putCall(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, Object postParams, Map<String, String> headers) throws Exception {
        return this.call("PUT", urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, postParams, headers);
    }

    /**
     * GET never sends a body, so params always ends up in the query string.
     */
    public Object getCall(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params) throws Exception {
        return this.call("GET", urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, null, null);
    }

    public Object getCall(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, Map<String, String> headers) throws Exception {
        return this.call("GET", urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, null, headers);
    }

    /**
     * DELETE, like GET, sends params only as a query string and never writes a body.
     */
    public Object deleteCall(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params) throws Exception {
        return this.call("DELETE", urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, null, null);
    }

    public Object deleteCall(String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, Map<String, String> headers) throws Exception {
        return this.call("DELETE", urlString, responseSuccessTypeReferenceOrClass, responseFailureTypeReferenceOrClass, params, null, headers);
    }

    /**
     * Read timeout applies to each blocking read of the response, connect timeout to opening the
     * socket.
     */
    private static final int READ_TIMEOUT_MILLIS = 20 * 1000; //20 seconds
    private static final int CONNECT_TIMEOUT_MILLIS = 15 * 1000; //15 seconds

    /**
     * Runs one request synchronously on the calling thread and either returns the parsed success
     * body or throws.
     */
    private Object call(String method, String urlString, Object responseSuccessTypeReferenceOrClass, Object responseFailureTypeReferenceOrClass, List<NameValuePair> params, Object postParams, Map<String, String> headers) throws Exception {
        HttpURLConnection httpURLConnection = null;
        InputStream is = null;
        OutputStream os = null;
        BufferedWriter writer = null;

        try {
            // The query string is added for GET and DELETE, or when a body object exists; for a
            // POST with params a=1 and null postParams, the URL stays unchanged and "a=1" is sent
            // as the body instead.
            if (("GET".equals(method) || "DELETE".equals(method) || postParams != null) && params != null && params.size() > 0) {
                urlString = urlString + "?" + URLEncodedUtils.format(params, "utf-8");
            }

            // The logged URL already includes any query string appended above.
            LogUtil.logD(TAG, method+": "+urlString);

            URL url = new URL(urlString);
            httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setDoInput(true);
            // Accept is set before the caller's headers, so an Accept entry in the header map
            // overrides it, while a Content-Type entry is replaced below whenever a body is
            // written.
            httpURLConnection.setRequestProperty("Accept", "application/json");

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // setDoOutput must be true before getOutputStream is called, and only POST and PUT get
            // a body.
            if ("POST".equals(method) || "PUT".equals(method)) {
                httpURLConnection.setDoOutput(true);

                // The list branch uses an unchecked cast, so every element is expected to be a
                // NameValuePair.
                if (postParams instanceof List<?>) {
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    List<NameValuePair> nameValuePairs = (List<NameValuePair>) postParams;
                    String queryString = URLEncodedUtils.format(nameValuePairs, "utf-8");
                    os = httpURLConnection.getOutputStream();
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(queryString);
                    writer.flush();
                    // The body is written fully and its streams closed before connect and
                    // getResponseCode; the finally block passes the same streams to closeSilently
                    // again.
                    writer.close();
                    os.close();
                } else if (postParams instanceof JSONObject) {
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");

                    JSONObject jsonObject = (JSONObject) postParams;
                    String queryString = jsonObject.toString();
                    os = httpURLConnection.getOutputStream();
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(queryString);
                    writer.flush();
                    writer.close();
                    os.close();
                } else if (postParams instanceof MultipartEntity) {
                    // Content-Length is not set for multipart, so the connection decides how to
                    // frame the body.
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty("Cache-Control", "no-cache");

                    MultipartEntity multipartEntity = (MultipartEntity) postParams;
                    // The entity's Content-Type includes the multipart boundary, so it must come
                    // from the entity, not a fixed string.
                    httpURLConnection.setRequestProperty("Content-Type", multipartEntity.getContentType().getValue());
                    os = httpURLConnection.getOutputStream();
                    // For an entity from generateMultipartEntity, this writeTo is the overridden
                    // one that reports progress.
                    multipartEntity.writeTo(os);
                    os.flush();
                    os.close();
                } else if (params != null && params.size() > 0) {
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    String queryString = URLEncodedUtils.format(params, "utf-8");
                    os = httpURLConnection.getOutputStream();
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(queryString);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            httpURLConnection.connect();

            // Only 200 counts as success; 201, 204 and every other code take the error branch and
            // throw.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = httpURLConnection.getInputStream();

                //Process result

                Object result;
                if (responseSuccessTypeReferenceOrClass instanceof Class) {
                    // The mapper reads straight from the response stream, so the body is never
                    // buffered as a string.
                    result = BaseApp.getApp().apiManager.getObjectMapper().readValue(is, (Class) responseSuccessTypeReferenceOrClass);
                } else if (responseSuccessTypeReferenceOrClass instanceof TypeReference<?>) {
                    result = BaseApp.getApp().apiManager.getObjectMapper().readValue(is, (TypeReference<?>) responseSuccessTypeReferenceOrClass);
                } else {
                    // A success type that is neither a Class nor a TypeReference skips reading the
                    // body and returns null; finally still closes the stream.
                    return null;
                }

                return result;

            } else {
                // Stays null if the failure type matches neither branch or parsing fails, and it
                // becomes the exception's tag.
                Object errorObj = null;

                // Errors while reading or parsing the error body are logged and dropped, so the
                // ServerErrorException below is still thrown.
                try {
                    is = httpURLConnection.getErrorStream();

                    //Process error result
                    if (responseFailureTypeReferenceOrClass instanceof Class) {
                        errorObj = BaseApp.getApp().apiManager.getObjectMapper().readValue(is, (Class) responseFailureTypeReferenceOrClass);
                    } else if (responseFailureTypeReferenceOrClass instanceof TypeReference<?>) {
                        errorObj = BaseApp.getApp().apiManager.getObjectMapper().readValue(is, (TypeReference<?>) responseFailureTypeReferenceOrClass);
                    }
                } catch(Exception e) {
                    //Swallow dirty exceptions, we are throwing a proper ServerErrorException anyway
                    LogUtil.printStackTrace(e);
                }

                // For a 404 the message reads "404 error making call to " followed by the full
                // URL, including any appended query string.
                ServerErrorException serverErrorException = new ServerErrorException(responseCode, responseCode+" error making call to "+urlString);
                // Callers can recover the parsed server error object from the exception's tag.
                serverErrorException.setTag(errorObj);
                throw serverErrorException;
            }
        } catch (Exception e) {
            // Every failure is logged here before being rethrown unchanged, including the
            // ServerErrorException thrown just above.
            LogUtil.printStackTrace(e);
            throw e;
        } finally {
            // Each resource goes to closeSilently whether or not it was opened, so on GET or
            // DELETE writer and os are still null here.
            IOUtil.closeSilently(is);
            IOUtil.closeSilently(writer);
            IOUtil.closeSilently(os);
            IOUtil.closeSilently(httpURLConnection);
        }
    }

    /**
     * Returns an entity whose writeTo reports progress to uploadListener, which may be null; it is
     * meant to be passed to the multipart overloads above.
     */
    public MultipartEntity generateMultipartEntity(final MultipartUploadListener uploadListener){
        // BROWSER_COMPATIBLE mode writes the part headers in the simpler form that browsers send.
        return new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE) {
            // Running count of bytes passed through the three-argument write; it belongs to this
            // entity and adds up across every writeTo call.
            long totalWritten = 0;
            @Override
            public void writeTo(OutputStream outstream) throws IOException
            {
                // Wraps the target stream so each chunk the parent entity writes can be counted
                // before and after it is forwarded.
                super.writeTo(new FilterOutputStream(outstream)
                {
                    @Override
                    public void write(int b) throws IOException
                    {
                        // Single-byte writes go straight to the wrapped stream and are not counted
                        // toward progress.
                        out.write(b);
                    }
                    @Override
                    public void write(byte[] b) throws IOException
                    {
                        // Overridden so whole-array writes skip FilterOutputStream's default path,
                        // which would count them through the method below; they are forwarded
                        // uncounted.
                        out.write(b);
                    }
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException
                    {
                        out.write(b, off, len);
                        // Progress counts bytes only after the write to the wrapped stream
                        // succeeds; a failed write is not counted.
                        totalWritten+=len;
                        // For a 10000-byte entity written in chunks of 4096, 4096 and 1808, the
                        // listener gets (4096, 10000), (8192, 10000) and (10000, 10000), all on
                        // the uploading thread.
                        if(uploadListener != null) uploadListener.updateStatus(totalWritten, getContentLength());
                    }
                });
            }
        };
    }

}
