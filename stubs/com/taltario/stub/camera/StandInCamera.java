// Stand-in for the camera itself: its HTTP CGI (Config.cgi, devinfo, streamer, upload, DCIM files) and its TCP event socket, on loopback.
package com.taltario.stub.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A camera on 127.0.0.1 that keeps real state: the settings it is told, an SD card whose photos
 * and recordings are files under {@code root}, the firmware images it receives, and the phones on
 * its event socket. Bodies follow the line counts the app parses; lines end in "\n".
 */
public class StandInCamera {
    private static final String H = "OK";
    private static final int PAGE = 50;

    private final File root;
    private final Map<Integer, String> settings = new HashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private ServerSocket events;
    private final String firmwareVersion = "0.9.20";
    private volatile String occupier = "";
    private long clockDelta;
    private long recordingSince = -1;
    private boolean streaming;
    private int battery = 80;
    private String temperature = "NORMAL";
    private long capacityKb = 8 * 1024 * 1024;
    private String host = "127.0.0.1";

    public StandInCamera(File root) {
        this.root = root;
        new File(root, "Photo").mkdirs();
        new File(root, "Video").mkdirs();
        new File(root, "upload").mkdirs();
    }

    /** Listens on the given loopback ports; 0 takes a free one. */
    public StandInCamera start(int httpPort, int eventPort) throws IOException {
        return start(host, httpPort, eventPort);
    }

    /** Listens on one loopback address (any of 127.0.0.0/8), so several cameras can each have port 80. */
    public StandInCamera start(String loopbackAddress, int httpPort, int eventPort) throws IOException {
        host = loopbackAddress;
        InetAddress loopback = InetAddress.getByName(host);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        events = new ServerSocket(eventPort, 5, loopback);
        Thread acceptor = new Thread(this::accept, "stand-in camera events");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        http.stop(0);
        events.close();
        dropClients();
    }

    /** The base URL the app builds its CGI and file URLs from. */
    public URL url() throws IOException {
        return new URL("http", host, http.getAddress().getPort(), "");
    }

    public int eventPort() {
        return events.getLocalPort();
    }

    public File root() {
        return root;
    }

    /** The last value the app set on a property. */
    public synchronized String setting(int property) {
        return settings.get(property);
    }

    public void setBattery(int level) {
        battery = level;
    }

    /** NORMAL, OVER or STOP. */
    public void setTemperature(String state) {
        temperature = state;
    }

    /** Whether a phone has finished the event socket's handshake. */
    public boolean hasPhone() {
        for (Client c : clients) {
            if (c.token != null) {
                return true;
            }
        }
        return false;
    }

    /** Sends one "cmd:value" event to every phone that finished the handshake. */
    public void pushEvent(String event) {
        for (Client c : clients) {
            if (c.token != null) {
                c.write(event);
            }
        }
    }

    /** Whether a recording is running (set 12). */
    public synchronized boolean isRecording() {
        return recordingSince >= 0;
    }

    /** Whether the app has the preview stream running (streamer?start). */
    public synchronized boolean isStreaming() {
        return streaming;
    }

    /** Sets the card's size in KB (the card's free space is this less the files on it). */
    public synchronized void setCapacityKb(long kb) {
        capacityKb = kb;
    }

    /** Closes every event socket, as the camera does when it reboots. */
    public void dropClients() {
        for (Client c : clients) {
            c.close();
        }
    }

    /** Breaks every event socket off with a reset, as a lost radio link does: the phone reads an error. */
    public void breakClients() throws IOException {
        for (Client c : clients) {
            c.socket.setSoLinger(true, 0);
            c.close();
        }
    }

    /** The camera's Wi-Fi Direct PIN: the password it was last given (property 88), 12345670 at first. */
    public synchronized String pin() {
        return settings.getOrDefault(88, "12345670");
    }

