// Stand-in for Facebook's servers: a local user, what is posted to it (photos, videos, live videos, comments,
// reactions), an answer to each Graph request computed from that state, and the loopback host the network check probes.
package com.taltario.stub.facebook;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInFacebook {
    /** How the next sign-in ends. */
    public enum LoginAnswer { ACCEPT, CANCEL, CONNECTION_FAILURE, ERROR }

    /** Told the bytes sent of an upload; false stops it (the task was cancelled). */
    public interface Progress {
        boolean sent(long current, long max);
    }

    private static final Object lock = new Object();
    private static final Pattern FIELD = Pattern.compile("([a-z_]+)((?:\\.[a-z]+\\([^)]*\\))*)");
    private static final Pattern MODIFIER = Pattern.compile("\\.([a-z]+)\\(([^)]*)\\)");

    private static String userId = "100001";
    private static String userName = "Local User";
    private static String userEmail = "local.user@localhost";
    private static String streamBase = "rtmp://127.0.0.1:1935/rtmp/";
    private static LoginAnswer nextLogin = LoginAnswer.ACCEPT;
    private static final Set<String> declined = new HashSet<>();
    private static final Set<String> granted = new HashSet<>();
    private static final Set<String> validTokens = new HashSet<>();
    private static FacebookRequestError nextError;
    private static String nextErrorPath;
    private static final List<String> requests = new ArrayList<>();
    private static long uploadPaceMs;
    private static long lastId = 900000;
    private static final Map<String, JSONObject> nodes = new LinkedHashMap<>();
    private static final List<JSONObject> groups = new ArrayList<>();
    private static final List<JSONObject> pages = new ArrayList<>();
    private static final List<JSONObject> events = new ArrayList<>();
    private static final Map<String, List<JSONObject>> comments = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> reactions = new LinkedHashMap<>();
    private static HttpServer server;

    private StandInFacebook() {
    }

    // ---- the loopback host: the network check's page (answers 204) and profile pictures

    /** Starts the loopback host on port (0 = a free one) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/generate_204", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/picture/", exchange -> {
            byte[] png = picture(exchange.getRequestURI().getPath().hashCode());
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the loopback host: the network check then finds no network. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized String url() {
        return "http://127.0.0.1:" + (server == null ? 0 : server.getAddress().getPort());
    }

    private static byte[] picture(int seed) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Every pixel gets the same colour, taken from the hash of the request path, so
                // each picture is a plain 8 by 8 square; Facebook serves the person's actual
                // profile photo.
                image.setRGB(x, y, 0x3b5998 ^ (seed & 0x7f7f7f));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- test and run settings

    /** Forgets everything: signed out, nothing posted, no groups, pages or events; the next sign-in is accepted. */
    public static void reset() {
        synchronized (lock) {
            nextLogin = LoginAnswer.ACCEPT;
            declined.clear();
            granted.clear();
            validTokens.clear();
            nextError = null;
            requests.clear();
            uploadPaceMs = 0;
            nodes.clear();
            groups.clear();
            pages.clear();
            events.clear();
            comments.clear();
            reactions.clear();
        }
        AccessToken.setCurrentAccessToken(null);
    }

    public static void setUser(String id, String name, String email) {
        synchronized (lock) {
            userId = id;
            userName = name;
            userEmail = email;
        }
    }

    public static String userId() {
        synchronized (lock) {
            return userId;
        }
    }

    public static void setNextLogin(LoginAnswer answer) {
        synchronized (lock) {
            nextLogin = answer;
        }
    }

    /** The user declines these permissions when asked for them. */
    public static void decline(String... permissions) {
        synchronized (lock) {
            declined.addAll(java.util.Arrays.asList(permissions));
        }
    }

    /** The next Graph request whose path holds pathPart is answered with this error. */
    public static void failNext(String pathPart, int code, String message) {
        synchronized (lock) {
            nextErrorPath = pathPart;
            nextError = new FacebookRequestError(code, message);
        }
    }

    /** The Graph requests answered so far ("GET me", "POST me/photos"...), oldest first. */
    public static List<String> requests() {
        synchronized (lock) {
            return new ArrayList<>(requests);
        }
    }

    /** Milliseconds the upload of each 16 KB takes. */
    public static void setUploadPace(long milliseconds) {
        synchronized (lock) {
            uploadPaceMs = milliseconds;
        }
    }

    /** Where live videos are streamed to (rtmp on this machine). */
    public static void setStreamBase(String base) {
        synchronized (lock) {
            streamBase = base;
        }
    }

    public static void addGroup(String id, String name) throws JSONException {
        synchronized (lock) {
            groups.add(object(id).put("name", name));
        }
    }

    public static void addPage(String id, String name, String category, String pageToken) throws JSONException {
        synchronized (lock) {
            pages.add(object(id).put("name", name).put("category", category).put("access_token", pageToken));
        }
    }

    public static void addEvent(String id, String name, String description) throws JSONException {
        synchronized (lock) {
            events.add(object(id).put("name", name).put("description", description));
        }
    }

    /** Someone comments on a live video. */
    public static void comment(String videoId, String fromId, String fromName, String message) throws JSONException {
        synchronized (lock) {
            list(comments, videoId).add(object(newId()).put("message", message).put("created_time", time(new Date()))
                    .put("from", object(fromId).put("name", fromName)).put("time", System.currentTimeMillis() / 1000));
        }
    }

    /** Someone reacts to a live video (type LIKE, LOVE, HAHA, ANGRY...). */
    public static void react(String videoId, String fromId, String fromName, String type) throws JSONException {
        synchronized (lock) {
            list(reactions, videoId).add(object(fromId).put("name", fromName).put("pic_small", pictureUrl(fromId))
                    .put("type", type).put("time", System.currentTimeMillis() / 1000));
        }
    }

    /** Viewers of a live video: now watching and in all. */
    public static void watch(String videoId, int liveViews, int totalViews) throws JSONException {
        synchronized (lock) {
            JSONObject video = nodes.get(videoId);
            if (video != null) {
                video.put("live_views", liveViews).put("total_views", totalViews);
            }
        }
    }

    /** What was posted (photos, videos, live videos), oldest first. */
    public static List<JSONObject> posts() {
        synchronized (lock) {
            List<JSONObject> copies = new ArrayList<>();
            for (JSONObject node : nodes.values()) {
                copies.add(copy(node));
            }
            return copies;
        }
    }

    // ---- sign-in

    public static LoginAnswer takeLoginAnswer() {
        synchronized (lock) {
            LoginAnswer answer = nextLogin;
            nextLogin = LoginAnswer.ACCEPT;
            return answer;
        }
    }

    /** Issues a token for the local user with what was asked for and not declined. */
    public static AccessToken signIn(Collection<String> permissions) {
        synchronized (lock) {
            for (String permission : permissions) {
                if (!declined.contains(permission)) {
                    granted.add(permission);
                }
            }
            Set<String> refused = new HashSet<>(declined);
            refused.removeAll(granted);
            String token = "local-token-" + newId();
            validTokens.add(token);
            return new AccessToken(token, userId, granted, refused);
        }
    }

    // ---- the Graph

    public static GraphResponse answer(GraphRequest request, Progress progress) {
        Bundle params = new Bundle(request.getParameters());
        String path = request.getGraphPath() == null ? "" : request.getGraphPath();
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.putString(pair.substring(0, eq), pair.substring(eq + 1));
            }
            path = path.substring(0, query);
        }
        path = path.replaceAll("^/+|/+$", "");
        try {
            long size = request.getHttpMethod() == HttpMethod.POST ? upload(request, params, progress) : -1;
            synchronized (lock) {
                requests.add(request.getHttpMethod() + " " + path);
                return new GraphResponse(request, route(request, path, params, size), null);
            }
        } catch (Refused refused) {
            return new GraphResponse(request, null, refused.error);
        } catch (IOException | JSONException e) {
            return new GraphResponse(request, null, new FacebookRequestError(1, e.toString()));
        }
    }

    /** Reads the attached file (a photo, or a video's ParcelFileDescriptor), telling the progress; -1 if none. */
    private static long upload(GraphRequest request, Bundle params, Progress progress) throws IOException, Refused {
        InputStream in = null;
        long max = 0;
        if (request.getAttachment() != null) {
            in = new FileInputStream(request.getAttachment());
            max = request.getAttachment().length();
        } else {
            for (String key : params.keySet()) {
                if (params.get(key) instanceof ParcelFileDescriptor) {
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor) params.get(key);
                    in = new FileInputStream(descriptor.getFileDescriptor());
                    max = descriptor.getStatSize();
                    params.remove(key);
                    break;
                }
            }
        }
        if (in == null) {
            return -1;
        }
        long pace;
        synchronized (lock) {
            pace = uploadPaceMs;
        }
        long sent = 0;
        byte[] buffer = new byte[16 * 1024];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                sent += n;
                if (pace > 0) Thread.sleep(pace);
                if (!progress.sent(sent, Math.max(max, sent))) {
                    throw new Refused(new FacebookRequestError(1, "Upload cancelled."));
                }
            }
        } catch (InterruptedException e) {
            throw new Refused(new FacebookRequestError(1, "Upload cancelled."));
        } finally {
            in.close();
        }
        return sent;
    }

    private static JSONObject route(GraphRequest request, String path, Bundle params, long size) throws Refused, JSONException {
        if (nextError != null && path.contains(nextErrorPath)) {
            FacebookRequestError error = nextError;
            nextError = null;
            throw new Refused(error);
        }
        checkToken(request.getAccessToken(), params.getString("access_token"));
        String[] parts = path.split("/");
        String id = "me".equals(parts[0]) ? userId : parts[0];
        String edge = parts.length > 1 ? parts[1] : null;
        switch (request.getHttpMethod()) {
            case GET:
                if (edge == null) {
                    return userId.equals(id) ? user(params.getString("fields", "id,name")) : fields(node(id), params.getString("fields"));
                }
                if ("comments".equals(edge)) return comments(node(id), params);
                if ("reactions".equals(edge)) return reactions(node(id), params);
                // The width and height are always 200, whatever the request asks for and although
                // the served image is 8 by 8; Facebook's picture edge accepts size parameters and
                // reports the size of the image it returns.
                if ("picture".equals(edge)) return new JSONObject().put("data", new JSONObject().put("url", pictureUrl(id)).put("width", 200).put("height", 200));
                throw unsupported("get", path);
            case POST:
                if (edge == null) {
                    JSONObject video = node(id);
                    if ("true".equals(params.getString("end_live_video"))) video.put("status", "VOD");
                    return object(id);
                }
                // Only the token is checked here, never the granted permissions, so a post
                // succeeds even when the user declined the publishing permission; Facebook refuses
                // such a post with a permission error.
                return post(id, edge, params, size);
            default:
                if ("permissions".equals(edge) && userId.equals(id)) {
                    granted.clear();
                    validTokens.clear();
                    return new JSONObject().put("success", true);
                }
                if (edge == null && nodes.remove(id) != null) {
                    return new JSONObject().put("success", true);
                }
                throw unsupported("delete", path);
        }
    }

    private static void checkToken(AccessToken token, String pageToken) throws Refused {
        if (token == null && pageToken == null) {
            throw new Refused(new FacebookRequestError(104, "An access token is required to request this resource."));
        }
        // Issued tokens never expire: they stay valid until reset() or a DELETE of me/permissions
        // clears them, whereas Facebook's user tokens expire.
        if (token != null && !validTokens.contains(token.getToken())) {
            throw new Refused(new FacebookRequestError(190, "Error validating access token: The user has not authorized application."));
        }
        if (pageToken != null && find(pages, "access_token", pageToken) == null) {
            throw new Refused(new FacebookRequestError(190, "Invalid OAuth access token."));
        }
    }

    private static JSONObject user(String fieldList) throws JSONException {
        JSONObject me = object(userId);
        Matcher field = FIELD.matcher(fieldList);
        while (field.find()) {
            String name = field.group(1);
            Map<String, String> modifiers = new LinkedHashMap<>();
            for (Matcher modifier = MODIFIER.matcher(field.group(2)); modifier.find(); ) {
                modifiers.put(modifier.group(1), modifier.group(2));
            }
            if ("name".equals(name)) me.put("name", userName);
            if ("email".equals(name)) me.put("email", userEmail);
            if ("picture".equals(name)) me.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl(userId))));
            if ("accounts".equals(name)) me.put("accounts", paged(pages, modifiers));
            if ("groups".equals(name)) me.put("groups", paged(groups, modifiers));
            if ("events".equals(name)) me.put("events", paged(events, modifiers));
        }
        return me;
    }

    /** A page of a list: cursors are positions; they are given only while more items follow. */
    private static JSONObject paged(List<JSONObject> items, Map<String, String> modifiers) throws JSONException {
        int limit = modifiers.containsKey("limit") ? Integer.parseInt(modifiers.get("limit")) : 25;
        int from = 0;
        int to;
        if (modifiers.containsKey("after")) {
            from = Integer.parseInt(modifiers.get("after")) + 1;
            to = Math.min(items.size(), from + limit);
        } else if (modifiers.containsKey("before")) {
            to = Math.min(items.size(), Integer.parseInt(modifiers.get("before")));
            from = Math.max(0, to - limit);
        } else {
            to = Math.min(items.size(), limit);
        }
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) {
            data.put(copy(items.get(i)));
        }
        JSONObject paging = new JSONObject();
        if (to < items.size()) {
            paging.put("cursors", new JSONObject().put("before", String.valueOf(from)).put("after", String.valueOf(to - 1)));
        }
        return new JSONObject().put("data", data).put("paging", paging);
    }

    private static JSONObject fields(JSONObject node, String fieldList) throws JSONException {
        if (fieldList == null) return copy(node);
        JSONObject answer = object(node.getString("id"));
        // Names are matched exactly after splitting on commas, so a nested field, a modifier or a
        // space after a comma gives nothing, whereas Facebook parses such field lists.
        for (String field : fieldList.split(",")) {
            if (node.has(field)) answer.put(field, node.get(field));
        }
        return answer;
    }

    private static JSONObject comments(JSONObject video, Bundle params) throws JSONException {
        List<JSONObject> all = list(comments, video.getString("id"));
        JSONArray data = new JSONArray();
        for (JSONObject comment : all) {
            if (within(comment, params)) {
                JSONObject shown = copy(comment);
                shown.remove("time");
                data.put(shown);
            }
        }
        // The order parameter is only echoed in the summary: comments always come back in the
        // order they were added, whereas Facebook sorts them by the requested order.
        return new JSONObject().put("data", data).put("summary", new JSONObject().put("total_count", all.size()).put("order", params.getString("order", "ranked")));
    }

    private static JSONObject reactions(JSONObject video, Bundle params) throws JSONException {
        String type = params.getString("type", "");
        JSONArray data = new JSONArray();
        int total = 0;
        for (JSONObject reaction : list(reactions, video.getString("id"))) {
            if (!type.equals(reaction.getString("type"))) continue;
            total++;
            if (within(reaction, params)) {
                JSONObject shown = copy(reaction);
                shown.remove("time");
                shown.remove("type");
                data.put(shown);
            }
        }
        return new JSONObject().put("data", data).put("summary", new JSONObject().put("total_count", total));
    }

    private static boolean within(JSONObject item, Bundle params) throws JSONException {
        long time = item.getLong("time");
        return time >= Long.parseLong(params.getString("since", "0")) && time <= Long.parseLong(params.getString("until", String.valueOf(Long.MAX_VALUE)));
    }

    /** Posts a photo, a video or a live video to the user's, a group's, a page's or an event's timeline. */
    private static JSONObject post(String owner, String edge, Bundle params, long size) throws Refused, JSONException {
        JSONObject target = userId.equals(owner) ? object(userId).put("name", userName) : null;
        for (List<JSONObject> list : java.util.Arrays.asList(groups, pages, events)) {
            if (target == null) target = find(list, "id", owner);
        }
        if (target == null) throw unsupported("post", owner + "/" + edge);
        if (!"photos".equals(edge) && !"videos".equals(edge) && !"live_videos".equals(edge)) throw unsupported("post", owner + "/" + edge);
        if (!"live_videos".equals(edge) && size < 0) throw new Refused(new FacebookRequestError(324, "Requires upload file"));
        String id = newId();
        JSONObject to = copy(target);
        to.remove("access_token");
        JSONObject node = object(id).put("type", edge).put("to", to).put("from", object(userId).put("name", userName))
                .put("created_time", time(new Date()));
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if ("access_token".equals(key)) continue;
            node.put(key, "privacy".equals(key) ? new JSONObject(String.valueOf(value)) : value);
        }
        if (size >= 0) node.put("size", size);
        if ("live_videos".equals(edge)) {
            node.put("status", "LIVE").put("live_views", 0).put("total_views", 0)
                    .put("stream_url", streamBase + id).put("secure_stream_url", streamBase.replaceFirst("^rtmp:", "rtmps:") + id);
        }
        nodes.put(id, node);
        JSONObject answer = object(id);
        if ("photos".equals(edge)) answer.put("post_id", owner + "_" + id);
        if ("live_videos".equals(edge)) answer.put("stream_url", node.get("stream_url")).put("secure_stream_url", node.get("secure_stream_url"));
        return answer;
    }

    private static JSONObject node(String id) throws Refused {
        JSONObject node = nodes.get(id);
        if (node == null) throw unsupported("get", id);
        return node;
    }

    private static Refused unsupported(String method, String path) {
        return new Refused(new FacebookRequestError(100, "Unsupported " + method + " request. Object with ID '" + path + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation."));
    }

    /** Each object carries its id under "id" and under the blank key the app reads it by. */
    private static JSONObject object(String id) {
        try {
            return new JSONObject().put("id", id).put("", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject item : list) {
            if (value.equals(item.optString(key))) return item;
        }
        return null;
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, String key) {
        List<JSONObject> list = map.get(key);
        if (list == null) map.put(key, list = new ArrayList<>());
        return list;
    }

    private static String newId() {
        return String.valueOf(++lastId);
    }

    private static String pictureUrl(String id) {
        return url() + "/picture/" + id;
    }

    private static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static final class Refused extends Exception {
        final FacebookRequestError error;

        Refused(FacebookRequestError error) {
            super(error.toString());
            this.error = error;
        }
    }
}
