// Stand-in for the Wialon server (which commands trackers and is not rebuilt): answers the calls the app's SDK makes from data.json.
package stub.wialonserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A plain HTTP server on 127.0.0.1 that answers the calls the app's SDK makes from data.json, keeps
 * per-session state (loaded items with their data flags, registered event units), hands out tokens
 * through a plain sign-in page and moves the units a little on every event poll.
 */
public class WialonStandInServer extends NanoHTTPD {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final long EXEC_COMMANDS = 0x1000000L;
    private static final double UNKNOWN = -348201.3876;
    private static final int CLS_USER = 1;
    private static final int CLS_UNIT = 2;
    private static final int CLS_RESOURCE = 3;
    private static final String[] TYPES = {"", "user", "avl_unit", "avl_resource"};
    /** Data flag and the item keys it brings (one table for users, units and resources). */
    private static final Object[][] FLAG_KEYS = {
        {0x1L, "nm", "cls", "id", "mu", "uacl"},
        {0x2L, "prp"},
        {0x8L, "flds"},
        {0x10L, "ugi"},
        {0x80L, "aflds"},
        {0x100L, "uid", "hw", "ph", "ph2", "psw"},
        {0x200L, "cmds"},
        {0x400L, "pos", "lmsg"},
        {0x800L, "mapps"},
        {0x1000L, "sens", "zl"},
        {0x2000L, "cfl", "cnm", "cneh", "cnkb"},
        {0x100000L, "prms"},
        {0x400000L, "pos"},
    };
    private static final String[] SIGN_IN_PARAMS = {"client_id", "access_type", "activation_time", "duration", "redirect_uri"};

    private final Object lock = new Object();
    private final JsonObject data;
    private final JsonObject user;
    private final Map<Long, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, Sess> sessions = new HashMap<>();
    private final Set<String> tokens = new LinkedHashSet<>();
    private final Set<String> revokedTokens = new LinkedHashSet<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long startTime = now();
    private JsonObject lastCommand;

    /** Per-session state: loaded items with their flags, and the units registered for events. */
    private static final class Sess {
        final Map<Long, Long> flags = new LinkedHashMap<>();
        final Map<Long, JsonObject> eventUnits = new LinkedHashMap<>();
    }

