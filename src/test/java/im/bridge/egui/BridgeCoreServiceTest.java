package im.bridge.egui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeCoreServiceTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void launchStartsForegroundService() {
        BridgeCoreService service = host.launch();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Подключение…", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, service.getForegroundServiceType());
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertEquals(3, nm.getNotificationChannels().size());
        assertNotNull(nm.getNotificationChannel("bridge_calls"));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void destroyStopsThreadsAndReleasesWakeLock() throws Exception {
        BridgeCoreService service = host.launch();
        service.onStartCommand(new Intent(BridgeCoreService.ACTION_PUSH_WAKEUP), 0, 2);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        host.destroy();
        assertFalse(lock.isHeld());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("bridge-core-")) t.join(5000);
            assertFalse(t.getName(), t.getName().startsWith("bridge-core-") && t.isAlive());
        }
    }
}
