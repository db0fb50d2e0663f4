/*
 * Runs an embedded HTTP server that answers each request with a Mapbox GL style JSON document.
 * serve picks a provider from the request path. For osm, google and jalberix it builds a style in
 * memory from the nested MapBoxStyle, Source and Layer builders and serializes it with Gson. For
 * mapbox it fetches the hosted style over HTTP and can splice an extra raster overlay into the
 * fetched JSON. main parses arguments and configures logback before constructing the server,
 * because the private constructor starts listening and logging at once.
 */
package com.jalberix.mapbox;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mapbox styles server
 */
public class MapBoxStyleServer extends NanoHTTPD {
    private static final Logger logger = LoggerFactory.getLogger(MapBoxStyleServer.class);
    /**
     * Two %s slots: the style id, then the access token, both URL-encoded by serve before
     * formatting.
     */
    private static String MAP_BOX_STYLE_URL = "https://api.mapbox.com/styles/v1/mapbox/%s?access_token=%s";


    /**
     * The {z}, {x} and {y} placeholders stay literal so the map client fills them per tile.
     */
    private static String OSM_TILE_URL = "http://a.tile.openstreetmap.org/{z}/{x}/{y}.png";

    //x ={x}&y={y}&z={z} for google map
    private static String GOOGLE_TILE_URL = "https://mts.google.com/vt/lyrs=%s&hl=%s&x={x}&y={y}&z={z}";

    /**
     * Keys of the map built by parseArgs, also matched after -D on the command line.
     */
    private static final String BIND_PORT = "bindPort";
    private static final String BIND_ADDRESS = "bindAddress";
    private static final String LOGBACK_CONFIG_PATH = "logbackConfigPath";

    /**
     * Listens on port 4247 and starts immediately; the false argument makes the listener a
     * non-daemon thread, so the JVM stays alive.
     */
    public MapBoxStyleServer() throws IOException {
        super(4247);
        start(SOCKET_READ_TIMEOUT, false);
    }

    /**
     * Integer.valueOf cannot fail here, because parseArgs stores either the default 8080 or a port
     * it already parsed as an int.
     */
    private MapBoxStyleServer(Map<String, String> params) throws IOException {
        super(params.get(BIND_ADDRESS), Integer.valueOf(params.get(BIND_PORT)));
        logger.info("Starting server at " + params.get(BIND_ADDRESS) + ":" + Integer.valueOf(params.get(BIND_PORT)));
        start(SOCKET_READ_TIMEOUT, false);
        logger.info("Server started");

    }

