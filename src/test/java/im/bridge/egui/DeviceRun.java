package im.bridge.egui;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not part of the tests: runs the app under Robolectric as a device would, with
 * the daemon stand-in of stubs/, and prints each notification it posts, changes or cancels.
 * mvn -B -q test -Dtest=DeviceRun [-Dseconds=60] [-Djid=me@example.org]
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.writeSession("JID=" + System.getProperty("jid", "me@example.org") + "\n");
        host.launch();
        host.background();
        System.out.println("files dir: " + host.app.getFilesDir());
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        Map<Integer, String> shown = new HashMap<>();
        try {
            while (System.currentTimeMillis() < end) {
                Map<Integer, String> now = new HashMap<>();
                for (StatusBarNotification n : host.notifications.getActiveNotifications()) {
                    now.put(n.getId(), n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + Host.text(n.getNotification()));
                }
                for (Map.Entry<Integer, String> e : now.entrySet()) {
                    if (!e.getValue().equals(shown.get(e.getKey()))) {
                        System.out.println("notification " + e.getKey() + " " + e.getValue());
                    }
                }
                for (Integer id : shown.keySet()) {
                    if (!now.containsKey(id)) System.out.println("notification " + id + " cancelled");
                }
                shown = now;
                Thread.sleep(200);
            }
        } finally {
            host.destroy();
        }
    }
}
