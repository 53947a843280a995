package im.bridge.egui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeCoreServiceTest {

    private static final String ONLINE = "На связи • Nostr";

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    private void writeSession(String text) throws Exception {
        Files.write(host.file("bridge_session.cfg").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static int occurrences(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void launchStartsForegroundService() {
        BridgeCoreService service = host.launch();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Подключение…", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, service.getForegroundServiceType());
        assertEquals(3, host.notifications.getNotificationChannels().size());
        assertNotNull(host.notifications.getNotificationChannel("bridge_calls"));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void daemonIsLaunchedWithItsArgumentsAndRelaunchedAfterACrash() throws Exception {
        Files.write(host.file("core.log").toPath(), new byte[600 * 1024]);
        host.launch();
        String log = host.coreLog();
        assertTrue(log, log.startsWith("bridged: started on 127.0.0.1:5233"));
        String token = Files.readAllLines(host.file("api_token").toPath()).get(0);
        ProcessHandle first = host.daemons()[0];
        assertTrue(first.info().commandLine().get().contains("--session-file "
                + host.file("bridge_session.cfg").getAbsolutePath()));
        first.destroyForcibly();
        Host.await("a relaunch", () -> occurrences(host.coreLog(), "client authenticated") == 2);
        assertNotEquals(token, Files.readAllLines(host.file("api_token").toPath()).get(0));
    }

    @Test
    public void failedLaunchIsShownInTheStatus() {
        host.start("/nonexistent");
        Host.await("the launch error", () -> String.valueOf(host.text(1)).startsWith("Ошибка запуска ядра: "));
    }

    @Test
    public void eventSocketDeliversTheDaemonsStatus() throws Exception {
        writeSession("JID=me@example.org\n");
        host.launch();
        Host.await("the online status", () -> ONLINE.equals(host.text(1)));
    }

    @Test
    public void restartRelaunchesTheDaemonAtOnce() throws Exception {
        BridgeCoreService service = host.launch();
        ProcessHandle first = host.daemons()[0];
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
        host.destroy();
        assertFalse(lock.isHeld());
        daemon.onExit().get(5, TimeUnit.SECONDS);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("bridge-core-")) t.join(5000);
            assertFalse(t.getName(), t.getName().startsWith("bridge-core-") && t.isAlive());
        }
    }
}