    // Query parameters used: d, bgu, uid, isid, bu, sid, mat, avl_render
    @Override
    public Response serve(IHTTPSession session) {
        logger.info("New request from " + session.getRemoteHostName() + " " + session.getRemoteIpAddress() + " with uri=" + session.getUri() + " params=" + session.getQueryParameterString());
        String uri = session.getUri();

        // Strips one leading slash so the split does not produce an empty first segment.
        if (uri.startsWith("/")) uri = uri.replaceFirst("/", "");

        // Limit -1 keeps trailing empty segments, so "osm/" gives ["osm", ""]. split always
        // returns at least one element, so the size check below always passes.
        List<String> pathSegment = Arrays.asList(uri.split("/", -1));

        if (pathSegment.size() > 0) {
            String mapType = pathSegment.get(0);
            // If no segment matches, mapType stays the first segment at index 0, so an unknown
            // path falls through to the error reply.
            int mapTypeIndex = 0;

            // the last known provider segment in the path wins
            for (int i = 0; i < pathSegment.size(); i++) {
                String segment = pathSegment.get(i);
                if (segment.equals("jalberix") || segment.equals("osm") || segment.equals("google") || segment.equals("mapbox")) {
                    mapType = segment;
                    mapTypeIndex = i;
                }
            }
            // Re-bases the list so index 0 is the provider and later indices are its arguments;
            // "tiles/google/s/de" becomes ["google", "s", "de"].
            pathSegment = pathSegment.subList(mapTypeIndex, pathSegment.size());

            // Raster providers get a locally built style and need no outbound request.
            if (mapType.equals("jalberix") || mapType.equals("osm") || mapType.equals("google")) {
                Gson gson = new Gson();
                MapBoxStyle mapBoxStyle = buildRasterMapboxStyle(mapType, pathSegment, session);
                return newFixedLengthResponse(gson.toJson(mapBoxStyle));
            } else if (mapType.equals("mapbox")) {
                try {
                    // Default style id when the path has none: "mapbox" alone uses streets-v9,
                    // while "mapbox/dark-v9" uses dark-v9.
                    String mapBoxStyle = "streets-v9";
                    if (pathSegment.size() > 1) {
                        mapBoxStyle = pathSegment.get(1);
                    }

                    // The fetch is synchronous: execute blocks the NanoHTTPD request thread until
                    // the hosted style arrives.
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(String.format(MAP_BOX_STYLE_URL, encodeUrlComponent(mapBoxStyle), encodeUrlComponent(session.getParms().get("mat"))))
                            .build();
                    okhttp3.Response response = okHttpClient.newCall(request).execute();
                    String mapStyle = response.body().string();
                    // Only the presence of avl_render matters; its value is never read.
                    if (session.getParms().containsKey("avl_render")) {
                        mapStyle = addRenderLayerToMapbox(mapStyle, session.getParms().get("bu"), session.getParms().get("sid"));
                    }
                    return newFixedLengthResponse(mapStyle);
                } catch (IOException e) {
                    // After an IOException nothing is returned here, so control drops to the
                    // generic error reply.
                    logger.error("IO", e);
                    e.printStackTrace();
                }
            }
        }


        // Reached for unknown providers and for failed mapbox fetches; the body is always
        // {"error":1}.
        return newFixedLengthResponse("{\"error\":" + 1 + "}");
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+". A literal plus is already
     * emitted as %2B, so the replace changes only spaces, giving %20 as paths and queries expect.
     * Null input is returned as null.
     */
    private static String encodeUrlComponent(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return null;
        }
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Every branch starts with a white background layer, then adds one 256-pixel raster source and
     * a layer with the same id that draws it. The stacking order is therefore background, base
     * tiles, then the optional overlay.
     */
    private MapBoxStyle buildRasterMapboxStyle(String mapType, List<String> pathSegment, IHTTPSession session) {
        MapBoxStyle mapBoxStyle;

        switch (mapType) {

            case "google":
                // Optional segments after the provider: segment 1 is the lyrs value (default m)
                // and segment 2 the hl language (default en), so "google/s/fr" gives lyrs=s and
                // hl=fr.
                String type = pathSegment.size() > 1 ? pathSegment.get(1) : "m";
                String lang = pathSegment.size() > 2 ? pathSegment.get(2) : "en";
                mapBoxStyle = getStyleWithBackgroundColor(mapType, "#ffffff")
                        .addSource(mapType, new Source("raster")
                                .tileSize(256)
                                .addTile(String.format(GOOGLE_TILE_URL, type, lang)
                                ))
                        .addLayer(new Layer(mapType, "raster")
                                .source(mapType)
                                .addPaint("raster-fade-duration", 100));

                break;

            case "osm":
                mapBoxStyle = getStyleWithBackgroundColor(mapType, "#ffffff")
                        .addSource(mapType, new Source("raster")
                                .tileSize(256)
                                .addTile(OSM_TILE_URL
                                ))
                        .addLayer(new Layer(mapType, "raster")
                                .source(mapType)
                                .addPaint("raster-fade-duration", 100));
                break;

            // Reached only for jalberix, because serve calls this method just for the three raster
            // providers; the tile URL parts come from the d, bgu, uid and isid query parameters.
            default:
                mapBoxStyle = getStyleWithBackgroundColor(mapType, "#ffffff")
                        .addSource(mapType, new Source("raster")
                                .tileSize(256)
                                .addTile(getJalberixTilesUrl(
                                        session.getParms().get("d"),
                                        session.getParms().get("bgu"),
                                        session.getParms().get("uid"),
                                        session.getParms().get("isid")
                                )))
                        .addLayer(new Layer(mapType, "raster")
                                .source(mapType)
                                .addPaint("raster-fade-duration", 100));
                break;
        }

        // Added after the base layer, so the overlay draws above the base tiles.
        if (session.getParms().containsKey("avl_render")) {
            mapBoxStyle.addSource("avl_render", new Source("raster")
                    .tileSize(256)
                    .addTile(getJalberixRenderTilesUrl(
                            session.getParms().get("bu"),
                            session.getParms().get("sid")
                    )))
                    .addLayer(
                            new Layer("avl_render", "raster")
                                    .source("avl_render")
                                    .addPaint("raster-fade-duration", 100)
                    );
        }

        return mapBoxStyle;
    }

    /**
     * Adds the avl_render source only when the fetched style has a sources object and a layers
     * array. Its layer is appended last, so it draws above every hosted layer. JSON of any other
     * shape comes back re-serialized but otherwise unchanged.
     */
    private String addRenderLayerToMapbox(String mapBoxJson, String bu, String sid) {
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(mapBoxJson);
        if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("sources")
                && jsonElement.getAsJsonObject().has("layers")
                && jsonElement.getAsJsonObject().get("sources").isJsonObject()
                && jsonElement.getAsJsonObject().get("layers").isJsonArray()) {
            Gson gson = new Gson();

            // toJsonTree gives the same shape the raster branch produces, and Gson leaves out null
            // fields by default.
            jsonElement.getAsJsonObject().get("sources").getAsJsonObject()
                    .add("avl_render", gson.toJsonTree(new Source("raster")
                            .tileSize(256)
                            .addTile(getJalberixRenderTilesUrl(
                                    bu,
                                    sid
                            ))));

            jsonElement.getAsJsonObject().get("layers").getAsJsonArray()
                    .add(gson.toJsonTree(new Layer("avl_render", "raster")
                                    .source("avl_render")
                                    .addPaint("raster-fade-duration", 100)
                            )
                    );

        }
        return jsonElement.toString();
    }