    public WialonStandInServer(int port) {
        // Binds to the loopback interface only, so only clients on the same machine reach it,
        // whereas the Wialon server serves remote clients.
        super("127.0.0.1", port);
        data = loadData();
        user = data.getAsJsonObject("user");
        register(user, CLS_USER);
        for (JsonElement e : data.getAsJsonArray("resources")) {
            register(e.getAsJsonObject(), CLS_RESOURCE);
        }
        // Every unit's last position time, and each parameter's change and arrival times, are
        // overwritten with server start minus 60 s, whatever data.json holds; the Wialon server
        // reports the times of the messages trackers really sent.
        long t = startTime - 60;
        for (JsonElement e : data.getAsJsonArray("units")) {
            JsonObject unit = e.getAsJsonObject();
            register(unit, CLS_UNIT);
            unit.getAsJsonObject("pos").addProperty("t", t);
            for (Map.Entry<String, JsonElement> p : unit.getAsJsonObject("prms").entrySet()) {
                p.getValue().getAsJsonObject().addProperty("ct", t);
                p.getValue().getAsJsonObject().addProperty("at", t);
            }
        }
        if (user.has("token")) {
            tokens.add(user.get("token").getAsString());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WialonStandInServer server = new WialonStandInServer(port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Wialon stand-in server at " + server.getBaseUrl() + " (user " + server.getUserName() + ")");
    }

    // ---------------------------------------------------------------- public API for tests

    /** {@code http://127.0.0.1:<port>}, the base URL the SDK's initSession takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public String getUserName() {
        return user.get("nm").getAsString();
    }

    /** Hands out a new token for the data file's user, as the sign-in page does. */
    public String createToken() {
        synchronized (lock) {
            String token = randomHex(36);
            tokens.add(token);
            return token;
        }
    }

    public Set<String> getRevokedTokens() {
        synchronized (lock) {
            return new LinkedHashSet<>(revokedTokens);
        }
    }

    /** Params of the last unit/exec_cmd that succeeded (itemId, commandName, linkType, param, ...), or null. */
    public JsonObject getLastCommand() {
        synchronized (lock) {
            return lastCommand == null ? null : lastCommand.deepCopy();
        }
    }

    /** Custom properties of an item (the user id is 10), as name to value. */
    public Map<String, String> getCustomProperties(long itemId) {
        synchronized (lock) {
            Map<String, String> result = new LinkedHashMap<>();
            JsonObject item = items.get(itemId);
            if (item != null && item.has("prp")) {
                for (Map.Entry<String, JsonElement> e : item.getAsJsonObject("prp").entrySet()) {
                    result.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return result;
        }
    }

    /** The user's mobile apps ({@code mapps}): id to {"id","n","uid","as","cp"}. */
    public JsonObject getMobileApps() {
        synchronized (lock) {
            return user.getAsJsonObject("mapps").deepCopy();
        }
    }

    /** Files stored by file/put, keyed "itemId:path/fileName". */
    public Map<String, byte[]> getUploadedFiles() {
        synchronized (lock) {
            return new LinkedHashMap<>(uploads);
        }
    }

    // ---------------------------------------------------------------- HTTP routing

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession http) {
        String uri = http.getUri();
        Map<String, String> files = new HashMap<>();
        try {
            if (http.getMethod() == Method.POST) {
                http.parseBody(files);
            }
            Map<String, String> q = new HashMap<>();
            for (Map.Entry<String, List<String>> e : http.getParameters().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    q.put(e.getKey(), e.getValue().get(0));
                }
            }
            if (uri.equals("/wialon/ajax.html")) {
                Map<String, String> uploaded = new LinkedHashMap<>();
                for (Map.Entry<String, String> f : files.entrySet()) {
                    if (!f.getKey().equals("postData")) {
                        uploaded.put(new File(q.getOrDefault(f.getKey(), f.getKey())).getName(), f.getValue());
                    }
                }
                return json(ajax(q, uploaded, http));
            } else if (uri.equals("/avl_evts")) {
                return json(pollEvents(q.get("sid")));
            } else if (uri.equals("/gis_geocode")) {
                return json(geocode(q.get("coords")));
            } else if (uri.equals("/login.html")) {
                return signIn(http.getMethod() == Method.POST, q);
            } else if (uri.startsWith("/avl_item_image/")) {
                String[] parts = uri.split("/");
                int size = parts.length > 3 ? parseInt(parts[3], 32) : 32;
                size = q.containsKey("b") ? parseInt(q.get("b"), size) : size;
                return png(Math.max(1, Math.min(size <= 0 ? 32 : size, 512)), colour(parts.length > 2 ? parts[2] : ""));
            } else if (uri.startsWith("/img/")) {
                // Command icons and other /img/ paths likewise give a solid square, hued from the
                // whole path and b pixels wide (32 by default), where the Wialon server sends real
                // images.
                return png(parseInt(q.get("b"), 32), colour(uri));
            } else if (uri.matches("/adfurl\\d+/avl_render/.*")) {
                return png(256, 0x00000000);
            } else if (uri.startsWith("/gis_render/")) {
                return png(256, 0xFFE8E8E0);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
        } catch (Exception e) {
            return json(error(6));
        }
    }

    private JsonElement ajax(Map<String, String> q, Map<String, String> files, IHTTPSession http) {
        String svc = q.getOrDefault("svc", "");
        JsonElement params;
        try {
            String text = q.get("params");
            params = text == null || text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text);
        } catch (RuntimeException e) {
            return error(4);
        }
        String host = http.getHeaders().get("host");
        String base = host == null ? getBaseUrl() : "http://" + host;
        synchronized (lock) {
            if (svc.equals("token/login")) {
                return tokenLogin(obj(params), base);
            } else if (svc.equals("token/update")) {
                return tokenUpdate(obj(params));
            }
            String sid = q.get("sid");
            Sess sess = sid == null ? null : sessions.get(sid);
            if (sess == null) {
                return error(1);
            }
            if (svc.equals("core/logout")) {
                sessions.remove(sid);
                return error(0);
            } else if (svc.equals("core/batch")) {
                JsonArray calls = params.isJsonArray() ? params.getAsJsonArray()
                        : obj(params).has("params") ? obj(params).getAsJsonArray("params") : new JsonArray();
                JsonArray answers = new JsonArray();
                for (JsonElement call : calls) {
                    String sub = str(obj(call), "svc", "");
                    JsonElement p = obj(call).has("params") ? obj(call).get("params") : new JsonObject();
                    answers.add(sub.equals("core/batch") || sub.startsWith("token/") || sub.equals("core/logout")
                            ? error(4) : call(sub, obj(p), sess, base, files));
                }
                return answers;
            }
            return call(svc, obj(params), sess, base, files);
        }
    }

    private JsonElement call(String svc, JsonObject p, Sess sess, String base, Map<String, String> files) {
        switch (svc) {
            case "core/search_items": return searchItems(p);
            case "core/search_item": return searchItem(p);
            case "core/update_data_flags": return updateDataFlags(p, sess);
            case "core/get_hw_types": return hwTypes(p);
            case "core/get_hw_cmds": return hwCommands(p, base);
            case "unit/exec_cmd": return execCommand(p);
            case "file/put": return filePut(p, files);
            case "item/update_custom_property": return updateCustomProperty(p);
            case "user/update_mobile_app": return updateMobileApp(p);
            case "resource/get_unit_drivers": return unitBindings(p, "drivers");
            case "resource/get_unit_trailers": return unitBindings(p, "trailers");
            case "resource/get_zones_by_point": return zonesByPoint(p);
            case "resource/get_zone_data": return zoneData(p);
            case "render/create_zones_layer": return zonesLayer(p);
            case "events/update_units": return updateEventUnits(p, sess);
            case "events/check_updates": return checkUpdates(sess);
            case "unit/get_events": return unitEvents(p);
            default: return error(4);
        }
    }

    // ---------------------------------------------------------------- sign-in, tokens, session

    private Response signIn(boolean post, Map<String, String> q) {
        String error = "";
        if (post) {
            String name = q.getOrDefault("user", "");
            // Only the one user from data.json can sign in, by plain comparison with its password
            // field; any other name or a wrong password redraws the form with an error. The hidden
            // client_id, access_type, activation_time and duration values are carried along but
            // never applied to the token.
            if (name.equals(getUserName()) && q.getOrDefault("password", "").equals(str(user, "password", ""))) {
                String token = createToken();
                String redirect = q.getOrDefault("redirect_uri", "");
                String query = "access_token=" + encode(token) + "&user_name=" + encode(name);
                if (redirect.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body>" + query + "</body></html>");
                }
                Response r = newFixedLengthResponse(Response.Status.lookup(302), MIME_HTML, "");
                r.addHeader("Location", redirect + (redirect.contains("?") ? "&" : "?") + query);
                return r;
            }
            error = "<p class=\"error\">Wrong user name or password</p>";
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title>"
                + "</head><body><h1>Sign in</h1>" + error + "<form method=\"post\" action=\"/login.html\">");
        for (String key : SIGN_IN_PARAMS) {
            html.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(escapeHtml(q.getOrDefault(key, ""))).append("\">");
        }
        html.append("<label>User <input type=\"text\" name=\"user\" value=\"").append(escapeHtml(q.getOrDefault("user", "")))
                .append("\"></label><label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<input type=\"submit\" name=\"sign_in\" value=\"Sign in\"></form></body></html>");
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html.toString());
    }

    private JsonElement tokenLogin(JsonObject p, String base) {
        String token = str(p, "token", "");
        // Any token handed out and not revoked opens a session, always for the data file's user.
        // Tokens here never expire and carry no access limits, unlike Wialon tokens, which are
        // bound by their duration and access flags.
        if (!tokens.contains(token)) {
            return error(4);
        }
        String eid = randomHex(16);
        Sess sess = new Sess();
        sess.flags.put(user.get("id").getAsLong(), -1L);
        sessions.put(eid, sess);
        JsonObject answer = new JsonObject();
        answer.addProperty("host", "127.0.0.1");
        answer.addProperty("eid", eid);
        answer.addProperty("gis_sid", randomHex(16));
        answer.addProperty("au", getUserName());
        answer.addProperty("tm", now());
        answer.addProperty("wsdk_version", "1.51");
        answer.addProperty("base_url", base);
        answer.add("user", itemJson(user, -1L));
        JsonObject classes = new JsonObject();
        String[] names = {"user", "avl_unit", "avl_resource", "avl_hw", "avl_unit_group", "avl_route", "avl_retranslator"};
        for (int i = 0; i < names.length; i++) {
            classes.addProperty(names[i], i + 1);
        }
        answer.add("classes", classes);
        JsonObject features = new JsonObject();
        features.addProperty("unlim", 1);
        JsonObject svcs = new JsonObject();
        svcs.addProperty("messages", 1);
        features.add("svcs", svcs);
        answer.add("features", features);
        return answer;
    }

    private JsonElement tokenUpdate(JsonObject p) {
        // Only callMode delete is handled: it moves the token from the valid set to the revoked
        // one and answers {} even for an unknown token. Creating or updating tokens, which the
        // Wialon service also offers, gives error 4 here.
        if (!"delete".equals(str(p, "callMode", ""))) {
            return error(4);
        }
        String token = str(p, "h", "");
        if (tokens.remove(token)) {
            revokedTokens.add(token);
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- items

    private JsonElement searchItems(JsonObject p) {
        JsonObject spec = p.has("spec") ? p.getAsJsonObject("spec") : new JsonObject();
        String type = str(spec, "itemsType", "");
        String prop = str(spec, "propName", "sys_name");
        Pattern mask = glob(str(spec, "propValueMask", "*"));
        long flags = num(p, "flags", 1);
        List<JsonObject> found = new ArrayList<>();
        // Items are matched only by name, sys_id or sys_unique_id, and any other propName falls
        // back to the name. No access rights are applied, so every item of the type is found,
        // whereas the Wialon server filters by the user's rights and supports many more
        // properties.
        for (JsonObject item : items.values()) {
            String value = prop.equals("sys_id") ? item.get("id").getAsString()
                    : prop.equals("sys_unique_id") ? str(item, "uid", "") : str(item, "nm", "");
            if (TYPES[item.get("cls").getAsInt()].equals(type) && mask.matcher(value).matches()) {
                found.add(item);
            }
        }
        if ("sys_id".equals(str(spec, "sortType", ""))) {
            found.sort((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()));
        } else {
            found.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(str(a, "nm", ""), str(b, "nm", "")));
        }
        int from = (int) Math.max(0, num(p, "from", 0));
        long to = num(p, "to", 0);
        int last = (int) Math.min(found.size() - 1, to <= 0 ? Integer.MAX_VALUE : to);
        JsonArray list = new JsonArray();
        for (int i = from; i <= last; i++) {
            list.add(itemJson(found.get(i), flags | 1));
        }
        JsonObject answer = new JsonObject();
        answer.add("searchSpec", spec);
        answer.addProperty("dataFlags", flags);
        answer.addProperty("totalItemsCount", found.size());
        answer.addProperty("indexFrom", from);
        answer.addProperty("indexTo", Math.max(last, 0));
        answer.add("items", list);
        return answer;
    }

    private JsonElement searchItem(JsonObject p) {
        JsonObject item = items.get(num(p, "id", 0));
        if (item == null) {
            return error(7);
        }
        JsonObject answer = new JsonObject();
        answer.add("item", itemJson(item, num(p, "flags", 1) | 1));
        answer.addProperty("flags", num(p, "flags", 1));
        return answer;
    }

    /** Spec types col (id list), id (one id) and type (all items of a type); modes 0 set, 1 add, 2 remove. */
    private JsonElement updateDataFlags(JsonObject p, Sess sess) {
        JsonArray answer = new JsonArray();
        for (JsonElement e : p.has("spec") ? p.getAsJsonArray("spec") : new JsonArray()) {
            JsonObject spec = e.getAsJsonObject();
            String type = str(spec, "type", "col");
            JsonElement d = spec.has("data") ? spec.get("data") : new JsonArray();
            List<Long> ids = new ArrayList<>();
            if (type.equals("type")) {
                for (JsonObject item : items.values()) {
                    if (TYPES[item.get("cls").getAsInt()].equals(d.getAsString())) {
                        ids.add(item.get("id").getAsLong());
                    }
                }
            } else if (d.isJsonArray()) {
                for (JsonElement id : d.getAsJsonArray()) {
                    ids.add(id.getAsLong());
                }
            } else if (d.isJsonPrimitive()) {
                ids.add(d.getAsLong());
            }
            long flags = num(spec, "flags", 0);
            long mode = num(spec, "mode", 0);
            for (long id : ids) {
                JsonObject item = items.get(id);
                if (item == null) {
                    continue;
                }
                long old = sess.flags.getOrDefault(id, 0L);
                long now = mode == 1 ? old | flags : mode == 2 ? (flags == -1 ? 0 : old & ~flags) : flags;
                long added = now & ~old;
                JsonObject entry = new JsonObject();
                entry.addProperty("i", id);
                entry.add("d", now == 0 || added == 0 ? JsonNull.INSTANCE : itemJson(item, old == 0 ? added | 1 : added));
                entry.addProperty("f", now);
                answer.add(entry);
                if (now == 0) {
                    sess.flags.remove(id);
                } else {
                    sess.flags.put(id, now);
                }
            }
        }
        return answer;
    }

    private JsonElement updateCustomProperty(JsonObject p) {
        JsonObject item = items.get(num(p, "itemId", 0));
        if (item == null) {
            return error(7);
        }
        String name = str(p, "name", "");
        String value = str(p, "value", "");
        if (name.isEmpty()) {
            return error(4);
        }
        if (!item.has("prp")) {
            item.add("prp", new JsonObject());
        }
        if (value.isEmpty()) {
            item.getAsJsonObject("prp").remove(name);
        } else {
            item.getAsJsonObject("prp").addProperty(name, value);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("n", name);
        answer.addProperty("v", value);
        return answer;
    }

    /** callMode create (new id), update (id must exist), delete; answers [id, obj|null]. */
    private JsonElement updateMobileApp(JsonObject p) {
        if (num(p, "itemId", 0) != user.get("id").getAsLong()) {
            return error(7);
        }
        JsonObject apps = user.getAsJsonObject("mapps");
        String mode = str(p, "callMode", "");
        long id = num(p, "id", 0);
        JsonArray answer = new JsonArray();
        if (mode.equals("create")) {
            id = 1;
            for (String key : apps.keySet()) {
                id = Math.max(id, parseInt(key, 0) + 1);
            }
        } else if (!apps.has(String.valueOf(id)) || !(mode.equals("update") || mode.equals("delete"))) {
            return error(4);
        }
        answer.add(id);
        if (mode.equals("delete")) {
            apps.remove(String.valueOf(id));
            answer.add(JsonNull.INSTANCE);
            return answer;
        }
        JsonObject app = p.deepCopy();
        app.remove("itemId");
        app.remove("callMode");
        app.addProperty("id", id);
        apps.add(String.valueOf(id), app);
        answer.add(app.deepCopy());
        return answer;
    }

    /** Builds the item JSON for the given data flags; only keys from FLAG_KEYS go out. */
    private JsonObject itemJson(JsonObject item, long flags) {
        JsonObject out = new JsonObject();
        for (Object[] row : FLAG_KEYS) {
            if ((flags & (Long) row[0]) == 0) {
                continue;
            }
            for (int i = 1; i < row.length; i++) {
                String key = (String) row[i];
                JsonElement value = key.equals("lmsg") ? lastMessage(item) : key.equals("zl") ? zoneMap(item) : item.get(key);
                if (value != null) {
                    out.add(key, value.deepCopy());
                }
            }
        }
        return out;
    }

    private JsonElement lastMessage(JsonObject item) {
        if (!item.has("pos")) {
            return null;
        }
        JsonObject msg = new JsonObject();
        msg.add("t", item.getAsJsonObject("pos").get("t"));
        msg.addProperty("f", 1);
        msg.addProperty("tp", "ud");
        msg.add("pos", item.get("pos"));
        msg.addProperty("lc", 0);
        JsonObject values = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.getAsJsonObject("prms").entrySet()) {
            values.add(e.getKey(), e.getValue().getAsJsonObject().get("v"));
        }
        msg.add("p", values);
        return msg;
    }

    private JsonElement zoneMap(JsonObject resource) {
        if (!resource.has("zones")) {
            return null;
        }
        JsonObject map = new JsonObject();
        for (JsonElement z : resource.getAsJsonArray("zones")) {
            map.add(z.getAsJsonObject().get("id").getAsString(), zoneJson(resource, z.getAsJsonObject()));
        }
        return map;
    }

    // ---------------------------------------------------------------- hardware and commands

    private JsonElement hwTypes(JsonObject p) {
        String filter = str(p, "filterType", "");
        Set<String> values = new LinkedHashSet<>();
        if (p.has("filterValue") && p.get("filterValue").isJsonArray()) {
            for (JsonElement v : p.getAsJsonArray("filterValue")) {
                values.add(v.getAsString());
            }
        }
        JsonArray answer = new JsonArray();
        for (JsonElement hw : data.getAsJsonArray("hw_types")) {
            String key = filter.equals("id") ? str(hw.getAsJsonObject(), "id", "") : filter.equals("name") ? str(hw.getAsJsonObject(), "name", "") : null;
            if (key == null || values.contains(key)) {
                answer.add(hw.deepCopy());
            }
        }
        return answer;
    }

    /** One template per command type present in the unit's cmds (all templates when no unit is given). */
    private JsonElement hwCommands(JsonObject p, String base) {
        JsonObject templates = data.getAsJsonObject("cmd_templates");
        Set<String> types = new LinkedHashSet<>(templates.keySet());
        long unitId = num(p, "unitId", 0);
        if (unitId != 0) {
            JsonObject unit = unit(unitId);
            if (unit == null) {
                return error(7);
            }
            types.clear();
            for (JsonElement cmd : unit.getAsJsonArray("cmds")) {
                types.add(cmd.getAsJsonObject().get("c").getAsString());
            }
        }
        JsonObject answer = new JsonObject();
        for (String type : types) {
            JsonObject template = templates.has(type) ? templates.getAsJsonObject(type).deepCopy() : new JsonObject();
            template.addProperty("icon", base + "/img/cmd/" + type + ".png");
            answer.add(type, template);
        }
        return answer;
    }

    /** Error 7 when the unit's uacl lacks 0x1000000, it has "deny_exec" or the command's "a" bits; 4 for an unknown command. */
    private JsonElement execCommand(JsonObject p) {
        JsonObject unit = unit(num(p, "itemId", 0));
        if (unit == null) {
            return error(7);
        }
        long uacl = unit.get("uacl").getAsLong();
        if ((uacl & EXEC_COMMANDS) == 0 || (unit.has("deny_exec") && unit.get("deny_exec").getAsBoolean())) {
            return error(7);
        }
        String name = str(p, "commandName", "");
        for (JsonElement e : unit.getAsJsonArray("cmds")) {
            JsonObject cmd = e.getAsJsonObject();
            if (name.equals(str(cmd, "n", "")) || name.equals(str(cmd, "c", ""))) {
                long access = cmd.get("a").getAsLong();
                if ((uacl & access) != access) {
                    return error(7);
                }
                // Nothing is sent to any tracker. A permitted command is only recorded, with its
                // type added, for getLastCommand, whereas the Wialon server forwards it to the
                // unit's device over the chosen link.
                lastCommand = p.deepCopy();
                lastCommand.addProperty("commandType", str(cmd, "c", ""));
                return new JsonObject();
            }
        }
        return error(4);
    }

    private JsonElement filePut(JsonObject p, Map<String, String> files) {
        long itemId = num(p, "itemId", 0);
        if (!items.containsKey(itemId)) {
            return error(7);
        }
        String path = str(p, "path", "");
        for (Map.Entry<String, String> f : files.entrySet()) {
            try {
                // Uploaded bytes are read from NanoHTTPD's temporary files into memory and kept
                // only while the process runs, for getUploadedFiles. A later put with the same key
                // replaces them, and nothing serves them back as the Wialon server's item file
                // storage does.
                byte[] bytes = Files.readAllBytes(Paths.get(f.getValue()));
                uploads.put(itemId + ":" + (path.isEmpty() ? "" : path + "/") + f.getKey(), bytes);
            } catch (IOException e) {
                return error(6);
            }
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- drivers, trailers, geofences

    private JsonElement unitBindings(JsonObject p, String key) {
        long unitId = num(p, "unitId", 0);
        if (unit(unitId) == null) {
            return error(7);
        }
        JsonObject answer = new JsonObject();
        for (JsonElement r : data.getAsJsonArray("resources")) {
            JsonArray bound = new JsonArray();
            for (JsonElement e : r.getAsJsonObject().has(key) ? r.getAsJsonObject().getAsJsonArray(key) : new JsonArray()) {
                if (num(e.getAsJsonObject(), "bu", 0) == unitId) {
                    bound.add(e.deepCopy());
                }
            }
            if (bound.size() > 0) {
                answer.add(r.getAsJsonObject().get("id").getAsString(), bound);
            }
        }
        return answer;
    }

    /** spec {"zoneId":{"<resId>":[ids, empty = all]},"lat","lon","radius"} → {"<resId>":[zone ids containing the point]}. */
    private JsonElement zonesByPoint(JsonObject p) {
        JsonObject spec = p.has("spec") ? p.getAsJsonObject("spec") : new JsonObject();
        double lat = dbl(spec, "lat"), lon = dbl(spec, "lon"), radius = dbl(spec, "radius");
        JsonObject answer = new JsonObject();
        JsonObject wanted = spec.has("zoneId") ? spec.getAsJsonObject("zoneId") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : wanted.entrySet()) {
            JsonObject resource = resource(parseInt(e.getKey(), 0));
            if (resource == null) {
                continue;
            }
            JsonArray hits = new JsonArray();
            for (JsonObject zone : zones(resource, e.getValue())) {
                if (contains(zone, lat, lon, radius)) {
                    hits.add(zone.get("id"));
                }
            }
            if (hits.size() > 0) {
                answer.add(e.getKey(), hits);
            }
        }
        return answer;
    }

    private JsonElement zoneData(JsonObject p) {
        JsonObject resource = resource(num(p, "itemId", 0));
        if (resource == null) {
            return error(7);
        }
        JsonArray answer = new JsonArray();
        for (JsonObject zone : zones(resource, p.get("col"))) {
            answer.add(zoneJson(resource, zone));
        }
        return answer;
    }

    private JsonElement zonesLayer(JsonObject p) {
        double[] bounds = null;
        for (JsonElement e : p.has("zones") ? p.getAsJsonArray("zones") : new JsonArray()) {
            JsonObject resource = resource(num(e.getAsJsonObject(), "resourceId", 0));
            if (resource == null) {
                continue;
            }
            for (JsonObject zone : zones(resource, e.getAsJsonObject().get("zoneId"))) {
                double[] b = bounds(zone);
                bounds = bounds == null ? b : new double[] {Math.min(bounds[0], b[0]), Math.min(bounds[1], b[1]),
                    Math.max(bounds[2], b[2]), Math.max(bounds[3], b[3])};
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("name", str(p, "layerName", ""));
        JsonArray list = new JsonArray();
        for (double v : bounds == null ? new double[4] : bounds) {
            list.add(round(v));
        }
        answer.add("bounds", list);
        return answer;
    }

    private List<JsonObject> zones(JsonObject resource, JsonElement ids) {
        Set<Long> wanted = new LinkedHashSet<>();
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                wanted.add(id.getAsLong());
            }
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement z : resource.getAsJsonArray("zones")) {
            if (wanted.isEmpty() || wanted.contains(z.getAsJsonObject().get("id").getAsLong())) {
                result.add(z.getAsJsonObject());
            }
        }
        return result;
    }

    private JsonObject zoneJson(JsonObject resource, JsonObject zone) {
        JsonObject out = zone.deepCopy();
        out.add("rid", resource.get("id"));
        double[] b = bounds(zone);
        JsonObject box = new JsonObject();
        box.addProperty("min_y", round(b[0]));
        box.addProperty("min_x", round(b[1]));
        box.addProperty("max_y", round(b[2]));
        box.addProperty("max_x", round(b[3]));
        box.addProperty("cen_y", round((b[0] + b[2]) / 2));
        box.addProperty("cen_x", round((b[1] + b[3]) / 2));
        out.add("b", box);
        return out;
    }

    /** [minLat, minLon, maxLat, maxLon]; a circle (t 3) spans r metres around its point. */
    private static double[] bounds(JsonObject zone) {
        double[] b = {90, 180, -90, -180};
        for (JsonElement e : zone.getAsJsonArray("p")) {
            double y = dbl(e.getAsJsonObject(), "y"), x = dbl(e.getAsJsonObject(), "x");
            double r = num(zone, "t", 2) == 3 ? dbl(e.getAsJsonObject(), "r") : 0;
            double dy = r / 111320.0, dx = dy / Math.cos(Math.toRadians(y));
            b = new double[] {Math.min(b[0], y - dy), Math.min(b[1], x - dx), Math.max(b[2], y + dy), Math.max(b[3], x + dx)};
        }
        return b;
    }

    private static boolean contains(JsonObject zone, double lat, double lon, double radius) {
        JsonArray points = zone.getAsJsonArray("p");
        if (num(zone, "t", 2) == 3) {
            JsonObject c = points.get(0).getAsJsonObject();
            return distance(lat, lon, dbl(c, "y"), dbl(c, "x")) <= dbl(c, "r") + radius;
        }
        // Every zone type other than circle 3 is tested as a closed polygon by even-odd ray
        // casting, with the search radius ignored. A line zone (type 1) therefore counts only
        // points inside the ring its points close, unlike the Wialon server, which tests a line
        // against its width.
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            double yi = dbl(points.get(i).getAsJsonObject(), "y"), xi = dbl(points.get(i).getAsJsonObject(), "x");
            double yj = dbl(points.get(j).getAsJsonObject(), "y"), xj = dbl(points.get(j).getAsJsonObject(), "x");
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- live data

    /** Moves the loaded units (those with speed > 0) and answers a "u" event per loaded unit. */
    private JsonElement pollEvents(String sid) {
        synchronized (lock) {
            Sess sess = sid == null ? null : sessions.get(sid);
            if (sess == null) {
                return error(1);
            }
            long t = now();
            JsonArray events = new JsonArray();
            for (Map.Entry<Long, Long> e : sess.flags.entrySet()) {
                JsonObject unit = unit(e.getKey());
                long f = e.getValue();
                if (unit == null) {
                    continue;
                }
                // Units move on each poll of each session, so several polling sessions make them
                // travel faster; the Wialon server moves nothing and reports what trackers send.
                move(unit, t);
                JsonObject d = new JsonObject();
                if ((f & 0x400400L) != 0) {
                    d.add("pos", unit.get("pos").deepCopy());
                }
                if ((f & 0x400L) != 0) {
                    d.add("lmsg", lastMessage(unit).deepCopy());
                }
                if ((f & 0x100000L) != 0) {
                    d.add("prms", unit.get("prms").deepCopy());
                }
                if ((f & 0x2000L) != 0) {
                    d.add("cnm", unit.get("cnm"));
                    d.add("cneh", unit.get("cneh"));
                }
                if (d.size() > 0) {
                    JsonObject event = new JsonObject();
                    event.addProperty("i", e.getKey());
                    event.addProperty("t", "u");
                    event.add("d", d);
                    events.add(event);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("tm", t);
            answer.add("events", events);
            return answer;
        }
    }

    /** A moving unit drives a small circle (about 11 m and 10 degrees of course per step at 40 km/h). */
    private void move(JsonObject unit, long t) {
        // All live values are invented here. Each poll sets a moving unit's position and course,
        // adds to its mileage cnm in whole km (carrying the fraction in _km), and sets its speed,
        // in and pwr_ext parameters. pwr_ext swings by 0.1 every five seconds around the first
        // value seen, which is kept in _volts.
        JsonObject pos = unit.getAsJsonObject("pos");
        int speed = pos.get("s").getAsInt();
        if (speed > 0) {
            double y = dbl(pos, "y"), x = dbl(pos, "x");
            int course = pos.get("c").getAsInt();
            double step = 0.0001 * speed / 40.0;
            pos.addProperty("y", round(y + step * Math.cos(Math.toRadians(course))));
            pos.addProperty("x", round(x + step * Math.sin(Math.toRadians(course)) / Math.cos(Math.toRadians(y))));
            pos.addProperty("c", (course + 10) % 360);
            double km = dbl(unit, "_km") + step * 111.32;
            unit.addProperty("_km", km % 1);
            unit.addProperty("cnm", unit.get("cnm").getAsLong() + (long) km);
        }
        pos.addProperty("t", t);
        JsonObject prms = unit.getAsJsonObject("prms");
        setParam(prms, "speed", speed, t);
        setParam(prms, "in", speed > 0 ? 1 : prms.getAsJsonObject("in").get("v").getAsInt() & ~1, t);
        if (!unit.has("_volts")) {
            unit.addProperty("_volts", dbl(prms.getAsJsonObject("pwr_ext"), "v"));
        }
        setParam(prms, "pwr_ext", round(dbl(unit, "_volts") + (t / 5 % 2) * 0.1), t);
    }

    private static void setParam(JsonObject prms, String name, Number value, long t) {
        JsonObject param = prms.has(name) ? prms.getAsJsonObject(name) : new JsonObject();
        if (!param.has("v") || param.get("v").getAsDouble() != value.doubleValue()) {
            param.addProperty("ct", t);
        }
        param.addProperty("v", value);
        param.addProperty("at", t);
        prms.add(name, param);
    }

    private JsonElement updateEventUnits(JsonObject p, Sess sess) {
        String mode = str(p, "mode", "add");
        if (mode.equals("clear")) {
            sess.eventUnits.clear();
        }
        for (JsonElement e : p.has("units") ? p.getAsJsonArray("units") : new JsonArray()) {
            long id = num(e.getAsJsonObject(), "id", 0);
            if (mode.equals("remove")) {
                sess.eventUnits.remove(id);
            } else if (mode.equals("add") && unit(id) != null) {
                JsonObject detect = e.getAsJsonObject().has("detect") ? e.getAsJsonObject().getAsJsonObject("detect") : new JsonObject();
                sess.eventUnits.put(id, detect);
            }
        }
        return new JsonObject();
    }

    /** Per registered unit: trips (state 1 moving, 0 parked) and ignition of its engine operation sensor. */
    private JsonElement checkUpdates(Sess sess) {
        JsonObject answer = new JsonObject();
        for (Map.Entry<Long, JsonObject> e : sess.eventUnits.entrySet()) {
            JsonObject unit = unit(e.getKey());
            JsonObject pos = unit.getAsJsonObject("pos");
            boolean moving = pos.get("s").getAsInt() > 0;
            JsonArray list = new JsonArray();
            // Trips are made up from the current state, not computed from messages. A moving
            // unit's trip starts 20 minutes before server start and a parked one's an hour before;
            // both end at the last position time, and distance is speed/3 km, at least 1.
            if (e.getValue().has("trips")) {
                JsonObject trip = new JsonObject();
                trip.addProperty("state", moving ? 1 : 0);
                trip.add("from", point(pos, startTime - (moving ? 1200 : 3600)));
                trip.add("to", point(pos, pos.get("t").getAsLong()));
                if (moving) {
                    JsonObject format = new JsonObject();
                    format.addProperty("distance", Math.max(1, pos.get("s").getAsInt() / 3) + " km");
                    format.addProperty("avg_speed", pos.get("s").getAsInt() + " km/h");
                    trip.add("format", format);
                }
                JsonObject event = new JsonObject();
                event.add("trips", trip);
                list.add(event);
            }
            for (Map.Entry<String, JsonElement> s : unit.getAsJsonObject("sens").entrySet()) {
                if (e.getValue().has("ignition") && str(s.getValue().getAsJsonObject(), "t", "").equals("engine operation")) {
                    JsonObject value = new JsonObject();
                    value.addProperty("value", number(sensorValue(unit, s.getValue().getAsJsonObject())));
                    JsonObject ignition = new JsonObject();
                    ignition.add(s.getKey(), value);
                    JsonObject event = new JsonObject();
                    event.add("ignition", ignition);
                    list.add(event);
                    break;
                }
            }
            answer.add(String.valueOf(e.getKey()), list);
        }
        return answer;
    }

    private static JsonObject point(JsonObject pos, long t) {
        JsonObject point = new JsonObject();
        point.add("x", pos.get("x"));
        point.add("y", pos.get("y"));
        point.addProperty("t", t);
        return point;
    }

    /** Current readings of the unit's sensors: engine operation under "ignition", fuel level under "lls", the rest under "sensors". */
    private JsonElement unitEvents(JsonObject p) {
        JsonObject unit = unit(num(p, "itemId", 0));
        if (unit == null) {
            return error(7);
        }
        List<String> wanted = Arrays.asList(str(p, "eventType", "ignition,sensors,lls").split(","));
        if (num(p, "ivalType", 0) == 1) {
            return timelineEvents(unit, wanted, num(p, "ivalFrom", 0), num(p, "ivalTo", 0));
        }
        JsonObject answer = new JsonObject();
        for (String section : wanted) {
            answer.add(section.trim(), new JsonObject());
        }
        long t = unit.getAsJsonObject("pos").get("t").getAsLong();
        for (Map.Entry<String, JsonElement> s : unit.getAsJsonObject("sens").entrySet()) {
            JsonObject sensor = s.getValue().getAsJsonObject();
            String type = str(sensor, "t", "");
            String section = type.equals("engine operation") ? "ignition" : type.equals("fuel level") ? "lls" : "sensors";
            if (!answer.has(section)) {
                continue;
            }
            double value = sensorValue(unit, sensor);
            JsonObject reading = new JsonObject();
            reading.addProperty("value", number(value));
            JsonObject format = new JsonObject();
            format.addProperty("value", formatSensor(sensor, value));
            reading.add("format", format);
            JsonObject from = new JsonObject();
            from.addProperty("t", t);
            reading.add("from", from);
            reading.add("to", from.deepCopy());
            answer.getAsJsonObject(section).add(s.getKey(), reading);
        }
        return answer;
    }

    /**
     * The timeline form: per asked kind (trips, fuel_fillings, ...) the unit's events from data.json that meet
     * [from, to]; their times are kept as seconds from the start of today in the user's tz (DST left out).
     */
    private JsonElement timelineEvents(JsonObject unit, List<String> kinds, long from, long to) {
        int tz = (int) num(obj(user.get("prp")), "tz", 0);
        long offset = (tz & 0x80000000) != 0 ? tz | 0xFFFF0000 : tz & 0xFFFF;
        long today = Math.floorDiv(now() + offset, 86400L) * 86400L - offset;
        JsonObject events = obj(unit.get("events"));
        JsonObject answer = new JsonObject();
        for (String kind : kinds) {
            JsonArray list = new JsonArray();
            for (JsonElement e : events.has(kind.trim()) ? events.getAsJsonArray(kind.trim()) : new JsonArray()) {
                JsonObject event = e.getAsJsonObject().deepCopy();
                long start = today + event.getAsJsonObject("from").get("t").getAsLong();
                long end = today + event.getAsJsonObject("to").get("t").getAsLong();
                if (end >= from && start <= to) {
                    event.getAsJsonObject("from").addProperty("t", start);
                    event.getAsJsonObject("to").addProperty("t", end);
                    list.add(event);
                }
            }
            answer.add(kind.trim(), list);
        }
        return answer;
    }

    /** The sensor's parameter from prms; "inN" falls back to bit N of "in". */
    private static double sensorValue(JsonObject unit, JsonObject sensor) {
        JsonObject prms = unit.getAsJsonObject("prms");
        String param = str(sensor, "p", "");
        if (prms.has(param)) {
            return dbl(prms.getAsJsonObject(param), "v");
        }
        Matcher m = Pattern.compile("in(\\d+)").matcher(param);
        if (m.matches() && prms.has("in")) {
            return ((long) dbl(prms.getAsJsonObject("in"), "v") >> (Integer.parseInt(m.group(1)) - 1)) & 1;
        }
        return UNKNOWN;
    }

    private static String formatSensor(JsonObject sensor, double value) {
        String metric = str(sensor, "m", "");
        if (value == UNKNOWN) {
            return "-";
        } else if (metric.contains("/")) {
            String[] words = metric.split("/");
            return value != 0 ? words[0] : words[1];
        }
        return (value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value)) + " " + metric;
    }

    /** For each coordinate of coords=[{"lat","lon"}..] the name of the nearest place in the data file. */
    private JsonElement geocode(String coords) {
        JsonArray answer = new JsonArray();
        JsonElement list;
        try {
            list = coords == null ? new JsonArray() : new JsonParser().parse(coords);
        } catch (RuntimeException e) {
            return answer;
        }
        // The flags, city_radius and other query parameters the SDK sends are ignored. Each
        // coordinate gets the name of the nearest entry in places by haversine distance (empty
        // when places is empty), and unreadable coords give an empty array. The Wialon geocoder
        // instead builds an address from map data as flags ask.
        for (JsonElement c : list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            double lat = dbl(obj(c), "lat"), lon = dbl(obj(c), "lon");
            String best = "";
            double bestDistance = Double.MAX_VALUE;
            for (JsonElement place : data.getAsJsonArray("places")) {
                double d = distance(lat, lon, dbl(place.getAsJsonObject(), "lat"), dbl(place.getAsJsonObject(), "lon"));
                if (d < bestDistance) {
                    bestDistance = d;
                    best = str(place.getAsJsonObject(), "name", "");
                }
            }
            answer.add(best);
        }
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject loadData() {
        try (InputStream in = openData(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read data.json", e);
        }
    }

    private static InputStream openData() throws IOException {
        InputStream in = WialonStandInServer.class.getResourceAsStream("/data.json");
        return in != null ? in : new FileInputStream("stubs/wialon-server/data.json");
    }

    private void register(JsonObject item, int cls) {
        item.addProperty("cls", cls);
        items.put(item.get("id").getAsLong(), item);
    }

    private JsonObject unit(long id) {
        JsonObject item = items.get(id);
        return item != null && item.get("cls").getAsInt() == CLS_UNIT ? item : null;
    }

    private JsonObject resource(long id) {
        JsonObject item = items.get(id);
        return item != null && item.get("cls").getAsInt() == CLS_RESOURCE ? item : null;
    }

    private Response png(int size, int argb) {
        byte[] bytes = pngCache.computeIfAbsent(size + ":" + argb, key -> {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[size * size];
            Arrays.fill(pixels, argb);
            image.setRGB(0, 0, size, size, pixels, 0, size);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(bytes), bytes.length);
    }

    /** One opaque colour per id or name. */
    private static int colour(String key) {
        return Color.HSBtoRGB(Math.floorMod(key.hashCode(), 12) / 12f, 0.6f, 0.85f);
    }

    private static Response json(JsonElement answer) {
        return newFixedLengthResponse(Response.Status.OK, JSON, answer.toString());
    }

    private static JsonObject error(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A number, also given as a string ("0x27" hex strings included). */
    private static long num(JsonObject o, String key, long def) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        String text = e.getAsString().trim();
        try {
            return text.startsWith("0x") ? Long.parseLong(text.substring(2), 16) : e.getAsNumber().longValue();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    private static int parseInt(String text, int def) {
        try {
            return text == null ? def : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A whole number as a long, so it goes out as 1 rather than 1.0. */
    private static Number number(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? (Number) (long) v : (Number) v;
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static Pattern glob(String mask) {
        StringBuilder regex = new StringBuilder();
        for (char ch : mask.toCharArray()) {
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
