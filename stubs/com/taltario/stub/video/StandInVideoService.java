// Stand-in for the tutorial video feed service: serves the videos of its data file on loopback, in the language asked.
package com.taltario.stub.video;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Holds the feeds of {@code videos.json} in its folder ({@code {"feedName": [video...]}}, each video
 * with its id, source, thumbnail file and {@code localizations} by language tag) and answers
 * {@code GET /feedName?hl=tag} with {@code {"items": [...]}} in the form the app's models read:
 * {@code snippet.localized} holds the title and description of the tag asked (else of its language,
 * else the first one held), thumbnails point at {@code /thumbnails/<file>} on this service, which
 * serves the files of its folder.
 */
public class StandInVideoService {
    private final File dir;
    private HttpServer http;

    public StandInVideoService(File dir) {
        this.dir = dir;
    }

    /** Listens on 127.0.0.1 at the given port; 0 takes a free one. */
    public StandInVideoService start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address of one feed of the data file. */
    public String url(String feed) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + feed;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/thumbnails/")) {
            File file = new File(dir, path.substring("/thumbnails/".length()));
            if (file.isFile() && file.getParentFile().equals(dir)) {
                body = Files.readAllBytes(file.toPath());
                type = "image/png";
            }
        } else {
            JsonObject feeds;
            try (Reader reader = Files.newBufferedReader(new File(dir, "videos.json").toPath(), StandardCharsets.UTF_8)) {
                feeds = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonArray videos = feeds.getAsJsonArray(path.substring(1));
            if (videos != null) {
                body = feed(videos, query(exchange, "hl")).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject feed(JsonArray videos, String languageTag) {
        JsonArray items = new JsonArray();
        for (JsonElement element : videos) {
            JsonObject video = element.getAsJsonObject();
            JsonObject localized = localized(video.getAsJsonObject("localizations"), languageTag);
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", url("thumbnails/" + video.get("thumbnail").getAsString()));
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumbnail);
            thumbnails.add("medium", thumbnail);
            JsonObject snippet = new JsonObject();
            snippet.add("title", localized.get("title"));
            snippet.add("localized", localized);
            snippet.add("thumbnails", thumbnails);
            JsonObject details = new JsonObject();
            details.add("videoId", video.get("id"));
            JsonObject item = new JsonObject();
            item.add("id", video.get("id"));
            item.add("source", video.get("source"));
            item.add("contentDetails", details);
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("items", items);
        return response;
    }

    private static JsonObject localized(JsonObject localizations, String languageTag) {
        if (languageTag != null && localizations.has(languageTag)) {
            return localizations.getAsJsonObject(languageTag);
        }
        String language = languageTag == null ? "" : languageTag.split("-")[0];
        if (localizations.has(language)) {
            return localizations.getAsJsonObject(language);
        }
        return localizations.entrySet().iterator().next().getValue().getAsJsonObject();
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                }
            }
        }
        return null;
    }

    /** Runs on its own: {@code StandInVideoService <folder> <port>}. */
    public static void main(String[] args) throws IOException {
        StandInVideoService service = new StandInVideoService(new File(args[0])).start(Integer.parseInt(args[1]));
        System.out.println(service.url("tutorial") + " " + service.url("tutorial_china"));
    }
}
