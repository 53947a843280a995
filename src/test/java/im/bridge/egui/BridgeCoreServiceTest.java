/*
 * Robolectric tests that run BridgeCoreService as a device would, through Host: each test starts
 * the launcher activity, which starts the service, and the service launches the daemon from
 * stubs/. Host then joins the daemon as a second authenticated client and sends JSON event lines,
 * which the daemon passes on to the service. The tests check what the service does with them by
 * polling the active notifications, the foreground service type and the latest wake lock. The
 * status notification has id 1, and text(1) reads it. Each test owns one Host, and tearDown waits
 * for the daemon to exit so that the next test can bind the same port.
 */
package im.bridge.egui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeCoreServiceTest {

    /**
     * The two foreground types are bit flags, so a call in progress is checked as REMOTE |
     * MICROPHONE.
     */
    private static final int REMOTE = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
    private static final int MICROPHONE = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    /**
     * The status text that the tests expect for both the ONLINE and the CONNECTED status.
     */
    private static final String ONLINE = "На связи • Nostr";

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    /**
     * A limit of -1 keeps trailing empty pieces, so the count is pieces minus one. For example, "a
     * x b x" split on "x" gives three pieces and a count of 2. The part is a regular expression,
     * and the callers pass plain words.
     */
    private static int occurrences(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void launchStartsForegroundService() {
        BridgeCoreService service = host.launch();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Подключение…", Host.text(shadowOf(service).getLastForegroundNotification()));
        assertEquals(REMOTE, service.getForegroundServiceType());
        // The service must create exactly three notification channels, and one of them must be the
        // calls channel.
        assertEquals(3, host.notifications.getNotificationChannels().size());
        assertNotNull(host.notifications.getNotificationChannel("bridge_calls"));
        // Starting the service must already have taken a wake lock.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void daemonIsLaunchedWithItsArgumentsAndRelaunchedAfterACrash() throws Exception {
        // Fills core.log with 600 KiB of zero bytes before launch. The test then requires the log
        // to begin with the daemon's first line, so this old content must be gone when the daemon
        // starts.
        Files.write(host.file("core.log").toPath(), new byte[600 * 1024]);
        host.launch();
        String log = host.coreLog();
        assertTrue(log, log.startsWith("bridged: started on 127.0.0.1:5233"));
        String token = host.token();
        // Keeps the first daemon's token and process so that the relaunch can be told apart from
        // it.
        ProcessHandle first = host.daemons()[0];
        assertTrue(first.info().commandLine().get().contains("--session-file "
                + host.file("bridge_session.cfg").getAbsolutePath()));
        // Killing the daemon's process stands for a crash. The service reconnecting shows up as a
        // second "client authenticated" line in the same log, which means the log is appended
        // across relaunches.
        first.destroyForcibly();
        Host.await("a relaunch", () -> occurrences(host.coreLog(), "client authenticated") == 2);
        // The daemon writes a random token on each start, so a changed token proves that a new
        // daemon process wrote it.
        assertNotEquals(token, host.token());
    }

    @Test
    public void failedLaunchIsShownInTheStatus() {
        // With no daemon binary in this directory the launch fails. Until the status notification
        // exists, String.valueOf turns the null text into "null", so the wait keeps polling.
        host.start("/nonexistent");
        Host.await("the launch error", () -> String.valueOf(host.text(1)).startsWith("Ошибка запуска ядра: "));
    }

    @Test
    public void eventSocketDeliversTheDaemonsStatus() throws Exception {
        // With a JID line in the session file, the daemon's first status event is ONLINE instead
        // of NO_PASSWORD.
        host.writeSession("JID=me@example.org\n");
        host.launch();
        Host.await("the online status", () -> ONLINE.equals(host.text(1)));
    }

    @Test
    public void statusEventsSetTheStatusText() throws Exception {
        host.launch();
        // Without a session file the daemon's first event is NO_PASSWORD, and that event sets the
        // sign-in text.
        Host.await("the no-password status", () -> "Нет ключа или пароля — войдите в приложении".equals(host.text(1)));
        String[][] cases = {
                {"CONNECTED", ONLINE},
                {"ERROR: ошибка авторизации", "Ошибка авторизации: проверьте ключ или пароль"},
                {"ERROR_NETWORK", "Переподключение к сети…"},
                {"CONNECTING", "Сеть: CONNECTING"},
        };
        // The cases run in order, and each one waits for its text before the next is sent.
        // CONNECTED shares the ONLINE text, and a status the service does not map, such as
        // CONNECTING, is shown raw after a prefix.
        for (String[] c : cases) {
            host.send("{\"type\":\"status\",\"status\":\"" + c[0] + "\"}");
            Host.await(c[1], () -> c[1].equals(host.text(1)));
        }
    }

    @Test
    public void messageIsNotifiedInTheBackground() throws Exception {
        host.launch();
        // Messages are notified only while the app is in the background, so this comes before the
        // message is sent.
        host.background();
        // The title is the sender's address without its domain, and the text is the body.
        assertEquals("hi", Host.text(host.receive("alice", message("alice@example.org", "\"body\":\"hi\",\"thread_id\":\"t1\""))));
    }

    @Test
    public void messageRulesSkipAndShapeNotifications() throws Exception {
        host.writeSession("JID=Me@Example.org\n");
        host.launch();
        // The first message is sent while the UI still counts as shown, so it must not be
        // notified. The MARK status after it is used as a marker: once MARK is shown, the earlier
        // message has been handled before background() changes the state.
        host.send(message("fg@x.org", "\"body\":\"while the UI is shown\""),
                "{\"type\":\"status\",\"status\":\"MARK\"}");
        Host.await("the mark", () -> "Сеть: MARK".equals(host.text(1)));
        host.background();
        String longBody = "a".repeat(301);
        // receive waits for the title of the last message. This relies on the daemon passing the
        // events in order, so that every earlier message has been handled by then. The last sender
        // has no domain and is 21 characters long, and the expected title is its first 16
        // characters plus an ellipsis.
        host.receive("abcdefghijklmnop…", message("empty@x.org", "\"body\":\"\""),
                message("edit@x.org", "\"body\":\"fixed\",\"replace_id\":\"m1\""),
                message("sync@x.org", "\"body\":\"__bridge_sync_v1__ {}\""),
                message("syncthread@x.org", "\"body\":\"x\",\"thread_id\":\"__bridge_xmpp_sync__\""),
                message("wait@x.org", "\"body\":\"⏳ думаю\""),
                message("stream@x.org", "\"body\":\"пишу▍\""),
                message("ME@example.org", "\"body\":\"mine\""),
                message("out@x.org", "\"body\":\"sent\",\"outgoing\":true"),
                message("photo@x.org", "\"body\":\"aesgcm://h/a.JPG#k\""),
                message("voice@x.org", "\"body\":\"aesgcm://h/a.ogg#k\""),
                message("video@x.org", "\"body\":\"aesgcm://h/a.mp4#k\""),
                message("file@x.org", "\"body\":\"aesgcm://h/a.pdf#k\""),
                message("text@x.org", "\"body\":\"look aesgcm://h/a.jpg#k here\""),
                message("long@x.org", "\"body\":\"" + longBody + "\""),
                message("abcdefghijklmnopqrstu", "\"body\":\"no domain\""));
        Map<String, Notification> posted = host.byTitle();
        // Only these titles may be posted, with "Bridge" being the status notification. Every
        // other message is dropped: empty bodies, edits (replace_id), sync payloads and sync
        // threads, bodies that start with the hourglass or end with the typing cursor, messages
        // from the own JID, and outgoing messages.
        assertEquals(new HashSet<>(Arrays.asList("Bridge", "photo", "voice", "video", "file", "text", "long",
                "abcdefghijklmnop…")), posted.keySet());
        assertEquals("📷 Фотография", Host.text(posted.get("photo")));
        assertEquals("🎤 Голосовое сообщение", Host.text(posted.get("voice")));
        assertEquals("📹 Видеозапись", Host.text(posted.get("video")));
        assertEquals("📎 Зашифрованный медиафайл", Host.text(posted.get("file")));
        // A link inside text is removed, and the spaces around it collapse to one.
        assertEquals("look here", Host.text(posted.get("text")));
        // The 301-character body becomes 300 characters plus an ellipsis.
        assertEquals(longBody.substring(1) + "…", Host.text(posted.get("long")));
    }

    /**
     * fields are raw JSON members that are pasted in after "from".
     */
    private static String message(String from, String fields) {
        return "{\"type\":\"message\",\"from\":\"" + from + "\"," + fields + "}";
    }

    @Test
    public void incomingCallIsNotifiedAndTakesTheMicrophoneWhileConnected() throws Exception {
        BridgeCoreService service = host.launch();
        host.background();
        // An incoming call while the app is in the background gets a notification with a
        // full-screen intent and the peer's local part as its text. It also takes a wake lock with
        // the call_incoming tag.
        Notification call = host.receive("📞 Входящий звонок",
                "{\"type\":\"call_state\",\"state\":\"incoming\",\"peer\":\"bob@example.org\"}");
        assertEquals("bob", Host.text(call));
        assertNotNull(call.fullScreenIntent);
        assertEquals("im.bridge.egui:call_incoming", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        // Only the connected state adds the microphone type. After that, the test expects no
        // notification with id 77 to be posted.
        host.send("{\"type\":\"call_state\",\"state\":\"connected\",\"peer\":\"bob@example.org\"}");
        Host.await("the microphone", () -> service.getForegroundServiceType() == (REMOTE | MICROPHONE));
        assertNull(host.text(77));
        // Ending the call must drop the microphone type and keep the remote-messaging type.
        host.send("{\"type\":\"call_state\",\"state\":\"ended\",\"peer\":\"bob@example.org\"}");
        Host.await("the microphone to be dropped", () -> service.getForegroundServiceType() == REMOTE);
    }

    @Test
    public void incomingCallWithTheUiShownOnlyWakesTheScreen() throws Exception {
        // Without background(), the UI counts as shown, so the call must only wake the screen with
        // the tagged wake lock and post nothing under id 77.
        host.launch();
        host.send("{\"type\":\"call_state\",\"state\":\"incoming\",\"peer\":\"bob@example.org\"}");
        Host.await("the screen", () -> ShadowPowerManager.getLatestWakeLock() != null
                && "im.bridge.egui:call_incoming".equals(shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag()));
        assertNull(host.text(77));
    }

    @Test
    public void callStartAndEndSwitchTheForegroundType() {
        BridgeCoreService service = host.launch();
        // RECORD_AUDIO is granted before the call start. The start ids 2 and 3 follow the id 1
        // used by launch.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service.onStartCommand(new Intent(BridgeCoreService.ACTION_CALL_START), 0, 2);
        assertEquals(REMOTE | MICROPHONE, service.getForegroundServiceType());
        service.onStartCommand(new Intent(BridgeCoreService.ACTION_CALL_END), 0, 3);
        assertEquals(REMOTE, service.getForegroundServiceType());
    }

    @Test
    public void restartRelaunchesTheDaemonAtOnce() throws Exception {
        BridgeCoreService service = host.launch();
        ProcessHandle first = host.daemons()[0];
        // The 1.5 s bound checks that the new daemon starts at once rather than after any delay.
        // The old process must also be gone.
        long asked = System.currentTimeMillis();
        service.onStartCommand(new Intent(BridgeCoreService.ACTION_RESTART), 0, 2);
        Host.await("a new daemon", () -> {
            ProcessHandle[] now = host.daemons();
            return now.length == 1 && now[0].pid() != first.pid();
        });
        assertTrue(System.currentTimeMillis() - asked < 1500);
        assertFalse(first.isAlive());
    }

    @Test
    public void pushWakeupAsksTheDaemonToReconnect() {
        BridgeCoreService service = host.launch();
        // The push wake-up must hold a wake lock. It must also reach the daemon as a POST to
        // /api/v1/reconnect, which the daemon logs as "reconnect".
        service.onStartCommand(new Intent(BridgeCoreService.ACTION_PUSH_WAKEUP), 0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Host.await("the reconnect request", () -> host.coreLog().contains("bridged: reconnect"));
    }

    @Test
    public void destroyStopsDaemonThreadsAndWakeLock() throws Exception {
        BridgeCoreService service = host.launch();
        service.onStartCommand(new Intent(BridgeCoreService.ACTION_PUSH_WAKEUP), 0, 2);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        ProcessHandle daemon = host.daemons()[0];
        // Destroying the service must release the wake lock and end the daemon, which exits once
        // its standard input closes. Every thread named bridge-core- must also stop within 5 s
        // each.
        host.destroy();
        assertFalse(lock.isHeld());
        daemon.onExit().get(5, TimeUnit.SECONDS);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("bridge-core-")) t.join(5000);
            assertFalse(t.getName(), t.getName().startsWith("bridge-core-") && t.isAlive());
        }
    }

    @Test
    public void destroyWhileTheDaemonIsLaunchingLeavesNoDaemon() throws Exception {
        // A named pipe as the session file holds the supervisor just before it launches the daemon.
        File session = host.file("bridge_session.cfg");
        // Opening a named pipe for reading blocks until a writer opens it. This holds the
        // supervisor inside readOwnJid.
        new ProcessBuilder("mkfifo", session.getAbsolutePath()).start().waitFor();
        // This uses start rather than launch, because the daemon does not exist yet, so there is
        // no socket to wait for.
        host.start(new File("stubs").getAbsolutePath());
        Thread supervisor = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("bridge-core-supervisor") && t.isAlive()).findFirst().get();
        // The supervisor is found by its thread name, and its stack shows when it is blocked at
        // the session file.
        Host.await("the supervisor at the session file", () -> Arrays.stream(supervisor.getStackTrace())
                .anyMatch(e -> e.getMethodName().equals("readOwnJid")));
        // Host.destroy returns at once here, because no daemon is running yet.
        host.destroy();
        // Writing to the pipe unblocks the supervisor after the service is gone. From that point
        // the supervisor must not leave a running daemon behind.
        host.writeSession("JID=me@example.org\n");
        supervisor.join(5000);
        Host.await("the daemon to exit", () -> host.daemons().length == 0);
    }
}
