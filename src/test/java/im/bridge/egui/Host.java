package im.bridge.egui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part, as a device plays it: starts the app from its launcher intent. */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<BridgeCoreService> service;

    /** Runs the launcher activity and then the service that it asked to start. */
    BridgeCoreService launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BridgeCoreService.class, start).create().startCommand(0, 1);
        return service.get();
    }

    void destroy() {
        if (service != null) service.destroy();
        service = null;
    }
}
