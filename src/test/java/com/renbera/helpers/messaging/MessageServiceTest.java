/*
 * Tests MessageService against a real HTTPS server process started from target/classes, shared by
 * every test in the class and stopped after the last one. The server prints one line per request,
 * and a reader thread copies each line into the received queue, which nextRequest reads with a
 * timeout. Work posted to the main looper, such as FirebaseInstanceId's token answer, runs only
 * when idleUntil idles it. The callbacks record their names in calls, and setUp gives every test
 * an empty queue and a current app with id 42.
 */
package com.renbera.helpers.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.renbera.general.Aware3Application;
import com.renbera.general.R;
import com.renbera.helpers.SharedPreferences.SharedPrefsHelperImpl;
import com.renbera.modules.appsearch.AppObject;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs MessageService's calls against the push server stand-in (stubs/PushServer.java) in its own JVM. */
@RunWith(HttpClientTestRunner.class)
public class MessageServiceTest {

    /**
     * Static so that one server process outlives the test instances JUnit makes for each method;
     * setUp starts another only when this one is null or has died.
     */
    private static Process server;
    /**
     * Static as well, because the reader thread started with a server keeps adding to it for the
     * whole life of that process.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final MessageService service = MessageService.getInstance();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final MessageService.MessageServiceCallback callback = new MessageService.MessageServiceCallback() {
        @Override public void onComplete() { calls.add("complete"); }
        @Override public void onRegisterComplete() { calls.add("register"); }
        @Override public void onUnregisterComplete() { calls.add("unregister"); }
    };
    private Aware3Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A test that kills the server, as the server-down test does, gets a new one started here
        // before the next test.
        if (server == null || !server.isAlive()) {
            // Runs the server class in a separate java process from the same JDK as the tests; the
            // relative class path resolves against the working directory.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "PushServer")
                    .redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Reads until the server's output closes, so the thread ends when the process dies;
            // every line is echoed and queued.
            new Thread(() -> output.lines().forEach(line -> {
                System.out.println("[push stand-in] " + line);
                received.add(line);
            })).start();
            // Waits up to 30 seconds for the server's first line, so no request goes out before it
            // listens; a timeout gives null and fails here.
            assertEquals("listening on 127.0.0.1:443", received.poll(30, TimeUnit.SECONDS));
        }
        // Drops the startup line and anything an earlier test left unread, so nextRequest sees
        // only this test's requests.
        received.clear();
        app = (Aware3Application) RuntimeEnvironment.getApplication();
        // The tests read this id back as app_id in the payload; the no-current-app test sets it to
        // null after this.
        app.setCurrentApp(new AppObject("42"));
        // The same file and mode that SharedPrefsHelperImpl opens, so values written here are the
        // ones the service reads.
        prefs = app.getSharedPreferences(app.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test in the class and ends whichever server process is current.
        server.destroy();
    }

    /** The next line the stand-in printed: its action and whether the token is registered, then the payload. */
    private static String[] nextRequest() throws InterruptedException {
        String line = received.poll(10, TimeUnit.SECONDS);
        // The limit of 3 keeps the payload whole: "add registered=true {"a":"b c"}" gives add,
        // registered=true and the JSON with its space intact. After 10 seconds without a line this
        // returns null, and a caller that indexes it fails with NullPointerException.
        return line == null ? null : line.split(" ", 3);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), running the main looper's posted
        // tasks after each sleep; the assertTrue after the loop fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void registerReturnsAtOnceAndSendsTheStoredTokenWithItsIdentifier() throws Exception {
        prefs.edit().putString("fcm_token", "token-1")
                .putString(SharedPrefsHelperImpl.PREFS_DEVICE_IDENTIFIER, "device-7").commit();
        service.register(callback, app);
        // No callback has run yet when register returns; the test expects them only after the
        // request is sent and the looper has been idled.
        assertTrue(calls.isEmpty());

