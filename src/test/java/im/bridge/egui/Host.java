package im.bridge.egui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, as a device plays it: the installer's nativeLibraryDir (the daemon stand-in in
 * stubs/), the launcher intent, and a second client of the daemon that sends it events.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    ServiceController<BridgeCoreService> service;

    /** Launches the app with the daemon stand-in and waits for the service's event socket. */
    BridgeCoreService launch() {
        start(new File("stubs").getAbsolutePath());
        await("the service's event socket", () -> coreLog().contains("client authenticated"));
        return service.get();
    }

    /** Runs the launcher activity and the service it starts. */
    BridgeCoreService start(String nativeLibraryDir) {
        app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BridgeCoreService.class, start).create().startCommand(0, 1);
        return service.get();
    }

    /** Reports the app's process in the background, as when the user has left it. */
    void background() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[0]);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }

    /** Destroys the service and waits until its daemon has let the port go. */
    void destroy() {
        if (service == null) return;
        service.destroy();
        service = null;
        await("the daemon to exit", () -> daemons().length == 0);
    }

    ProcessHandle[] daemons() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive)
                .filter(p -> p.info().commandLine().orElse("").contains("BridgeDaemon"))
                .toArray(ProcessHandle[]::new);
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** Writes the session file, as the app's own screen does at sign-in. */
    void writeSession(String text) throws Exception {
        Files.write(file("bridge_session.cfg").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The API token that the daemon wrote. */
    String token() throws Exception {
        return Files.readAllLines(file("api_token").toPath()).get(0);
    }

    String coreLog() {
        try {
            return new String(Files.readAllBytes(file("core.log").toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Sends event lines to the daemon as another client, which passes them to the service. */
    void send(String... events) throws Exception {
        String token = token();
        try (Socket s = new Socket("127.0.0.1", BridgeCoreService.API_PORT)) {
            OutputStream out = s.getOutputStream();
            out.write(("{\"action\":\"auth\",\"token\":\"" + token + "\"}\n").getBytes(StandardCharsets.UTF_8));
            for (String e : events) out.write((e + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;   // the daemon passes the events back to this client too
            while ((line = in.readLine()) != null && !line.equals(events[events.length - 1])) { }
        }
    }

    /** Sends the events and waits for the notification with this title. */
    Notification receive(String title, String... events) throws Exception {
        send(events);
        await(title, () -> byTitle().containsKey(title));
        return byTitle().get(title);
    }

    /** The text of the posted notification with this id, or null. */
    String text(int id) {
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (n.getId() == id) return text(n.getNotification());
        }
        return null;
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The posted notifications by their titles. */
    Map<String, Notification> byTitle() {
        Map<String, Notification> posted = new HashMap<>();
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            posted.put(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)),
                    n.getNotification());
        }
        return posted;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
