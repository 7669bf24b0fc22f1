package com.privavo.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.privavo.utils.LogUtil;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A cookie store kept in the app's SharedPreferences, so that every instance over the same
 * context sees the cookies stored by an earlier one. Matching and expiry are the JDK's in-memory
 * store's; a cookie already expired when the store is opened is dropped.
 */
public class PersistentHttpCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "PrivavoCookies";

    private final SharedPreferences prefs;
    /**
     * The JDK's in-memory store does all matching. SharedPreferences only mirror it so a new
     * instance can reload the cookies.
     */
    private final CookieStore store = new CookieManager().getCookieStore();

    public PersistentHttpCookieStore(Context context) {
        prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each entry is one cookie saved as JSON text under getKey. An entry that cannot be read,
        // even a non-string value, is removed.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setHttpOnly(json.optBoolean("httpOnly"));
                cookie.setVersion(json.optInt("version"));
                // -1 is a cookie without expiry; otherwise the seconds it has left
                long expiry = json.optLong("expiry", -1);
                if (expiry >= 0) {
                    // Rounds up to whole seconds: with 1500 ms left, the max age is 2.
                    cookie.setMaxAge((expiry - System.currentTimeMillis() + 999) / 1000);
                }
                if (cookie.hasExpired()) {
                    editor.remove(entry.getKey());
                } else {
                    // Filed under the URI it was first added for, so lookups match as they did
                    // before.
                    store.add(new URI(json.getString("uri")), cookie);
                }
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
                editor.remove(entry.getKey());
            }
        }
        // One apply covers every entry removed in the loop.
        editor.apply();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // The in-memory store gets every cookie; only the saved copy depends on expiry below.
        store.add(uri, cookie);
        // A cookie sent already expired deletes the stored one
        if (cookie.hasExpired()) {
            prefs.edit().remove(getKey(cookie)).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uri", uri == null ? "" : uri.toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            // Max age becomes an absolute time in milliseconds: a max age of 60 saved at time t
            // gives t + 60000. A max age below 0 keeps a session cookie.
            json.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            // An equal cookie has the same key, so a newer value overwrites the saved one.
            prefs.edit().putString(getKey(cookie), json.toString()).apply();
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The saved copy is removed even when the in-memory store holds no match.
        prefs.edit().remove(getKey(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears the whole preferences file, which holds only cookies.
        prefs.edit().clear().apply();
        return store.removeAll();
    }

    /**
     * Cookies are the same when name, domain and path are, as HttpCookie.equals has it.
     */
    private String getKey(HttpCookie cookie) {
        // A null domain or path becomes the text "null" in the key.
        return (cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath()).toLowerCase();
    }
}
