/*
 * Starts the style server in this JVM once for the class on a free local port and checks, over
 * real HTTP, the map style JSON it serves for each path: the raster style, the typed and
 * language-specific style, the tiled render style with and without its extra render source, and
 * the error answer for an unknown path.
 */
package com.jalberix.mapbox;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapBoxStyleServerTest {
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding to port 0 picks a free port; the socket is closed so the server can bind the
        // same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Settings go to main as -D style arguments, with the loopback address keeping the server
        // local.
        MapBoxStyleServer.main(new String[]{"-DbindPort=" + port, "-DbindAddress=127.0.0.1"});
    }

    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // getInputStream throws for an error status, so a test passing through here also shows the
        // server answered with a success status.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject style(String path) throws Exception {
        return new JsonParser().parse(get(path)).getAsJsonObject();
    }

    private static String tile(JsonObject style, String source) {
        // The first tile URL of the named source.
        return style.getAsJsonObject("sources").getAsJsonObject(source).getAsJsonArray("tiles").get(0).getAsString();
    }

    @Test
    public void osmStyleIsRasterOverOsmTiles() throws Exception {
        JsonObject style = style("/osm");
        assertEquals(8, style.get("version").getAsInt());
        assertEquals("raster", style.getAsJsonObject("sources").getAsJsonObject("osm").get("type").getAsString());
        assertEquals("http://a.tile.openstreetmap.org/{z}/{x}/{y}.png", tile(style, "osm"));
        assertEquals("background", style.getAsJsonArray("layers").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void googleStyleTakesTypeAndLanguageFromThePath() throws Exception {
        assertEquals("https://mts.google.com/vt/lyrs=s&hl=de&x={x}&y={y}&z={z}", tile(style("/google/s/de"), "google"));
        // Without type and language the defaults m and en are used, and a segment before google in
        // the path is accepted.
        assertEquals("https://mts.google.com/vt/lyrs=m&hl=en&x={x}&y={y}&z={z}", tile(style("/prefix/google"), "google"));
    }

    @Test
    public void jalberixStyleBuildsTheGisRenderUrlAndRenderLayer() throws Exception {
        JsonObject plain = style("/jalberix?d=2&bgu=http://gis.example&uid=7&isid=abc");
        assertEquals("http://gis.example/gis_render/{x}_{y}_{z}/7/tile.png?density=2&f=512&sid=abc", tile(plain, "jalberix"));
        // Without avl_render there is a single tile source, and the isid value is appended to its
        // URL as sid.
        assertFalse(plain.getAsJsonObject("sources").has("avl_render"));

        JsonObject rendered = style("/jalberix?d=1&bgu=http://gis.example&uid=7&avl_render=1&bu=http://srv&sid=s1");
        assertEquals("http://gis.example/gis_render/{x}_{y}_{z}/7/tile.png?density=1&f=512", tile(rendered, "jalberix"));
        // With avl_render=1 the sid leaves the tile URL and goes into a second source built from
        // bu, and the style has three layers.
        assertTrue(tile(rendered, "avl_render").matches("http://srv/adfurl-?\\d+/avl_render/\\{x}_\\{y}_\\{z}/s1\\.png"));
        assertEquals(3, rendered.getAsJsonArray("layers").size());
    }

    @Test
    public void unknownPathAnswersError() throws Exception {
        // An unknown path gets a JSON error object as its body.
        assertEquals("{\"error\":1}", get("/nothing/here"));
    }
}
