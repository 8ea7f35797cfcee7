/*
 * Tests PushManager's signed POSTs to /paintings against a local API server, checking both what
 * each callback reports and what ends up in the "oauth" SharedPreferences. send blocks on a latch
 * until one of the four callbacks fires and turns it into one string, so the tests compare
 * outcomes as text. The token entries at, as, rt and rs, with the times ae and re, are stored
 * encrypted with AesCipherProvider's cipher and Base64 encoded. The tests read, forge or expire
 * these entries to drive the manager's fetch, refresh and wipe paths, and one test runs its own
 * HttpServer that alters the answers.
 */
package com.oblalio.colorfy.push2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.f.a.crypto.AesCipherProvider;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiHandler;

/**
 * Needs the API stand-in at https://localhost/api: run through stubs/with-stand-ins.sh. The consumer
 * key and secret are listed in stubs/api-clients.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /**
     * The server echoes the method, the path and the received body as JSON, which the success
     * assertions compare against.
     */
    private static final String BASE_URL = "https://localhost/api";
    /**
     * The string send returns when the server refuses a request for want of a valid token: the
     * code, then the failure description.
     */
    private static final String REFUSED = "failure 401 401: Unauthorized - {\"error\":\"valid access token required\"}";

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preferences where PushManager keeps its tokens; the tests read and edit them
        // directly.
        prefs = app.getSharedPreferences("oauth", Context.MODE_PRIVATE);
        // a device has one; Robolectric's settings start without it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    private PushManager manager(String baseUrl) {
        // Each call builds a new manager over the same preferences, which is how an app restart is
        // simulated.
        PushManager manager = new PushManager(app, new ApiConfig(baseUrl, "colorfy-example", "stand-in-secret"));
        manager.start();
        return manager;
    }

    private static PushRequest json() {
        return PushRequest.builder().json("{\"painting\":\"owl\"}").build();
    }

    /** Sends a POST to /paintings and returns what its callback got. */
    private static String send(PushManager manager, PushRequest request, PushMode mode) throws Exception {
        // The callbacks may arrive on another thread, so a latch and a one-slot array carry the
        // result back.
        final CountDownLatch done = new CountDownLatch(1);
        final String[] result = new String[1];
        manager.send("/paintings", request, mode, 200, new PushCallback() {
            public void onSuccess(String body) {
                result[0] = "success " + body;
                done.countDown();
            }

            public void onFailure(int code, String description, String body) {
                result[0] = "failure " + code + " " + description;
                done.countDown();
            }

            public void onError(Exception e) {
                result[0] = "error " + e;
                done.countDown();
            }

            public void onCached() {
                result[0] = "cached";
                done.countDown();
            }
        }, "paintings");
        // Fails the test instead of hanging if no callback comes within 30 seconds.
        assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void sendGetsTokensOnceStoresThemEncryptedAndReusesThemAfterRestart() throws Exception {
        // With no stored tokens, the manager must fetch them before this POST can succeed.
        assertEquals("success {\"method\":\"POST\",\"path\":\"/api/paintings\",\"received\":\"{\\\"painting\\\":\\\"owl\\\"}\"}",
                send(manager(BASE_URL), json(), PushMode.ENABLE));
        String at = prefs.getString("at", "");
        Cipher decrypt = AesCipherProvider.getDecryptCipher(app);
        byte[] encrypted = Base64.decode(at, Base64.DEFAULT);
        // Decrypting the stored value gives the 32-character token, while the stored text does not
        // contain the token in the clear.
        String token = new String(decrypt.doFinal(encrypted, 0, encrypted.length), "UTF-8");
        assertEquals(32, token.length());
        assertFalse(at.contains(token));
        assertNotEquals("", prefs.getString("rt", ""));
        // Both expiry times are in the future, and re is later than ae.
        assertTrue(prefs.getLong("ae", 0) > System.currentTimeMillis());
        assertTrue(prefs.getLong("re", 0) > prefs.getLong("ae", 0));
        // A copy, so that later sends can be compared with the entries as they were here.
        Map<String, ?> stored = new HashMap<>(prefs.getAll());

        // A new manager (the app restarted) decrypts and uses the stored tokens; form fields are signed too.
        PushRequest form = PushRequest.builder().field("colour", "red & blue").build();
        // The space and the ampersand in the form value are percent-encoded as %20 and %26.
        assertEquals("success {\"method\":\"POST\",\"path\":\"/api/paintings\",\"received\":\"colour=red%20%26%20blue\"}",
                send(manager(BASE_URL), form, PushMode.ENABLE));
        // Reusing the stored tokens writes nothing, so every entry is unchanged.
        assertEquals(stored, prefs.getAll());

        // An expired access token is replaced through the stored request token.
        prefs.edit().putLong("ae", 1).commit();
        // With ae set to 1 ms after the epoch, the access token counts as expired, so the send
        // first gets a new one.
        assertTrue(send(manager(BASE_URL), json(), PushMode.ENABLE).startsWith("success"));
        assertNotEquals(at, prefs.getString("at", ""));
        // The refresh replaces only the access token; rt keeps its earlier value.
        assertEquals(stored.get("rt"), prefs.getString("rt", ""));
    }

    @Test
    public void refusedTokensAreWipedAndTheNextSendGetsNewOnes() throws Exception {
        Cipher encrypt = AesCipherProvider.getEncryptCipher(app);
        // The forged entries decrypt without error but hold a value the server does not accept.
        String unknown = Base64.encodeToString(encrypt.doFinal("unknown".getBytes("UTF-8")), Base64.DEFAULT);
        // An hour ahead, so none of the forged entries looks expired and the manager uses them as
        // they are.
        long later = System.currentTimeMillis() + 3600000;
        prefs.edit().putString("at", unknown).putString("as", unknown).putLong("ae", later)
                .putString("rt", unknown).putString("rs", unknown).putLong("re", later).commit();
        PushManager manager = manager(BASE_URL);

        assertEquals(REFUSED, send(manager, json(), PushMode.ENABLE));
        // After the 401 the manager wipes the entries: the strings become empty and re becomes 0.
        assertEquals("", prefs.getString("at", null));
        assertEquals("", prefs.getString("rt", null));
        assertEquals(0, prefs.getLong("re", -1));

        // With the entries wiped, the next send fetches fresh tokens and succeeds.
        assertTrue(send(manager, json(), PushMode.ENABLE).startsWith("success"));
        assertNotEquals("", prefs.getString("rt", ""));
    }

    @Test
    public void tamperedResponseIsMarkedCorrupted() throws Exception {
        // The API stand-in in this JVM, behind a filter that alters its answers on /api/paintings.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only answers on /api/paintings are wrapped; each byte the handler writes has a lowercase
        // o turned into O.
        server.createContext("/api", new ApiHandler()).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/api/paintings")) {
                    exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
                        @Override
                        public void write(int b) throws IOException {
                            out.write(b == 'o' ? 'O' : b);
                        }
                    });
                }
                // The chain is passed on in both cases, since the handler is what writes the
                // answer.
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "o becomes O in answers";
            }
        });
        server.start();
        try {
            // Port 0 lets the system pick a free port, and the manager is pointed at that port.
            String result = send(manager("http://localhost:" + server.getAddress().getPort() + "/api"), json(), PushMode.ENABLE);
            // The status is 200, but the manager turns the altered body into a failure described
            // as Corrupted; the altered text shows as methOd.
            assertTrue(result, result.startsWith("failure 200 Corrupted: OK - {\"methOd\":\"POST\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void disableAndNoTokenFetchNoTokensAndKeepTheStoredOnes() throws Exception {
        PushManager manager = manager(BASE_URL);
        // DISABLE fetches no tokens, so with none stored the server refuses and nothing is
        // written.
        assertEquals(REFUSED, send(manager, json(), PushMode.DISABLE));
        assertTrue(prefs.getAll().isEmpty());

        assertTrue(send(manager, json(), PushMode.ENABLE).startsWith("success"));
        Map<String, ?> stored = new HashMap<>(prefs.getAll());
        // Even with tokens stored, DISABLE does not use them: the send is refused again and the
        // entries stay as they were.
        assertEquals(REFUSED, send(manager, json(), PushMode.DISABLE));
        assertEquals(stored, prefs.getAll());

        // signed with the client's key alone (two-legged)
        assertTrue(send(manager, json(), PushMode.ENABLE_NO_TOKEN).startsWith("success"));
        // ENABLE_NO_TOKEN succeeds without touching the stored tokens.
        assertEquals(stored, prefs.getAll());
    }
}
