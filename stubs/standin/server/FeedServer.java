/*
 * Stand-in for the servers the app asks over the network, which can't be had here: the four social
 * feeds (Facebook, Twitter, Instagram, YouTube), the YouTube embed page, the track look-up that
 * gives cover art and a store link, and the store locator. One small HTTP server on loopback
 * answers them all from the data files in stubs/standin/server/data (read from the working
 * directory, so run it from the project root).
 *
 * Run by hand: java -cp target/classes:<gson jar> standin.server.FeedServer [port]
 */
package standin.server;

import com.alvinor.bravenoutdoor.activities.sidemenu.StoreLocatorActivity;
import com.alvinor.bravenoutdoor.activities.social.YoutubeActivity;
import com.alvinor.bravenoutdoor.classes.AlbumArt;
import com.alvinor.bravenoutdoor.model.youtube.YoutubeParent;
import com.alvinor.bravenoutdoor.model.youtube.YoutubeSub;
import com.alvinor.bravenoutdoor.retrofit.ApiExecutor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paths: /facebook_feeds, /twitter_feeds, /instagram_feeds, /youtube_feeds (feed JSON),
 * /images/NAME.png, /itune_api/?term=SONG (track look-up), /track/ID (store page of a track),
 * /embed/VIDEO_ID (video page), /stores/?lat=LAT&amp;lng=LNG (stores, nearest first).
 */
public class FeedServer {
    static final File DATA = new File("stubs/standin/server/data");
    private static final Gson GSON = new Gson();

    private final HttpServer server;

    private FeedServer(HttpServer server) {
        this.server = server;
    }

    /** A catalogue entry of data/catalogue.json. */
    static class Track {
        int trackId;
        String trackName;
        String artistName;
        String artwork;
    }

    /** A store of data/stores.json, written back as it is read. */
    static class Store {
        String name;
        String address;
        double latitude;
        double longitude;
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static FeedServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FeedServer feeds = new FeedServer(server);
        for (String feed : new String[]{"facebook", "twitter", "instagram", "youtube"}) {
            server.createContext("/" + feed + "_feeds", exchange -> feeds.answer(exchange, "application/json",
                    feeds.read(feed + ".json", exchange).getBytes(StandardCharsets.UTF_8)));
        }
        server.createContext("/images/", feeds::image);
        server.createContext("/itune_api/", feeds::lookUpTrack);
        server.createContext("/track/", feeds::trackPage);
        server.createContext("/embed/", feeds::videoPage);
        server.createContext("/stores", feeds::stores);
        server.start();
        return feeds;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points every address setting of the app at a server on this machine's given port. */
    public static void pointAppAt(int port) {
        String base = "http://127.0.0.1:" + port + "/";
        ApiExecutor.base_url = base;
        AlbumArt.itunes_url = base + "itune_api/?term=";
        YoutubeActivity.video_url = base + "embed/";
        StoreLocatorActivity.store_url = base + "stores/";
    }

    public static void main(String[] args) throws IOException {
        FeedServer feeds = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at http://127.0.0.1:" + feeds.port() + "/");
    }

    /** The address the client used to reach this server, so that the URLs given work on any port. */
    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + port());
    }

    /** A data file, with "{base}" in it replaced by this server's address. */
    private String read(String name, HttpExchange exchange) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base(exchange));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    /** The last part of the path, after the context's prefix. */
    private static String tail(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
    }

    private void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void fail(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = tail(exchange);
        File file = new File(new File(DATA, "images"), name);
        if (!name.matches("[a-z_]+\\.png") || !file.isFile()) {
            fail(exchange, 404);
            return;
        }
        answer(exchange, "image/png", Files.readAllBytes(file.toPath()));
    }

    private List<Track> catalogue(HttpExchange exchange) throws IOException {
        return GSON.fromJson(read("catalogue.json", exchange), new TypeToken<List<Track>>() {}.getType());
    }

    /**
     * Answers {"results":[…]} with every catalogue track whose title contains the term, ignoring
     * case; an empty term finds nothing.
     */
    private void lookUpTrack(HttpExchange exchange) throws IOException {
        String term = query(exchange).getOrDefault("term", "").trim().toLowerCase();
        String base = base(exchange);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Track track : catalogue(exchange)) {
            if (!term.isEmpty() && track.trackName.toLowerCase().contains(term)) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("trackName", track.trackName);
                result.put("artistName", track.artistName);
                result.put("artworkUrl500", base + "/images/" + track.artwork);
                result.put("trackViewUrl", base + "/track/" + track.trackId);
                results.add(result);
            }
        }
        answer(exchange, "application/json", GSON.toJson(Collections.singletonMap("results", results)).getBytes(StandardCharsets.UTF_8));
    }

    private void trackPage(HttpExchange exchange) throws IOException {
        for (Track track : catalogue(exchange)) {
            if (String.valueOf(track.trackId).equals(tail(exchange))) {
                answer(exchange, "text/html; charset=utf-8", ("<html><body><h1>" + track.trackName + "</h1><p>"
                        + track.artistName + "</p><img src=\"/images/" + track.artwork + "\"></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        fail(exchange, 404);
    }

    /** A page with a video player for one video of the YouTube feed. */
    private void videoPage(HttpExchange exchange) throws IOException {
        YoutubeParent feed = GSON.fromJson(read("youtube.json", exchange), YoutubeParent.class);
        for (YoutubeSub video : feed.getItems()) {
            if (video.getId().getVideoId().equals(tail(exchange))) {
                YoutubeSub.Snippet snippet = video.getSnippet();
                answer(exchange, "text/html; charset=utf-8", ("<html><body style=\"margin:0\"><video id=\""
                        + video.getId().getVideoId() + "\" controls width=\"100%\" poster=\""
                        + snippet.getThumbnails().getHigh().getUrl() + "\"></video><h3>" + snippet.getTitle()
                        + "</h3><p>" + snippet.getDescription() + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        fail(exchange, 404);
    }

    /** Answers {"stores":[…]}, nearest to lat/lng first; a missing or bad position gets 400. */
    private void stores(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        double lat, lng;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lng = Double.parseDouble(query.get("lng"));
        } catch (NullPointerException | NumberFormatException e) {
            fail(exchange, 400);
            return;
        }
        List<Store> stores = GSON.fromJson(read("stores.json", exchange), new TypeToken<List<Store>>() {}.getType());
        stores.sort(Comparator.comparingDouble(store -> distanceKm(lat, lng, store.latitude, store.longitude)));
        answer(exchange, "application/json", GSON.toJson(Collections.singletonMap("stores", stores)).getBytes(StandardCharsets.UTF_8));
    }

    /** Great-circle distance (haversine). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
