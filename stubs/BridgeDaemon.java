/*
 * Stand-in for the native core daemon libbridged.so (outside code, not had here), written from how
 * BridgeCoreService calls it. Its "network" is its own event socket: every JSON line that a
 * subscribed client sends is passed to every subscribed client.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BridgeDaemon {

    private static final Pattern AUTH =
            Pattern.compile("\"action\"\\s*:\\s*\"auth\".*\"token\"\\s*:\\s*\"([^\"]*)\"");
    private static final List<Writer> subscribers = new CopyOnWriteArrayList<>();
    private static String token;
    private static File session;

    public static void main(String[] args) throws Exception {
        int port = 0;
        File tokenFile = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--session-file": session = new File(args[i + 1]); break;
                case "--token-file": tokenFile = new File(args[i + 1]); break;
                default: break;   // --unix-socket none
            }
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) hex.append(String.format("%02x", b));
        token = hex.toString();
        Files.write(tokenFile.toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8));

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        log("started on 127.0.0.1:" + port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        // The service's process is gone once standard input closes.
        while (System.in.read() >= 0) { }
        log("stdin closed, exiting");
        System.exit(0);
    }

    private static synchronized void log(String text) {
        System.out.println("bridged: " + text);
        System.out.flush();
    }

    private static String statusEvent() {
        boolean hasJid = false;
        try {
            for (String line : Files.readAllLines(session.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("JID=")) hasJid = true;
            }
        } catch (Exception ignored) { }
        return "{\"type\":\"status\",\"status\":\"" + (hasJid ? "ONLINE" : "NO_PASSWORD") + "\"}";
    }

    private static void send(Writer out, String line) {
        try {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        } catch (Exception e) {
            subscribers.remove(out);
        }
    }

    private static void broadcast(String line) {
        for (Writer out : subscribers) send(out, line);
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream raw = socket.getOutputStream();
            String first = in.readLine();
            if (first == null) return;
            if (first.trim().startsWith("{")) {
                Matcher m = AUTH.matcher(first);
                if (!m.find() || !m.group(1).equals(token)) {
                    log("client refused: wrong token");
                    return;
                }
                Writer out = new OutputStreamWriter(raw, StandardCharsets.UTF_8);
                subscribers.add(out);
                log("client authenticated");
                send(out, statusEvent());
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().startsWith("{")) broadcast(line.trim());
                }
                subscribers.remove(out);
            } else {
                String[] request = first.split(" ");
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) { }
                boolean reconnect = request.length > 1 && "POST".equals(request[0])
                        && "/api/v1/reconnect".equals(request[1]);
                if (reconnect) {
                    log("reconnect");
                    broadcast(statusEvent());
                }
                raw.write(((reconnect ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                raw.flush();
            }
        } catch (Exception ignored) { }
    }
}
