/*
 * Drives the push-message service under Robolectric with hand-built data maps, then checks what
 * the notification manager shows, which activities start and which lines reach the Unity log.
 * setUp resets the service's static call state before creating the service, because static fields
 * would otherwise carry over from one test to the next. push feeds a map through
 * onMessageReceived, shown finds the resulting notification by tag with id 0, and send fires one
 * of its pending intents and drains the main looper so the receiver runs. Delayed-cancel threads
 * that a test leaves alive are interrupted and joined after each test.
 */
package com.calbera.AndroidNotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Application app;
    private NotificationManager notifications;
    private DCLCustomFirebaseMessagingService service;

    @Before
    public void setUp() {
        // The reset happens before setupService, so a previous test cannot leave behind an
        // answered token, mute tag, active time or reminder names.
        DCLCustomFirebaseMessagingService.answeringToToken = "";
        DCLCustomFirebaseMessagingService.onCallWith = "";
        DCLCustomFirebaseMessagingService.mutedTag = "";
        DCLCustomFirebaseMessagingService.pointrIsActiveTime = 0;
        DCLCustomFirebaseMessagingService.reminders.clear();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        service = Robolectric.setupService(DCLCustomFirebaseMessagingService.class);
    }

    /**
     * Runs after each test so that no delayed-cancel thread lives on into the next test, where it
     * could remove a notification that test expects to see; join waits until the thread has ended.
     */
    @After
    public void stopDelayedCancels() throws InterruptedException {
        // Within 15 s of the last push, an interrupted thread cancels nothing.
        for (DelayedCancelNotificationThread thread : running(DelayedCancelNotificationThread.class)) {
            thread.interrupt();
            thread.join();
        }
    }

    /**
     * Scans every live thread in the JVM, not only threads this test started, and keeps those of
     * the given class; with no match it returns an empty list.
     */
    private static <T extends Thread> List<T> running(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                found.add(type.cast(thread));
            }
        }
        return found;
    }

    /**
     * Builds a complete call push with every field the service reads; the text is derived from the
     * name, e.g. "Ann" gives "Ann calls". Tests remove or override entries to cover other cases.
     */
    private static Map<String, String> call(String action, String tag, String name, String answerToken) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Pointr");
        data.put("text", name + " calls");
        data.put("name", name);
        data.put("sound", "ring");
        data.put("action", action);
        data.put("tag", tag);
        // The hangup token is the Base64 of a URL with no line breaks; the dismiss test swaps in a
        // local server address so the request it triggers can be observed.
        data.put("hanguptoken", Base64.encodeToString("http://hangup".getBytes(), Base64.NO_WRAP));
        data.put("answertoken", answerToken);
        return data;
    }

    private void push(Map<String, String> data) {
        // The message is handled on the test thread, and the tests assert on notifications right
        // after push returns.
        service.onMessageReceived(new RemoteMessage.Builder("pointr@fcm").setData(data).build());
    }

    /**
     * Returns the first active notification with a matching tag and id 0, or null; tests read null
     * as removed or never posted.
     */
    private Notification shown(String tag) {
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (tag.equals(n.getTag()) && n.getId() == 0) {
                return n.getNotification();
            }
        }
        return null;
    }

    /**
     * UnitySendMessage logs under the tag "Unity" as object.method: message, so Robolectric's
     * captured log holds each message in the order it was sent.
     */
    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Firing the intent only queues the broadcast or activity start; idling the main looper runs
     * the receiver before the next assertion.
     */
    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the reminder's inbox-style text lines with commas so that a list of names compares as
     * one string, e.g. "B,C,D,E,F,G".
     */
    private static String lines(Notification n) {
        return String.join(",", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void startCreatesRingAndReminderChannels() {
        // Both channels exist straight after setupService, before any push arrives.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("RING").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("REMINDER").getImportance());
    }

    @Test
    public void newTokenReachesUnityAndGetCloudId() {
        service.onNewToken("token-1");
        assertEquals("token-1", DCLCustomFirebaseMessagingService.getCloudId());
        assertTrue(unityMessages().contains("Utilities.GotCloudId: token-1"));
    }

    @Test
    public void incomingCallRingsThenTurnsIntoReminderAfter15Seconds() throws Exception {
        Map<String, String> data = call("incoming", "t1", "Ann", "a1");
        // The keys are spelled the way the service reads them. Button 0 is dismiss and button 1 is
        // answer, as their labels show.
        data.put("dismisstranslate", "Reddet");
        data.put("answerTranslate", "Cevapla");
        push(data);
        Notification ring = shown("t1");
        assertEquals("Pointr", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann calls", ring.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("RING", ring.getChannelId());
        assertNotNull(ring.getLargeIcon());
        assertEquals("Reddet", ring.actions[0].title.toString());
        assertEquals("Cevapla", ring.actions[1].title.toString());
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(ring.contentIntent).getSavedIntent().getComponent().getClassName());

        // The single incoming ring starts exactly one delayed-cancel thread.
        List<DelayedCancelNotificationThread> waiting = running(DelayedCancelNotificationThread.class);
        assertEquals(1, waiting.size());
        // Moving lastReceiveTime back by 15001 ms puts the last push past the 15000 ms limit at
        // once; interrupting the thread then ends its wait, so it cancels without the test
        // sleeping.
        DCLCustomFirebaseMessagingService.lastReceiveTime -= 15001;
        waiting.get(0).interrupt();
        waiting.get(0).join();
        // Once the thread has finished, the ring is gone and the caller's name has moved to the
        // reminder notification.
        assertNull(shown("t1"));
        assertEquals("Ann", lines(shown("reminder")));
    }

    @Test
    public void otherActionReplacesRingWithReminderOfAtMostSixNames() {
        push(call("incoming", "t1", "Ann", "a1"));
        push(call("hangup", "t1", "Ann", "a1"));
        assertNull(shown("t1"));
        Notification reminder = shown("reminder");
        assertEquals("REMINDER", reminder.getChannelId());
        assertEquals("Ann", lines(reminder));
        // Five new names give [Ann,B,C,D,E,F]. The repeated Ann adds nothing, and G makes seven,
        // so the oldest entry, Ann, is dropped, leaving B,C,D,E,F,G.
        for (String name : new String[] {"B", "C", "D", "E", "F", "Ann", "G"}) {
            push(call("hangup", "t" + name, name, "x" + name));
        }
        assertEquals("B,C,D,E,F,G", lines(shown("reminder")));
    }

    @Test
    public void answerOpensAppAndDropsLaterPushesForThatCall() throws Exception {
        push(call("incoming", "t1", "Ann", "a1"));
        push(call("incoming", "t2", "Bob", "b1"));
        // Firing the answer button removes only t1's ring. It starts the Unity activity with a
        // custom-scheme URI whose remainder is URL-encoded JSON carrying the answer token, and it
        // reports GotCallAnswer.
        send(shown("t1").actions[1].actionIntent);
        assertNull(shown("t1"));
        assertNotNull(shown("t2"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dclpointr://" + URLEncoder.encode("{\"notification\":{\"answertoken\":\"a1\"}}", "UTF-8"),
                started.getDataString());
        assertTrue(unityMessages().contains("Utilities.GotCallAnswer: a1"));
        // Later pushes for the answered call, whether ring or hangup, add nothing, so Bob's ring
        // is the only active notification.
        push(call("incoming", "t1", "Ann", "a1"));
        push(call("hangup", "t1", "Ann", "a1"));
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void dismissSendsOneHangupRequestAndTellsUnity() throws Exception {
        File dir = Files.createTempDirectory("hangup").toFile();
        File keys = new File(dir, "keys.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // One store serves as the server's key store and as the client's trust store, so the
        // default HttpsURLConnection socket factory accepts this server's certificate; the default
        // is process-wide.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress. The
        // handler records each request as method plus URI and answers 204 with no body.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The dismiss request runs on its own thread, where an exception would not fail the test,
        // so a default handler collects any such exception for the final assertion.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            String address = "https://127.0.0.1:" + server.getAddress().getPort() + "/hangup?call=7";
            Map<String, String> data = call("incoming", "t1", "Ann", "a1");
            data.put("hanguptoken", Base64.encodeToString(address.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            push(data);
            push(call("incoming", "t2", "Bob", "b1"));
            // The dismiss button removes only t1's ring and sends GotCallDismiss with that call's
            // answer token.
            send(shown("t1").actions[0].actionIntent);
            assertNull(shown("t1"));
            assertNotNull(shown("t2"));
            assertTrue(unityMessages().contains("Utilities.GotCallDismiss: a1"));
            // A single character is not Base64: nothing is sent, and the thread ends quietly.
            data = call("incoming", "t3", "Cem", "c1");
            data.put("hanguptoken", "x");
            push(data);
            send(shown("t3").actions[0].actionIntent);
            // Each dismiss thread gets up to 10 s to finish before the recorded requests are
            // checked; exactly one GET arrives, for the decoded address.
            for (DismissRequestThread thread : running(DismissRequestThread.class)) {
                thread.join(10000);
            }
            assertEquals(List.of("GET /hangup?call=7"), requests);
            assertEquals(List.of(), crashes);
        } finally {
            // The previous handler is restored in finally, so crash collection does not carry into
            // other tests even when an assertion fails.
            server.stop(0);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    @Test
    public void muteHoldsForItsTagUntilThatCallIsAnswered() throws Exception {
        // MuteReceiver stores the notificationTag extra as mutedTag.
        app.sendBroadcast(new Intent(app, MuteReceiver.class).putExtra("notificationTag", "t1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t1", DCLCustomFirebaseMessagingService.mutedTag);
        push(call("incoming", "t1", "Ann", "a1"));
        // Clearing with another call's tag leaves the mute in place; answering the muted call
        // resets it to the empty string.
        DCLCustomFirebaseMessagingService.clearMute("t2");
        assertEquals("t1", DCLCustomFirebaseMessagingService.mutedTag);
        send(shown("t1").actions[1].actionIntent);
        assertEquals("", DCLCustomFirebaseMessagingService.mutedTag);
    }

    @Test
    public void tappingRingOrReminderOpensCallHistory() throws Exception {
        push(call("hangup", "t1", "Ann", "a1"));
        push(call("incoming", "t2", "Bob", "b1"));
        // Tapping a ring also clears the reminder notification and its list, and it opens the app
        // with an empty callhistory value in the encoded JSON.
        send(shown("t2").contentIntent);
        assertNull(shown("reminder"));
        assertTrue(DCLCustomFirebaseMessagingService.reminders.isEmpty());
        assertEquals("dclpointr://" + URLEncoder.encode("{\"notification\":{\"callhistory\":\"\"}}", "UTF-8"),
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void swipingReminderAwayEmptiesItsList() throws Exception {
        push(call("hangup", "t1", "Ann", "a1"));
        // The delete intent is what fires when the user swipes the notification away; here the
        // test fires it directly.
        send(shown("reminder").deleteIntent);
        assertTrue(DCLCustomFirebaseMessagingService.reminders.isEmpty());
    }

    @Test
    public void activeAppHoldsRingsForTwoSecondsAndDropsItsOwnCall() {
        // Marking the app active for call a1 holds back every ring for the next 2000 ms, including
        // Bob's ring for b1.
        DCLCustomFirebaseMessagingService.pointrIsActive("a1");
        push(call("incoming", "t2", "Bob", "b1"));
        assertNull(shown("t2"));
        // Moving the active time back 2000 ms ends the hold. A ring and a hangup for the app's own
        // call a1 still show nothing, while b1 now rings.
        DCLCustomFirebaseMessagingService.pointrIsActiveTime -= 2000;
        push(call("incoming", "t1", "Ann", "a1"));
        push(call("hangup", "t1", "Ann", "a1"));
        assertEquals(0, notifications.getActiveNotifications().length);
        push(call("incoming", "t2", "Bob", "b1"));
        assertNotNull(shown("t2"));
    }

    @Test
    public void incompletePushesAndRingsWithoutHangupTokenShowNothing() {
        // Dropping any one of the six fields from a hangup push shows nothing, not even a
        // reminder. An incoming push without hanguptoken shows no ring either.
        for (String field : new String[] {"title", "text", "name", "sound", "action", "tag"}) {
            Map<String, String> data = call("hangup", "t1", "Ann", "a1");
            data.remove(field);
            push(data);
        }
        Map<String, String> data = call("incoming", "t1", "Ann", "a1");
        data.remove("hanguptoken");
        push(data);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void needCancelOnlyPast15000Milliseconds() {
        // 14900 ms is inside the limit and 15001 ms is past it, so the threshold lies between the
        // two.
        DCLCustomFirebaseMessagingService.lastReceiveTime = System.currentTimeMillis() - 14900;
        assertFalse(DCLCustomFirebaseMessagingService.needCancel());
        DCLCustomFirebaseMessagingService.lastReceiveTime = System.currentTimeMillis() - 15001;
        assertTrue(DCLCustomFirebaseMessagingService.needCancel());
    }
}