    private String getJalberixTilesUrl(String density, String bgu, String uid, String isid) {
        String url = String.format(Locale.US, "%s/gis_render/{x}_{y}_{z}/%s/tile.png?density=%s&f=512", bgu, uid, density);
        if (isid != null)
            url += "&sid=" + isid;
        return url;
    }

    private String getJalberixRenderTilesUrl(String bu, String sid) {
        // A fresh random int goes into the path on every call, so each response carries a
        // different overlay URL prefix; the int may be negative, as in adfurl-42.
        return String.format(Locale.US, "%s/adfurl%d/avl_render/{x}_{y}_{z}/%s.png", bu, new Random().nextInt(), sid);
    }

    /**
     * Common starting point: a named version-8 style whose first layer is a solid background of
     * the given color.
     */
    private static MapBoxStyle getStyleWithBackgroundColor(String styleNme, String backgroundColor) {
        return new MapBoxStyle(styleNme)
                .addLayer(new Layer("background", "background")
                        .addPaint("background-color", backgroundColor));
    }

    /**
     * Logging is configured before the server exists, so the constructor's messages reach the
     * chosen appenders. main returns once start does, and the non-daemon listener keeps the
     * process running.
     */
    public static void main(String[] args) {
        try {
            Map<String, String> params = parseArgs(args);
            configLogger(params);
            new MapBoxStyleServer(params);
        } catch (IOException e) {
            logger.error("Main", e);
            e.printStackTrace();
        }
    }

    /**
     * Starts from defaults (port 8080, all interfaces, logback.xml) and overrides each one from an
     * argument such as -DbindPort=9000. The match is by prefix, and when an argument repeats, the
     * last one wins. Only the text between the first and second "=" is kept. A non-numeric port is
     * logged and leaves the earlier value.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> params = new HashMap<>();
        params.put(BIND_PORT, String.valueOf(8080));
        params.put(BIND_ADDRESS, "0.0.0.0");
        params.put(LOGBACK_CONFIG_PATH, "logback.xml");

        if (args != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                for (String arg : args) {
                    if (arg.startsWith("-D" + entry.getKey()) && arg.contains("=") && arg.split("=").length > 1) {
                        if (entry.getKey().equals(BIND_PORT))
                            try {
                                int p = Integer.valueOf(arg.split("=")[1]);
                                // setValue writes through to the map and adds no keys, so changing
                                // entries during the iteration is allowed.
                                entry.setValue(String.valueOf(p));
                            } catch (NumberFormatException e) {
                                logger.warn("", e);
                            }
                        else
                            entry.setValue(arg.split("=")[1]);

                    }
                }

            }
        }
        return params;
    }

    /**
     * Fallback logging: resets the context, then sends INFO and above to log.txt with timestamp,
     * caller line and method, and to the console with just the thread and message. Each encoder is
     * started before its appender, and each appender before it is attached to root.
     */
    private static void configureLogBackDirectly() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();

