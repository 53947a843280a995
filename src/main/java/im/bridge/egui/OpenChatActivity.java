package im.bridge.egui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Прозрачный трамплин из уведомления: сохраняет в файл, какой чат открыть,
 * и запускает приложение.
 */
public class OpenChatActivity extends Activity {

    public static final String EXTRA_JID = "im.bridge.egui.JID";
    public static final String EXTRA_THREAD = "im.bridge.egui.THREAD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1) Сохраняем запрос о чате в файл «JID\tTHREAD».
        Intent in = getIntent();
        String jid = in != null ? in.getStringExtra(EXTRA_JID) : null;
        String thread = in != null ? in.getStringExtra(EXTRA_THREAD) : null;
        if (jid != null && !jid.isEmpty()) {
            // Record is JID, a tab, then the thread, or empty when there is no thread. Each tap
            // overwrites the previous request.
            String record = jid + "\t" + (thread == null ? "" : thread);
            try (FileOutputStream out = new FileOutputStream(
                    new File(getFilesDir(), "open_chat_request"))) {
                out.write(record.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Нет файла — нет «открыть конкретный чат», но сам тап всё равно
                // выводит в приложение (ветка ниже).
            }
        }

        // 2) Запускаем приложение и закрываемся.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The app is launched even without a JID, so a tap always opens it.
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        finish();
        // No transition animation, so the trampoline stays invisible.
        overridePendingTransition(0, 0);
    }
}
