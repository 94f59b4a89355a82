/*
 * Starts an HTTP server on a free loopback port before each test. Its handler records the method,
 * raw query, body and three headers of the last request. It answers 202 with a small JSON body, or
 * 401 with a plain body for the path /denied. Each test builds a MINRESTRequest from JSON whose
 * parameters and one header use the <<MISystemUsername>> placeholder, runs it, and checks both the
 * recorded request and what the delegate received. The run helper idles the main looper until the
 * delegate sets a nonzero code or ten seconds pass.
 */
package com.eltatia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs MINRESTRequests through executeRESTRequest against a local HTTP server and checks what
 * went on the wire and what the delegate got back on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MINRESTRequestAsyncTaskTest {

    private HttpServer server;
    private String baseURL;
    /**
     * These fields are written on the server's handler thread and read on the test thread, hence
     * volatile.
     */
    private volatile String method, query, body, contentType, authorization, key;

    private int responseCode;
    private String responseCodeDescription, response;
    /**
     * The delegate sets this to whether it ran on the main looper's thread.
     */
    private boolean bFinishedOnMainThread;

    @Before
    public void setUp() throws IOException {
        // <<MISystemUsername>> is replaced from this preference.
        MINAppConfiguration.getSharedInstance();
        // The shared configuration is created before this preference is set. Requests then
        // substitute this value for the placeholder.
        MINPreferences.getSharedInstance().setMISystemUsername("bob");

        // Port 0 lets the system pick a free port, which is read back into baseURL once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                method = exchange.getRequestMethod();
                query = exchange.getRequestURI().getRawQuery();
                body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                key = exchange.getRequestHeaders().getFirst("X-Key");
                // Only this path is refused, so one server covers both the success case and the
                // error case.
                boolean bDenied = exchange.getRequestURI().getPath().equals("/denied");
                byte[] answer = (bDenied ? "denied" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
                // The declared length is the exact byte count of the answer, so the client reads a
                // fixed-length body.
                exchange.sendResponseHeaders(bDenied ? 401 : 202, answer.length);
                OutputStream outputStream = exchange.getResponseBody();
                outputStream.write(answer);
                outputStream.close();
            }
        });
        server.start();
        baseURL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postsFormWithHeadersAndBasicAuth() throws Exception {
        // A form content type puts the parameters URL-encoded in the body, where the space becomes
        // + and & becomes %26. Their order is not fixed, so the pairs are compared as sets.
        run(request("POST", baseURL + "/login", MINRESTRequest.kApplication_URLENCODED, "api"));

        assertEquals("POST", method);
        assertEquals(MINRESTRequest.kApplication_URLENCODED, contentType);
        assertEquals(new HashSet<String>(Arrays.asList("user=bob", "note=a+b%26c")), new HashSet<String>(Arrays.asList(body.split("&"))));
        assertEquals("k-bob", key);
        // A nonempty AuthUsername adds a Basic header built from AuthUsername and AuthPassword,
        // with the header placeholder also substituted.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("api:secret".getBytes(StandardCharsets.UTF_8)), authorization);
        assertNull(query);

        assertTrue(bFinishedOnMainThread);
        assertEquals(202, responseCode);
        assertEquals("Accepted", responseCodeDescription);
        assertEquals("{\"ok\":true}", response);
    }

    @Test
    public void putsJSONBody() throws Exception {
        // An empty AuthUsername sends no Authorization header. A JSON content type sends the
        // parameters as one JSON object with exactly two keys.
        run(request("PUT", baseURL + "/user", MINRESTRequest.kApplication_JSON, ""));

        assertEquals("PUT", method);
        assertEquals(MINRESTRequest.kApplication_JSON, contentType);
        JSONObject json = new JSONObject(body);
        assertEquals(2, json.length());
        assertEquals("bob", json.getString("user"));
        assertEquals("a b&c", json.getString("note"));
        assertNull(authorization);
        assertEquals(202, responseCode);
    }

    @Test
    public void getSendsQueryStringAndDeliversErrorBody() throws Exception {
        run(request("GET", baseURL + "/denied?x=1", MINRESTRequest.kApplication_URLENCODED, ""));

        assertEquals("GET", method);
        // For GET, the parameters are appended to the URL's existing query beside x=1 and the body
        // stays empty. The 401 body is still delivered to the delegate.
        assertEquals(new HashSet<String>(Arrays.asList("x=1", "user=bob", "note=a+b%26c")), new HashSet<String>(Arrays.asList(query.split("&"))));
        assertEquals("", body);
        assertEquals(401, responseCode);
        assertEquals("Unauthorized", responseCodeDescription);
        assertEquals("denied", response);
    }

    @Test
    public void failedConnectionReportsNegativeCodeAndError() throws Exception {
        // Binding a socket and then closing it yields a port that is most likely unused, so
        // connecting to it fails.
        ServerSocket socket = new ServerSocket(0, 0, server.getAddress().getAddress());
        int closedPort = socket.getLocalPort();
        socket.close();

        run(request("GET", "http://127.0.0.1:" + closedPort + "/", MINRESTRequest.kApplication_URLENCODED, ""));

        assertTrue(bFinishedOnMainThread);
        // A failed connection reports a negative code, a description mentioning Connect, and a
        // null body.
        assertTrue(responseCode < 0);
        assertTrue(responseCodeDescription, responseCodeDescription.contains("Connect"));
        assertNull(response);
    }

    private MINRESTRequest request(String type, String url, String formEncoding, String authUsername) throws Exception {
        return new MINRESTRequest(new JSONObject()
                .put("RequestType", type)
                .put("RequestURL", url)
                .put("FormEncoding", formEncoding)
                .put("AuthUsername", authUsername)
                .put("AuthPassword", "secret")
                .put("HeaderParameters", new JSONObject().put("X-Key", "k-<<MISystemUsername>>"))
                .put("Parameters", new JSONObject().put("user", "<<MISystemUsername>>").put("note", "a b&c"))
                .put("Response", new JSONObject()));
    }

    /** Runs the request and lets the main looper run until the delegate has been called. */
    private void run(MINRESTRequest request) throws InterruptedException {
        // A code of 0 marks the delegate as not yet called, and the loop below ends once the code
        // changes. HTTP statuses are never 0, and failures report negative codes.
        responseCodeDescription = null;
        responseCode = 0;
        request.executeRESTRequest(new AsyncRESTRequestResponse() {
            @Override
            public void requestFinished(int code, String description, String body) {
                bFinishedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
                responseCode = code;
                responseCodeDescription = description;
                response = body;
            }
        });
        // Idling the main looper runs the delegate's callback once it is posted. The sleep gives
        // the background request time to finish.
        long deadline = System.currentTimeMillis() + 10000;
        while (responseCode == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