        PatternLayoutEncoder encoderFile = new PatternLayoutEncoder();
        encoderFile.setContext(lc);
        encoderFile.setPattern("%date{ISO8601} [%thread] %-5level %logger{36}[%L:%M] - %msg%n");
        encoderFile.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(lc);
        fileAppender.setFile("log.txt");
        fileAppender.setEncoder(encoderFile);
        fileAppender.start();

        PatternLayoutEncoder encoderConsole = new PatternLayoutEncoder();
        encoderConsole.setContext(lc);
        encoderConsole.setPattern("[%thread] %msg%n");
        encoderConsole.start();
        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setContext(lc);
        consoleAppender.setEncoder(encoderConsole);
        consoleAppender.start();


        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        root.addAppender(fileAppender);
        root.addAppender(consoleAppender);
    }

    /**
     * Replaces the current logback setup with the given file; if Joran rejects the file, the
     * built-in setup is used instead.
     */
    private static void configLogbackFromConfigFile(File logBackConfig) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(lc);
        try {
            configurator.doConfigure(logBackConfig);
        } catch (JoranException je) {
            logger.warn("", je);
            configureLogBackDirectly();
        }
    }

    /**
     * Lookup order: the path from -DlogbackConfigPath, then logback.xml in the working directory,
     * then the built-in configuration.
     */
    private static void configLogger(Map<String, String> params) {
        File logBackConfig = new File(params.get(LOGBACK_CONFIG_PATH));
        if (logBackConfig.exists()) {
            configLogbackFromConfigFile(logBackConfig);
        } else {
            logBackConfig = new File("logback.xml");
            if (logBackConfig.exists()) {
                configLogbackFromConfigFile(logBackConfig);
            } else configureLogBackDirectly();
        }
    }

    /**
     * Gson serializes this as one style layer; unset fields stay null and are left out, so the
     * background layer has no source key.
     */
    private static class Layer {
        private String id;
        private String type;
        private String source;
        private Map<String, Object> paint;

        private Layer(String id, String type) {
            this.id = id;
            this.type = type;
        }

        private Layer source(String source) {
            this.source = source;
            return this;
        }

        /**
         * paint is created on first use, so layers without paint properties leave it out of the
         * JSON.
         */
        private Layer addPaint(String key, Object value) {
            if (paint == null) {
                paint = new HashMap<>();
            }
            paint.put(key, value);
            return this;
        }
    }

    /**
     * One style source; tiles holds URL templates in the order they are added.
     */
    private static class Source {
        private String type;
        private Integer tileSize;
        private List<String> tiles;

        private Source(String type) {
            this.type = type;
        }

        private Source tileSize(int tileSize) {
            this.tileSize = tileSize;
            return this;
        }

        private Source addTile(String tile) {
            if (tiles == null) {
                tiles = new ArrayList<>();
            }
            tiles.add(tile);
            return this;
        }

    }

    /**
     * Root of the generated style JSON, with version always 8. sources is keyed by source id, so a
     * second addSource with the same key replaces the first.
     */
    private static class MapBoxStyle {
        private int version = 8;
        private String name;
        private Map<String, Source> sources;
        private List<Layer> layers;

        private MapBoxStyle(String name) {
            this.name = name;
        }

        private MapBoxStyle addSource(String key, Source source) {
            if (sources == null) sources = new HashMap<>();
            sources.put(key, source);
            return this;
        }

        /**
         * Layers are drawn in list order, so the order of addLayer calls sets the stacking.
         */
        private MapBoxStyle addLayer(Layer layer) {
            if (layers == null) layers = new ArrayList<>();
            layers.add(layer);
            return this;
        }
    }
}
