/*
 * Tests NetworkManager against a local HttpServer on the loopback address with a free port. One
 * handler answers every path and echoes what a request carried, so the tests can check query,
 * body, Content-Type and headers for each method. The tests also cover reading replies by Class or
 * TypeReference, and errors that carry their parsed body. Finally, cookies must be written through
 * PersistentHttpCookieStore, read back by a new store until they expire, and copied into the
 * WebView's cookie manager.
 */
package com.privavo.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privavo.BaseApp;
import com.privavo.TestSupport;
import com.privavo.exceptions.ServerErrorException;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private HttpServer server;
    private String url;
    private NetworkManager networkManager;
    /**
     * The space in "a b" shows the form encoding, which sends it as "q=a+b".
     */
    private final List<NameValuePair> params = Collections.singletonList(new BasicNameValuePair("q", "a b"));

    /**
     * /echo answers what it got as JSON; /array a JSON array; /fail and /broken a 400 and a 500
     * with a JSON and a non-JSON body; /cookie sets a session cookie and one of one second.
     */
    @Before
    public void setUp() throws Exception {
        // Builds the manager and its cookie store over this test's application.
        TestSupport.freshSingletons();
        networkManager = BaseApp.getApp().apiManager.getNetworkManager();
        // Port 0 lets the system pick a free port, and backlog 0 takes its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Paths not matched below get a 200 with "{}".
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = "{}";
            int status = 200;
            // JSONObject.put throws the checked JSONException, which a handler cannot throw, so it
            // is wrapped.
            try {
                if (path.equals("/echo")) {
                    // getRawQuery keeps the query as sent, so the tests see "q=a+b" and not a
                    // decoded space.
                    body = new JSONObject()
                            .put("method", exchange.getRequestMethod())
                            .put("query", exchange.getRequestURI().getRawQuery())
                            .put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
                            .put("header", exchange.getRequestHeaders().getFirst("X-Test"))
                            .put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                            .toString();
                } else if (path.equals("/array")) {
                    body = "[1,2]";
                } else if (path.equals("/fail")) {
                    status = 400;
                    body = "{\"error\":\"bad\"}";
                } else if (path.equals("/broken")) {
                    status = 500;
                    body = "oops";
                } else if (path.equals("/cookie")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                    // Max-Age=1 expires this cookie one second after it is stored, which the
                    // cookie test waits out.
                    exchange.getResponseHeaders().add("Set-Cookie", "short=1; Max-Age=1; Path=/");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the reply has a
            // fixed length that matches the body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The server binds the loopback address and is reached by name here.
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The calls return Object, so each echo is cast back to the JSONObject it was read as.
     */
    private JSONObject echo(Object response) {
        return (JSONObject) response;
    }

    @Test
    public void paramsGoInTheQueryForGetAndDeleteAndInAFormBodyForPostAndPut() throws Exception {
        // GET and DELETE carry the params only in the query string.
        for (String method : Arrays.asList("GET", "DELETE")) {
            JSONObject got = echo(method.equals("GET")
                    ? networkManager.getCall(url + "/echo", JSONObject.class, null, params)
                    : networkManager.deleteCall(url + "/echo", JSONObject.class, null, params));
            assertEquals(method, got.getString("method"));
            assertEquals("q=a+b", got.getString("query"));
        }
        for (String method : Arrays.asList("POST", "PUT")) {
            JSONObject got = echo(method.equals("POST")
                    ? networkManager.postCallWithParams(url + "/echo", JSONObject.class, null, params)
                    : networkManager.putCallWithParamsAndFormData(url + "/echo", JSONObject.class, null, null, params));
            assertEquals(method, got.getString("method"));
            // A missing query is echoed as JSON null.
            assertTrue(got.isNull("query"));
            assertEquals("application/x-www-form-urlencoded", got.getString("type"));
            assertEquals("q=a+b", got.getString("body"));
        }
    }

    @Test
    public void aJSONBodyIsSentWithTheCallersHeaders() throws Exception {
        // When a JSON body is sent, the params move into the query and the map's entries become
        // request headers.
        JSONObject got = echo(networkManager.postCallWithParamsAndJSON(url + "/echo", JSONObject.class, null, params,
                new JSONObject().put("a", 1), Collections.singletonMap("X-Test", "yes")));
        assertEquals("q=a+b", got.getString("query"));
        assertEquals("application/json", got.getString("type"));
        assertEquals("{\"a\":1}", got.getString("body"));
        assertEquals("yes", got.getString("header"));
    }

    @Test
    public void aMultipartUploadReportsItsProgress() throws Exception {
        // A lambda can only capture effectively final locals, so the progress is written into an
        // array.
        final long[] progress = new long[2];
        MultipartEntity entity = networkManager.generateMultipartEntity((complete, total) -> {
            progress[0] = complete;
            progress[1] = total;
        });
        entity.addPart("note", new StringBody("hello"));
        JSONObject got = echo(networkManager.postCallWithMultipartEntity(url + "/echo", JSONObject.class, null, entity));
        assertTrue(got.getString("type").startsWith("multipart/form-data; boundary="));
        assertTrue(got.getString("body").contains("hello"));
        assertTrue(progress[1] > 0);
        // Once the upload ends, the bytes reported as done equal the total.
        assertEquals(progress[1], progress[0]);
    }

    @Test
    public void aSuccessIsReadByClassOrTypeReferenceAndOtherwiseNotAtAll() throws Exception {
        assertEquals(2, ((JSONArray) networkManager.getCall(url + "/array", JSONArray.class, null, null)).length());
        // The anonymous subclass keeps the generic type, so the reply is read as a JSONArray this
        // way too.
        JSONArray read = (JSONArray) networkManager.getCall(url + "/array", new TypeReference<JSONArray>() {
        }, null, null);
        assertEquals(2, read.getInt(1));
        // A type argument that is neither a Class nor a TypeReference returns null, not a parsed
        // reply.
        assertNull(networkManager.getCall(url + "/array", "neither", null, null));
    }

    @Test
    public void anErrorThrowsWithTheParsedBodyAsTag() throws Exception {
        try {
            // The second type argument is how the error body is parsed into the exception's tag.
            networkManager.getCall(url + "/fail", JSONObject.class, JSONObject.class, null);
            fail();
        } catch (ServerErrorException e) {
            assertEquals(400, e.getResponseCode());
            assertEquals("bad", ((JSONObject) e.getTag()).getString("error"));
        }
        try {
            // "oops" cannot be parsed as a JSONObject, so the 500 still throws, but with a null
            // tag.
            networkManager.getCall(url + "/broken", JSONObject.class, JSONObject.class, null);
            fail();
        } catch (ServerErrorException e) {
            assertEquals(500, e.getResponseCode());
            assertNull(e.getTag());
        }
    }

    @Test
    public void cookiesAreKeptForNewStoresUntilTheyExpireAndSyncedToTheWebView() throws Exception {
        // Null types mean the reply is not read; the call is made only for its Set-Cookie headers.
        networkManager.getCall(url + "/cookie", null, null, null);
        // A new store reads the cookies back from the preferences, which shows they were written
        // and not only held in memory.
        List<HttpCookie> cookies = new PersistentHttpCookieStore(BaseApp.getApp()).getCookies();
        assertEquals("[session=abc, short=1]", sorted(cookies));

        networkManager.syncWebCookies();
        // Looks the cookies up in the WebView's cookie manager by the stored cookie's domain.
        String webCookies = android.webkit.CookieManager.getInstance().getCookie(cookies.get(0).getDomain());
        assertTrue(webCookies, webCookies.contains("session=abc"));

        // After 1100 ms the short cookie's stored expiry is 100 ms past, so a new store computes
        // (-100 + 999) / 1000 = 0 as its max age. HttpCookie counts a max age of 0 as expired, and
        // the store drops it.
        Thread.sleep(1100);
        assertEquals("[session=abc]", sorted(new PersistentHttpCookieStore(BaseApp.getApp()).getCookies()));
    }

    /**
     * Sorts the "name=value" strings so the checks do not depend on the store's order.
     */
    private static String sorted(List<HttpCookie> cookies) {
        String[] names = new String[cookies.size()];
        for (int i = 0; i < names.length; i++) names[i] = cookies.get(i).getName() + "=" + cookies.get(i).getValue();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
