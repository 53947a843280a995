/*
 * Runs a foreground service that starts a native daemon binary, restarts it with growing pauses
 * whenever it exits, and reads its newline-delimited JSON events over a local TCP socket on
 * API_PORT. Two threads started in onCreate share state through volatile fields. The supervisor
 * owns the daemon process and waits on waitLock between restarts. The listener authenticates with
 * the token file the daemon is given and turns status, call and message frames into notifications.
 * onStartCommand and onDestroy steer both threads by setting flags, killing the process and
 * notifying waitLock, and call frames switch the foreground service type so a call can use the
 * microphone.
 */
package im.bridge.egui;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public class BridgeCoreService extends Service {

    private static final String CH_STATUS = "bridge_core";
    private static final String CH_MESSAGES = "bridge_messages";
    private static final String CH_CALLS = "bridge_calls";
    /**
     * STATUS_ID is shared by startForeground and updateStatus, so a status update replaces the
     * text of the foreground notification instead of adding a second one.
     */
    private static final int STATUS_ID = 1;
    private static final int CALL_NOTIF_ID = 77;

    /**
     * These action strings are matched against the intent action in onStartCommand; any other
     * action, or a null intent, only returns START_STICKY.
     */
    public static final String ACTION_CALL_START = "im.bridge.egui.CALL_START";
    public static final String ACTION_CALL_END = "im.bridge.egui.CALL_END";
    /** Push-пробуждение: разбудить ядро и переподключить сеть. */
    public static final String ACTION_PUSH_WAKEUP = "im.bridge.egui.PUSH_WAKEUP";

    public static final String ACTION_RESTART = "im.bridge.egui.RESTART_CORE";
    /**
     * The same port is passed to the daemon as --port and used by the event socket and the
     * reconnect POST.
     */
    static final int API_PORT = 5233;

    /**
     * Written only by the supervisor thread, and read on the main thread by onStartCommand and
     * onDestroy to kill the running process.
     */
    private volatile Process daemon;
    private volatile boolean running;
    /**
     * Set by ACTION_RESTART and cleared at the top of each supervisor loop pass; while set, the
     * next pause is short and the backoff wait is skipped.
     */
    private volatile boolean restartRequested;
    private Thread supervisor;
    private Thread listener;
    /**
     * Guards only the supervisor's backoff wait; notifyAll on it cuts that wait short.
     */
    private final Object waitLock = new Object();
    /**
     * Written by the supervisor before each start and read by the listener thread; it is stored
     * lowercased, so the sender is lowercased before comparing.
     */
    private String ownJid = "";

    /** Частичный WakeLock службы, берётся на время обработки событий. */
    private PowerManager.WakeLock serviceWakeLock;

    /** Поднят ли сейчас микрофонный foreground-тип (идёт звонок). */
    private boolean callMicActive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before applyForegroundType, because the status notification is built
        // on CH_STATUS.
        createChannels();
        // Стартуем как обычный сервис, без микрофонного foreground-типа.
        applyForegroundType(false);
        // Частичный WakeLock: не включает экран, только не даёт CPU уснуть.
        try {
            PowerManager pm =
                    (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                serviceWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "im.bridge.egui:core_service");
                // Not reference counted, so the several timed acquire calls in this class do not
                // build up a count, and the single release in onDestroy frees the lock.
                serviceWakeLock.setReferenceCounted(false);
            }
        } catch (Exception ignored) {}
        // Both thread loops test running, so it must be true before either thread starts.
        running = true;
        supervisor = new Thread(this::superviseDaemon, "bridge-core-supervisor");
        supervisor.start();
        listener = new Thread(this::listenEvents, "bridge-core-events");
        listener.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RESTART.equals(intent.getAction())) {
            // Принудительный рестарт ядра: гасим текущий процесс и сразу поднимаем новый.
            restartRequested = true;
            // Copied to a local because the supervisor may set daemon to null at any moment.
            Process p = daemon;
            if (p != null) p.destroyForcibly();
            // Wakes a supervisor sitting in its backoff wait, so the new daemon starts at once
            // instead of after the pause.
            synchronized (waitLock) { waitLock.notifyAll(); }
        } else if (intent != null && ACTION_CALL_START.equals(intent.getAction())) {
            applyForegroundType(true);   // микрофон вошёл в foregroundServiceType
        } else if (intent != null && ACTION_CALL_END.equals(intent.getAction())) {
            applyForegroundType(false);
        } else if (intent != null && ACTION_PUSH_WAKEUP.equals(intent.getAction())) {
            // Будим службу и разово просим ядро переподключиться.
            try { if (serviceWakeLock != null) serviceWakeLock.acquire(10_000L); } catch (Exception ignored) {}
            synchronized (waitLock) { waitLock.notifyAll(); }   // супервизор проверит ядро
            // The request runs on its own thread because network calls on the main thread throw on
            // Android; if the daemon is not up yet, the failure is ignored.
            new Thread(() -> {
                try {
                    HttpURLConnection c = (HttpURLConnection)
                            new URL("http://127.0.0.1:" + API_PORT + "/api/v1/reconnect")
                                    .openConnection();
                    c.setRequestMethod("POST");
                    c.setConnectTimeout(1500); c.setReadTimeout(1500);
                    // Reading the response code is what actually sends the POST; each timeout is
                    // 1.5 s.
                    c.getResponseCode(); c.disconnect();
                } catch (Exception ignored) {}
            }).start();
        }
        // START_STICKY: Android сам поднимет службу после убийства.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the supervisor returns instead of restarting the daemon killed just
        // below, and the listener stops reconnecting.
        running = false;
        synchronized (waitLock) { waitLock.notifyAll(); }
        Process p = daemon;
        if (p != null) p.destroyForcibly();
        // The interrupts break the supervisor out of waitFor or its wait, and the listener out of
        // its 2 s sleep.
        if (supervisor != null) supervisor.interrupt();
        if (listener != null) listener.interrupt();
        try {
            if (serviceWakeLock != null && serviceWakeLock.isHeld()) serviceWakeLock.release();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // === демон ===

    private void superviseDaemon() {
        File dataDir = getFilesDir();
        File session = new File(dataDir, "bridge_session.cfg");
        File log = new File(dataDir, "core.log");
        // Path of the daemon executable inside the app's native library directory.
        String binary = getApplicationInfo().nativeLibraryDir + "/libbridged.so";
        // Pause before the next start, adjusted after every exit according to how the run ended.
        long backoffMs = 1000;

        while (running) {
            // Cleared before each start, so only a restart request made during this run or its
            // wait affects the next pause.
            restartRequested = false;
            ownJid = readOwnJid(session);   // актуально для каждого (ре)старта
            long started = System.currentTimeMillis();
            int exit = -1;
            try {
                // Удаляем лог, если он стал слишком большим.
                if (log.length() > 512 * 1024) log.delete();

                // The daemon gets the API port, the session file and the token file; the listener
                // later reads that same token file to authenticate.
                ProcessBuilder pb = new ProcessBuilder(
                        binary,
                        "--port", String.valueOf(API_PORT),
                        "--unix-socket", "none",
                        "--session-file", session.getAbsolutePath(),
                        "--token-file", new File(dataDir, "api_token").getAbsolutePath());
                pb.environment().put("HOME", dataDir.getAbsolutePath());
                pb.redirectErrorStream(true);
                // Output is appended, so logs from successive restarts accumulate in one file
                // until the size check removes it.
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
                daemon = pb.start();
                // Blocks until the daemon exits, whether it stops on its own or is killed by
                // destroyForcibly from onStartCommand or onDestroy.
                exit = daemon.waitFor();
            } catch (InterruptedException ie) {
                // onDestroy may have run before pb.start returned, and so missed this process.
                if (!running) { daemon.destroyForcibly(); return; }   // остановили службу
            } catch (Exception e) {
                // A start failure leaves exit at -1, so it counts like a crash and the pause
                // doubles.
                updateStatus("Ошибка запуска ядра: " + e.getMessage());
            }
            // Cleared so that later restart or destroy calls do not try to kill a process that has
            // already ended.
            daemon = null;
            if (!running) return;

            // Example: repeated quick crashes move the pause 1000 → 2000 → 4000 → 8000 → 15000 ms,
            // where it is capped. A clean exit or a restart request sets it to 150, so a crash
            // right after that gives 300. A run longer than 60 s resets it to 1000.
            if (restartRequested || exit == 0) {
                backoffMs = 150;               // явный запрос или штатный выход — поднимаем немедленно
            } else if (System.currentTimeMillis() - started > 60_000) {
                backoffMs = 1000;              // долго проработал — начинаем паузы заново
            } else {
                backoffMs = Math.min(backoffMs * 2, 15_000);
            }
            // Ждём паузу, но пробуждаемся раньше по onStartCommand(RESTART).
            synchronized (waitLock) {
                // Checked under the lock, so a restart request made after the daemon exited skips
                // the wait, and one made during the wait ends it through notifyAll.
                if (!restartRequested && running) {
                    try { waitLock.wait(backoffMs); } catch (InterruptedException ignored) {
                        if (!running) return;
                    }
                }
            }
        }
    }

    // === состояние по событиям с тех же API-сокетов ===

    private String readToken() {
        // Returns the trimmed first line of the token file, or an empty string if the file is
        // missing, empty or unreadable.
        File f = new File(getFilesDir(), "api_token");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line = r.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Takes the first line starting with "JID=", drops that four-character prefix, then trims and
     * lowercases; for example "JID=AbC " gives "abc". A missing file or no such line gives an
     * empty string.
     */
    private static String readOwnJid(File session) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(session), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("JID=")) return line.substring(4).trim().toLowerCase();
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Each attempt connects with a 2 s timeout, reads the token again, sends a single auth line,
     * then passes every received line to handleFrame until the socket closes or the service stops.
     */
    private void listenEvents() {
        while (running) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", API_PORT), 2000);
                String token = readToken();
                // Throwing here drops into the catch below, so a missing token is handled like a
                // failed connection and retried after the sleep.
                if (token.isEmpty()) throw new IllegalStateException("нет токена API");
                s.getOutputStream().write(
                        ("{\"action\":\"auth\",\"token\":\"" + token + "\"}\n")
                                .getBytes(StandardCharsets.UTF_8));
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while (running && (line = r.readLine()) != null) {
                    handleFrame(line);
                }
            } catch (Exception ignored) {
                // демон ещё поднимается или упал — переподключимся ниже
            }
            // Waits 2 s after every disconnect or failure before reconnecting; an interrupt from
            // onDestroy ends the loop.
            try { Thread.sleep(2000); } catch (InterruptedException e) { break; }
        }
    }

    /**
     * Lines that are not valid JSON objects are dropped silently; frames of unknown type fall
     * through every branch and are ignored.
     */
    private void handleFrame(String line) {
        JSONObject o;
        try { o = new JSONObject(line); } catch (Exception e) { return; }
        String type = o.optString("type");

        if ("status".equals(type)) {
            String st = o.optString("status");
            // ONLINE and CONNECTED are matched case-insensitively, while NO_PASSWORD and the ERROR
            // prefix must match exactly; any other non-empty status is shown as it is.
            if ("ONLINE".equalsIgnoreCase(st) || "CONNECTED".equalsIgnoreCase(st)) {
                updateStatus("На связи • Nostr");
            } else if ("NO_PASSWORD".equals(st)) {
                // Ключа/пароля нет — ядро не может авторизоваться.
                updateStatus("Нет ключа или пароля — войдите в приложении");
            } else if (st.startsWith("ERROR")) {
                // For an ERROR status, the error text is searched for the Russian stem of the word
                // "authorization" to pick between an auth message and a reconnect message.
                updateStatus(st.contains("авторизац")
                        ? "Ошибка авторизации: проверьте ключ или пароль"
                        : "Переподключение к сети…");
            } else if (!st.isEmpty()) {
                updateStatus("Сеть: " + st);
            }
        } else if ("call_state".equals(type)) {
            // Держим CPU бодрствующим на время обработки события звонка.
            try { if (serviceWakeLock != null) serviceWakeLock.acquire(5_000L); } catch (Exception ignored) {}
            handleCallState(o);
        } else if ("message".equals(type)) {
            String body = o.optString("body", "");
            // The sender is taken from bareFrom, then from, then falls back to an empty string.
            String fromBare = o.optString("bareFrom", o.optString("from", ""));
            String thread = o.optString("thread_id", "");
            if (body.isEmpty()) return;
            // isNull is true when the key is absent or JSON null, so only frames carrying a real
            // replace_id value are skipped here.
            if (!o.isNull("replace_id")) return;
            // Служебные синхронизационные сообщения — не чат для пользователя.
            if (body.startsWith("__bridge_sync_v1__") || "__bridge_xmpp_sync__".equals(thread)) return;
            String trimmed = body.trim();
            // Заглушки «⏳ …» и незавершённый стриминг не уведомляем.
            if (trimmed.startsWith("\u23F3") || trimmed.endsWith("\u258D")) return;
            // Своё отправленное/отражение не уведомляем.
            if (fromBare.toLowerCase().equals(ownJid) || o.optBoolean("outgoing", false)) return;
            // Пока открыт интерфейс, чат и так виден — уведомление не показываем.
            if (isUiInForeground()) return;
            // Держим CPU бодрствующим на время показа уведомления.
            try { if (serviceWakeLock != null) serviceWakeLock.acquire(5_000L); } catch (Exception ignored) {}
            // The trimmed body is passed on and cleaned further in notifyMessage.
            notifyMessage(fromBare, trimmed, thread);
        }
    }

    /**
     * Обработка состояния звонка: микрофонный foreground-тип и уведомление
     * о входящем звонке.
     */
    private void handleCallState(JSONObject o) {
        String state = o.optString("state");
        String peer = o.optString("peer");

        // Пока звонок активен — держим микрофонный foreground-тип; при завершении снимаем.
        if ("preparing".equals(state) || "calling".equals(state)
                || "connecting".equals(state) || "connected".equals(state)) {
            // callMicActive prevents a fresh startForeground call for every active-state frame of
            // the same call.
            if (!callMicActive) setMicForeground(true);
        } else if ("ended".equals(state)) {
            if (callMicActive) setMicForeground(false);
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if ("incoming".equals(state)) {
            wakeUpScreenForCall();
            // Полноэкранное уведомление ставим, только если UI не на экране.
            if (!isUiInForeground()) {
                // The display name is the part before the first '@', so "bob@server" shows as
                // "bob"; a peer without '@' is shown whole.
                String name = peer.contains("@") ? peer.substring(0, peer.indexOf('@')) : peer;
                // The same PendingIntent serves both the tap and the full-screen launch, opening
                // the peer's chat with an empty thread.
                PendingIntent fs = openChatIntent(peer, "");
                // A fixed id is used so the cancel calls below remove exactly this notification.
                nm.notify(CALL_NOTIF_ID, new Notification.Builder(this, CH_CALLS)
                        .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                        .setContentTitle("\uD83D\uDCDE Входящий звонок").setContentText(name)
                        .setCategory(Notification.CATEGORY_CALL).setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true).setOngoing(true)
                        .setContentIntent(fs).setFullScreenIntent(fs, true)
                        .build());
            }
        } else if ("preparing".equals(state) || "calling".equals(state)
                || "connecting".equals(state) || "connected".equals(state)) {
            // Звонок идёт — уведомление о входящем больше не нужно.
            nm.cancel(CALL_NOTIF_ID);
        } else {
            // Любое другое состояние: гасим уведомление о входящем.
            nm.cancel(CALL_NOTIF_ID);
        }
    }

    /** Разбудить экран при входящем звонке на 20 секунд. */
    @SuppressWarnings("deprecation")
    private void wakeUpScreenForCall() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly
            // after the 20 s timeout releases this new, unreferenced lock.
            int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            pm.newWakeLock(flags, "im.bridge.egui:call_incoming").acquire(20_000L);
        } catch (Exception ignored) {}
    }

    /**
     * Переключает foreground-тип службы между обычным и «звонок» (микрофон).
     * Ошибки игнорируются.
     */
    private void setMicForeground(boolean active) {
        // The flag is set before startForeground, so it reflects the requested state even if the
        // call below throws.
        callMicActive = active;
        Notification n = statusNotification(active ? "Идёт звонок" : "На связи");
        try {
            // On API 34 and above, remoteMessaging stays the base type and the microphone is added
            // during a call. On API 30–33 only the microphone type or 0 is passed, and below API
            // 30 only the flag changes.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(STATUS_ID, n, active
                        ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                          | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                return;
            }
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(STATUS_ID, n, active
                        ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Android 14+: базовый тип remoteMessaging, на звонке добавляются микрофон
     * и камера (если соответствующие разрешения выданы). Если startForeground
     * с такими типами падает — повторяем только с remoteMessaging.
     */
    private void applyForegroundType(boolean active) {
        // Used for the CALL_START and CALL_END intents and at creation, whereas call frames go
        // through setMicForeground, so the two paths show different status texts.
        Notification n = statusNotification(active ? "Звонок активен" : "Подключение…");
        if (Build.VERSION.SDK_INT >= 34) {
            int t = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
            if (active) {
                try {
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        t |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                    }
                    try {
                        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            t |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                        }
                    } catch (Exception ignored) {}
                } catch (Exception ignored) {}
            }
            try {
                startForeground(STATUS_ID, n, t);
            } catch (Exception e) {
                // The retry uses only the base type, so missing microphone or camera permissions
                // do not stop the service from entering the foreground.
                startForeground(STATUS_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            }
        } else {
            // Before API 34, the two-argument form is used and no type is passed.
            startForeground(STATUS_ID, n);  // до 14 типы не передаём
        }
    }

    /**
     * Приложение на переднем плане? Считаем его активным, если его процесс
     * имеет важность IMPORTANCE_FOREGROUND.
     */
    private boolean isUiInForeground() {
        // The first process whose name equals the package name decides the result; a null list or
        // no match gives false, so notifications are then shown.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (!getPackageName().equals(p.processName)) continue;
            return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    // === уведомления ===

    private void createChannels() {
        // All three channels are created on every onCreate; the status channel is low importance,
        // while messages and calls are high importance with vibration.
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel c1 = new NotificationChannel(CH_STATUS, "Фоновая связь",
                NotificationManager.IMPORTANCE_LOW);
        c1.setShowBadge(false);
        nm.createNotificationChannel(c1);
        NotificationChannel c2 = new NotificationChannel(CH_MESSAGES, "Сообщения",
                NotificationManager.IMPORTANCE_HIGH);
        c2.enableVibration(true);   // вести себя как нативный мессенджер — с вибрацией
        nm.createNotificationChannel(c2);
        NotificationChannel c3 = new NotificationChannel(CH_CALLS, "Звонки",
                NotificationManager.IMPORTANCE_HIGH);
        c3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        c3.enableVibration(true);
        nm.createNotificationChannel(c3);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent; if the package has no
     * launch intent, an empty Intent is used instead.
     */
    private PendingIntent openAppIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent();
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification statusNotification(String text) {
        // Ongoing notification on the low-importance channel, used both for startForeground and
        // for later status updates under STATUS_ID.
        return new Notification.Builder(this, CH_STATUS)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Bridge")
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openAppIntent())
                .build();
    }

    /**
     * Re-posting under STATUS_ID changes only the visible text; the foreground service type is
     * left as it is.
     */
    private void updateStatus(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(STATUS_ID, statusNotification(text));
    }

    private PendingIntent openChatIntent(String from, String thread) {
        // The request code is the hash of "from#thread", so different chats get separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras for the same pair.
        Intent intent = new Intent(this, OpenChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(OpenChatActivity.EXTRA_JID, from);
        intent.putExtra(OpenChatActivity.EXTRA_THREAD, thread);
        return PendingIntent.getActivity(this, (from + "#" + thread).hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String sanitizeNotificationBody(String body) {
        if (body == null) return "";
        String trimmed = body.trim();
        if (!trimmed.contains("aesgcm://")) {
            return trimmed;
        }

        String lower = trimmed.toLowerCase();
        boolean isAudio = lower.contains(".m4a")
                || lower.contains(".ogg")
                || lower.contains(".opus")
                || lower.contains(".aac")
                || lower.contains(".wav")
                || lower.contains(".mp3")
                || trimmed.contains("Голосовое сообщение");
        boolean isVideo = lower.contains(".mp4")
                || lower.contains(".mov")
                || lower.contains(".webm")
                || lower.contains(".mkv");
        boolean isImage = lower.contains(".jpg")
                || lower.contains(".jpeg")
                || lower.contains(".png")
                || lower.contains(".webp")
                || lower.contains(".gif")
                || lower.contains(".heic");

        StringBuilder plainText = new StringBuilder();
        // Splits on single spaces, so empty tokens produced by double spaces are skipped by the
        // check below.
        for (String token : trimmed.split(" ")) {
            String clean = token.trim();
            if (clean.isEmpty() || clean.startsWith("aesgcm://")) {
                continue;
            }
            if (plainText.length() > 0) {
                plainText.append(" ");
            }
            plainText.append(clean);
        }

        String visibleText = plainText.toString().trim();
        if (!visibleText.isEmpty()) {
            return visibleText;
        }
        // Labels are checked in order audio, video, image, so a body matching several kinds gets
        // the first matching label.
        if (isAudio) return "🎤 Голосовое сообщение";
        if (isVideo) return "📹 Видеозапись";
        if (isImage) return "📷 Фотография";
        return "📎 Зашифрованный медиафайл";
    }

    private void notifyMessage(String from, String body, String thread) {
        body = sanitizeNotificationBody(body);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The title is the part before '@' or, without '@', the first 16 characters plus an
        // ellipsis when the sender is longer; a 20-character sender shows as 16 characters and
        // "…".
        String title = from.contains("@") ? from.substring(0, from.indexOf('@'))
                : from.length() > 16 ? from.substring(0, 16) + "…" : from;
        // Bodies over 300 characters are cut to 300 and an ellipsis is appended.
        if (body.length() > 300) body = body.substring(0, 300) + "…";
        Notification n = new Notification.Builder(this, CH_MESSAGES)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(openChatIntent(from, thread))
                .build();
        // The low 16 bits of the sender's hash plus 1000 give an id from 1000 to 66535, which
        // stays clear of STATUS_ID and CALL_NOTIF_ID; a new message from the same sender replaces
        // that sender's previous notification.
        nm.notify((from.hashCode() & 0xffff) + 1000, n);
    }
}