    /** The phones on the event socket that finished the handshake, by name. */
    public List<String> phones() {
        List<String> names = new ArrayList<>();
        for (Client c : clients) {
            if (c.token != null) {
                names.add(c.token.substring("socket_001_".length()));
            }
        }
        return names;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            if (path.equals("/cgi-bin/Config.cgi")) {
                reply(ex, 200, config(params(query)));
            } else if (path.equals("/cgi-bin/devinfo")) {
                reply(ex, 200, "fwver=" + firmwareVersion + "\n");
            } else if (path.equals("/cgi-bin/streamer")) {
                streaming = query != null && query.startsWith("start");
                reply(ex, 200, H + "\n");
                if (streaming) {
                    pushLater("8889:START", "8889:READY", "8889:PLAY");
                }
            } else if (path.equals("/cgi-bin/upload") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else if (path.startsWith("/file/sdcard/DCIM/")) {
                serveFile(ex, path.substring("/file/sdcard/DCIM/".length()));
            } else {
                reply(ex, 404, "");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
        }
        return map;
    }

    private synchronized String config(Map<String, String> p) throws IOException {
        int property = Integer.parseInt(p.get("property"));
        String value = p.get("value");
        if ("get".equals(p.get("action")) && property != 87) {
            switch (property) {
                case 80: return storage();
                case 81: return lines(7, String.valueOf(battery));
                case 82: return status();
                case 88: return lines(7, occupier.isEmpty() ? "none" : occupier);
                case 94: return lines(8, "ButtonMode:" + settings.getOrDefault(94, "2"));
                case 137: return lines(7, "Temperature:" + temperature);
                default: return lines(7, settings.getOrDefault(property, "0"));
            }
        }
        switch (property) {
            case 12: return record("1".equals(value));
            case 45: return lines(5, newFile("Photo", "capture_", ".jpg", photo(640, 320)).getName());
            case 65: // local wall-clock seconds of the phone
                long local = (long) (Double.parseDouble(value.replace(',', '.')) * 1000);
                clockDelta = local - TimeZone.getDefault().getOffset(System.currentTimeMillis()) - System.currentTimeMillis();
                settings.put(property, value);
                return lines(5, H);
            case 69: return list("Photo", "capture_", value);
            case 71: return list("Video", "video_", value);
            case 83: return delete("Photo", value);
            case 84: return delete("Video", value);
            case 87: // format
                for (String kind : new String[]{"Photo", "Video"}) {
                    for (File f : files(kind)) {
                        f.delete();
                    }
                }
                return lines(4, "OK", H);
            case 91: // reboot: recording and preview stop, the event socket drops
                recordingSince = -1;
                streaming = false;
                dropClients();
                return lines(5, H);
            default:
                settings.put(property, value);
                return lines(5, H);
        }
    }

    /** n filler lines, then the given lines. */
    private static String lines(int n, String... last) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(H).append('\n');
        }
        for (String l : last) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }

    private String status() {
        return lines(9,
                "CAMERA:" + (recordingSince >= 0 ? "RECORDING" : "STANDBY"),
                "STREAM:" + (streaming ? "PREVIEW" : "NONE"),
                "PHOTO_RES:3456",
                "SELFIE_TIMER:" + settings.getOrDefault(62, "0"),
                "POWER_OFF:" + settings.getOrDefault(85, "0"),
                "SERIAL_NUMBER:" + "SI" + Integer.toHexString(root.getAbsolutePath().hashCode()),
                "RECORDING_RES:" + settings.getOrDefault(13, "1"),
                "SUSPEND_TIME:" + settings.getOrDefault(135, "0"));
    }

    private String storage() {
        long usedKb = 0;
        for (String kind : new String[]{"Photo", "Video"}) {
            for (File f : files(kind)) {
                usedKb += (f.length() + 1023) / 1024;
            }
        }
        long percent = (usedKb * 100 + capacityKb - 1) / capacityKb;
        return lines(1, "Filesystem 1K-blocks Used Available Use% Mounted on",
                "/dev/mmcblk0p1 " + capacityKb + " " + usedKb + " " + (capacityKb - usedKb) + " " + percent + "% /sdcard");
    }

    private String record(boolean start) throws IOException {
        if (start && recordingSince < 0) {
            recordingSince = System.currentTimeMillis();
            pushLater("82:RECORDING");
        } else if (!start && recordingSince >= 0) {
            long seconds = (System.currentTimeMillis() - recordingSince) / 1000;
            byte[] data = new byte[(int) (16 * 1024 + 64 * 1024 * seconds)];
            Arrays.fill(data, (byte) 0x5a);
            newFile("Video", "video_", ".mp4", data);
            recordingSince = -1;
            pushLater("82:STOP");
        }
        return lines(5, H);
    }

    /** Names carry the camera clock to the second; a second already taken moves the name back. */
    private File newFile(String kind, String prefix, String ext, byte[] data) throws IOException {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        long t = System.currentTimeMillis() + clockDelta;
        File f;
        while (true) {
            String s = stamp.format(new Date(t));
            f = new File(new File(root, kind), prefix + s + ext);
            if (!new File(new File(root, "Photo"), "capture_" + s + ".jpg").exists()
                    && !new File(new File(root, "Video"), "video_" + s + ".mp4").exists()) {
                break;
            }
            t -= 1000;
        }
        Files.write(f.toPath(), data);
        return f;
    }

    private File[] files(String kind) {
        File[] list = new File(root, kind).listFiles();
        return list == null ? new File[0] : list;
    }

    /** The newest files of a kind older than the cursor name ("0" = from the newest). */
    private String list(String kind, String prefix, String cursor) {
        List<String> names = new ArrayList<>();
        for (File f : files(kind)) {
            String n = f.getName();
            if (n.startsWith(prefix) && ("0".equals(cursor) || n.compareTo(cursor) < 0)) {
                names.add(n);
            }
        }
        names.sort((a, b) -> b.compareTo(a));
        StringBuilder sb = new StringBuilder();
        for (String n : names.subList(0, Math.min(PAGE, names.size()))) {
            sb.append(n).append(':').append(new File(new File(root, kind), n).length()).append('\n');
        }
        return sb.toString();
    }

    private String delete(String kind, String value) {
        for (String name : value.split("@")) {
            new File(new File(root, kind), name).delete();
        }
        return lines(4, "OK", H);
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        String[] parts = rel.split("/");
        if (parts.length == 2 && parts[0].startsWith(".") && parts[1].endsWith("_thumb.jpg")) {
            String base = parts[1].substring(0, parts[1].length() - "_thumb.jpg".length());
            File source = new File(new File(root, parts[0].substring(1)), base + ("Video".equals(parts[0].substring(1)) ? ".mp4" : ".jpg"));
            if (source.exists()) {
                BufferedImage full = source.getName().endsWith(".jpg") ? ImageIO.read(source) : null;
                byte[] thumb = full == null ? photo(160, 80) : scaled(full, 160, 80);
                send(ex, 200, thumb, "image/jpeg");
                return;
            }
        } else if (parts.length == 2 && !parts[1].contains("..")) {
            File f = new File(new File(root, parts[0]), parts[1]);
            if (f.isFile()) {
                send(ex, 200, Files.readAllBytes(f.toPath()), parts[1].endsWith(".jpg") ? "image/jpeg" : "video/mp4");
                return;
            }
        }
        reply(ex, 404, "");
    }

    /** Stores the part named "filename" of a multipart POST under upload/. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String b = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(b))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.contains("name=\"filename\"")) {
                continue;
            }
            String head = part.substring(0, headEnd);
            int fn = head.indexOf("filename=\"");
            String name = head.substring(fn + 10, head.indexOf('"', fn + 10)).replace('/', '_');
            String content = part.substring(headEnd + 4, part.length() - 2);
            try (FileOutputStream out = new FileOutputStream(new File(new File(root, "upload"), name))) {
                out.write(content.getBytes(StandardCharsets.ISO_8859_1));
            }
            reply(ex, 200, H + "\n");
            return;
        }
        reply(ex, 400, "no firmware part\n");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] photo(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3060a0));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return jpeg(img);
    }

    private static byte[] scaled(BufferedImage full, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(full, 0, 0, w, h, null);
        g.dispose();
        return jpeg(img);
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- event socket ----

    private void accept() {
        while (!events.isClosed()) {
            try {
                Client c = new Client(events.accept());
                clients.add(c);
                Thread t = new Thread(c::read, "stand-in camera client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Events go out one per write with a pause, since the app reads each chunk as one message. */
    private void pushLater(String... events) {
        Thread t = new Thread(() -> {
            for (String e : events) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ignored) {
                    return;
                }
                pushEvent(e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private class Client {
        final Socket socket;
        volatile String token;

        Client(Socket socket) {
            this.socket = socket;
        }

        void read() {
            byte[] buf = new byte[1024];
            try (InputStream in = socket.getInputStream()) {
                for (int n; (n = in.read(buf)) != -1; ) {
                    String message = new String(buf, 0, n, StandardCharsets.UTF_8);
                    // The phone answers ACK to events and to the echo; a token gets its echo unless
                    // another phone holds the socket, in which case the camera stays silent.
                    if (token == null && message.startsWith("socket_001_") && heldByOther(message)) {
                        continue;
                    }
                    if (token == null && message.startsWith("socket_001_")) {
                        token = message;
                        occupier = message.substring("socket_001_".length());
                        write(message);
                    }
                }
            } catch (IOException ignored) {
                // closed
            } finally {
                close();
            }
        }

        synchronized void write(String message) {
            try {
                socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                close();
            }
        }

        private boolean heldByOther(String message) {
            for (Client c : clients) {
                if (c != this && c.token != null && !c.token.equalsIgnoreCase(message)) {
                    return true;
                }
            }
            return false;
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Starts a stand-in camera: StandInCamera [dir] [httpPort] [eventPort]. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/stand-in-camera");
        StandInCamera camera = new StandInCamera(dir).start(args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("stand-in camera " + camera.url() + " events 127.0.0.1:" + camera.eventPort() + " files " + dir);
    }
}
