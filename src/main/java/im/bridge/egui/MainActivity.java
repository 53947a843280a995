package im.bridge.egui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the app's own screen (its egui UI, which is not part of this code): the launcher
 * activity only starts the core service.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, BridgeCoreService.class));
    }
}