        String[] request = nextRequest();
        assertEquals("add", request[0]);
        JSONObject payload = new JSONObject(request[2]);
        assertEquals("GCM", payload.getString("platform"));
        assertEquals("token-1", payload.getString("token"));
        assertEquals(app.getPackageName(), payload.getString("package_name"));
        assertEquals("42", payload.getString("app_id"));
        assertEquals("device-7", payload.getString("identifier"));
        idleUntil(() -> MessageService.STATUS_REGISTERED.equals(service.getMessagingStatus(app)));
        assertTrue(calls.contains("register"));
    }

    @Test
    public void registerWithoutTokenFetchesStoresAndSendsOne() throws Exception {
        service.register(callback, app);
        // No token is stored, so it must come from FirebaseInstanceId, whose answer is posted to
        // the main looper and arrives only while this idles.
        idleUntil(() -> prefs.contains("fcm_token"));

        String token = prefs.getString("fcm_token", "");
        assertFalse(token.isEmpty());
        // The token sent must be the very one that was stored, not a second fetch.
        assertEquals(token, new JSONObject(nextRequest()[2]).getString("token"));
        assertTrue(calls.contains("complete"));
    }

    @Test
    public void unRegisterDeletesTheTokenAndSetsTheGivenStatus() throws Exception {
        prefs.edit().putString("fcm_token", "token-3").commit();
        // The form without a callback; the middle part of the server's line shows that the server
        // now holds the token.
        service.register(app);
        assertEquals("registered=true", nextRequest()[1]);
        idleUntil(() -> MessageService.STATUS_REGISTERED.equals(service.getMessagingStatus(app)));

        service.unRegister(callback, "paused", app);
        String[] request = nextRequest();
        assertEquals("delete", request[0]);
        // registered=false means the server has removed the token it held.
        assertEquals("registered=false", request[1]);
        assertEquals("token-3", new JSONObject(request[2]).getString("token"));
        assertEquals("paused", service.getMessagingStatus(app));
        assertFalse(prefs.contains("fcm_token"));
        idleUntil(() -> calls.contains("unregister"));
    }

    @Test
    public void newTokenFromTheHostIsStoredAndRegisteredWithoutAnIdentifier() throws Exception {
        assertEquals(MessageService.STATUS_NOT_SET, service.getMessagingStatus(app));
        // setupService builds the service through its create step, and the test then hands it a
        // token directly.
        Robolectric.setupService(MessageService.class).onNewToken("token-4");

        JSONObject payload = new JSONObject(nextRequest()[2]);
        assertEquals("token-4", payload.getString("token"));
        // No identifier key at all here, whereas register sent the stored one.
        assertFalse(payload.has("identifier"));
        assertEquals("token-4", prefs.getString("fcm_token", ""));
        assertEquals(MessageService.STATUS_REGISTERED, service.getMessagingStatus(app));
    }

    @Test
    public void newTokenWithoutCurrentAppSendsNothing() throws Exception {
        // A registered status is stored first so the test can see it reset to not set.
        prefs.edit().putString("fcm_status", MessageService.STATUS_REGISTERED).commit();
        app.setCurrentApp(null);
        Robolectric.setupService(MessageService.class).onNewToken("token-5");

        // Waits a full second for any request line; null means the server printed nothing.
        assertNull(received.poll(1, TimeUnit.SECONDS));
        assertEquals(MessageService.STATUS_NOT_SET, service.getMessagingStatus(app));
        assertEquals("token-5", prefs.getString("fcm_token", ""));
    }

    @Test
    public void withTheServerDownNewTokenAndRegisterAreNotSetAndUnRegisterKeepsTheStatus() throws Exception {
        // destroyForcibly and waitFor make sure the port is closed before the calls; setUp starts
        // a new server for the next test.
        server.destroyForcibly().waitFor();
        Robolectric.setupService(MessageService.class).onNewToken("token-6");
        assertEquals(MessageService.STATUS_NOT_SET, service.getMessagingStatus(app));
        service.register(callback, app);
        // The register callback is expected even though the request fails, so waiting for it marks
        // the end of the attempt.
        idleUntil(() -> calls.contains("register"));
        assertEquals(MessageService.STATUS_NOT_SET, service.getMessagingStatus(app));

        // Set to registered by hand so the test can see that a failed unregister leaves the status
        // while the token is still removed.
        prefs.edit().putString("fcm_status", MessageService.STATUS_REGISTERED).commit();
        service.unRegister("paused", app);
        assertEquals(MessageService.STATUS_REGISTERED, service.getMessagingStatus(app));
        assertFalse(prefs.contains("fcm_token"));
    }
}
