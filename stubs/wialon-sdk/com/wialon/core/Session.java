// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.core;

import static com.wialon.remote.RemoteHttpClient.params;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.extra.SearchSpec;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Resource;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.AnswerHandler;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.render.Renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The session: base URL, login state and loaded items. After login a background thread POSTs {baseUrl}/avl_evts
 * (form sid) every POLL_MS, applies the item events and fires events.serverUpdated after every answer.
 */
public class Session extends EventProvider {
    public enum events { serverUpdated, invalidSession }

    /** Poll interval in ms (system property wialon.sdk.pollMs, default 2000). */
    public static final long POLL_MS = Long.getLong("wialon.sdk.pollMs", 2000L);
    private static final int LOGIN_FLAGS = 0x1;
    private static final Session instance = new Session();

    private final Gson gson = new GsonBuilder().registerTypeAdapter(String.class, (JsonDeserializer<String>)
            (json, type, context) -> json.isJsonPrimitive() ? json.getAsString() : json.isJsonNull() ? null : json.toString())
            .create();
    private final JsonParser jsonParser = new JsonParser();
    private final Map<Long, Item> items = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Item>> lists = new ConcurrentHashMap<>();
    private final Map<Integer, String> classes = new ConcurrentHashMap<>();
    private final AtomicInteger generation = new AtomicInteger();
    private final ScheduledExecutorService poller =
            Executors.newSingleThreadScheduledExecutor(RemoteHttpClient.daemonThreads("wialon-evts"));
    private ScheduledFuture<?> pollTask;
    private volatile String baseUrl;
    private volatile String sid;
    private volatile boolean internalGis = true;
    private volatile long serverTime;
    private volatile User currUser;
    private volatile Renderer renderer;
    private volatile JsonObject features;

    private Session() {
        defaultClasses();
    }

    public static Session getInstance() { return instance; }

    /** Only the internal geocoder ({baseUrl}/gis_geocode) is supported. */
    public void setInternalGis(boolean internalGis) { this.internalGis = internalGis; }

    /** Stores the base URL (http://host:port) and creates the renderer; no HTTP. */
    public boolean initSession(String baseUrl) {
        cleanup();
        if (baseUrl == null || baseUrl.isEmpty()) return false;
        this.baseUrl = baseUrl;
        renderer = new Renderer();
        return true;
    }

    /** A session is set up from a successful log in until log out, a refused log in or an invalid session. */
    public boolean isInitialized() { return sid != null; }

    /** token/login: sets the session up from the answer, starts polling, then onSuccess(raw). */
    public void loginToken(String token, ResponseHandler handler) {
        cleanup();
        RemoteHttpClient.getInstance().remoteCall("token/login", params("token", token, "fl", LOGIN_FLAGS),
                new AnswerHandler(handler) {
                    @Override
                    protected boolean apply(JsonElement answer) { return setUp(answer.getAsJsonObject()); }
                });
    }

    /** core/logout; local state is cleared whatever the answer. */
    public void logout(ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("core/logout", "{}", new AnswerHandler(handler) {
            @Override
            protected boolean apply(JsonElement answer) {
                cleanup();
                return true;
            }

            @Override
            public void onFailure(int errorCode, Throwable error) {
                cleanup();
                super.onFailure(errorCode, error);
            }
        });
    }

    public void updateToken(String callMode, String token, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("token/update", params("callMode", callMode, "h", token), handler);
    }

    public User getCurrUser() { return currUser; }
    public Renderer getRenderer() { return renderer; }
    public JsonParser getJsonParser() { return jsonParser; }
    public Gson getGson() { return gson; }
    public String getId() { return sid; }
    public String getBaseUrl() { return baseUrl; }

    public long getServerTime() { return serverTime; }
    public Item getItem(long id) { return items.get(id); }

    /** The live synchronized list of loaded items of that type. */
    @SuppressWarnings("unchecked")
    public <T extends Item> List<T> getItems(Class<T> type) {
        synchronized (lists) {
            List<Item> list = lists.get(type);
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<Item>());
                for (Item item : items.values()) {
                    if (type.isInstance(item)) list.add(item);
                }
                lists.put(type, list);
            }
            return (List<T>) (List<?>) list;
        }
    }

    /** Found items are built but not registered; onSuccess(raw), then onSuccessSearch(items). */
    public void searchItems(SearchSpec spec, int force, long flags, int from, int to, SearchResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("core/search_items",
                params("spec", spec, "force", force, "flags", flags, "from", from, "to", to), new SearchAnswer(handler));
    }

    public void searchItem(long id, long flags, SearchResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("core/search_item", params("id", id, "flags", flags),
                new SearchAnswer(handler));
    }

    /** Adds, updates or removes session items from the answer, then onSuccess(raw). */
    public void updateDataFlags(UpdateSpec[] spec, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("core/update_data_flags", params("spec", spec), new AnswerHandler(handler) {
            @Override
            protected boolean apply(JsonElement answer) {
                if (!answer.isJsonArray()) return false;
                for (JsonElement element : answer.getAsJsonArray()) {
                    JsonObject entry = element.getAsJsonObject();
                    long id = entry.get("i").getAsLong();
                    long flags = entry.has("f") ? entry.get("f").getAsLong() : 0;
                    JsonObject data = entry.has("d") && entry.get("d").isJsonObject() ? entry.getAsJsonObject("d") : null;
                    Item item = items.get(id);
                    if (flags == 0) {
                        removeItem(id);
                    } else if (item == null && data != null && (item = buildItem(data, null)) != null) {
                        item.setDataFlags(flags);
                        addItem(item);
                    } else if (item != null) {
                        if (data != null) item.applyData(data, false);
                        item.setDataFlags(flags);
                    }
                }
                return true;
            }
        });
    }

    public void getUnitDrivers(long unitId, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("resource/get_unit_drivers", params("unitId", unitId), handler);
    }

    public void getUnitTrailers(long unitId, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("resource/get_unit_trailers", params("unitId", unitId), handler);
    }

    public void getHwTypes(String filterType, Object[] filterValue, Boolean includeType, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("core/get_hw_types", params("filterType", filterType,
                "filterValue", filterValue == null ? new Object[0] : filterValue, "includeType", includeType), handler);
    }

    public void getHwCommands(long unitId, String lang, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("core/get_hw_cmds",
                params("deviceTypeId", 0, "unitId", unitId, "template", 1, "lang", lang), handler);
    }

    /** From the login features: 1 available, -1 switched off, 0 unknown. */
    public int checkFeature(String name) {
        JsonObject f = features;
        if (f == null) return 0;
        JsonElement svcs = f.get("svcs");
        if (svcs != null && svcs.isJsonObject() && svcs.getAsJsonObject().has(name)) {
            int value = svcs.getAsJsonObject().get(name).getAsInt();
            return value == 1 ? 1 : value == 0 ? -1 : 0;
        }
        return f.has("unlim") && f.get("unlim").getAsInt() == 1 ? 1 : 0;
    }

    private final class SearchAnswer extends AnswerHandler {
        private final List<Item> found = new ArrayList<>();

        SearchAnswer(SearchResponseHandler handler) {
            super(handler);
        }

        @Override
        protected boolean apply(JsonElement answer) {
            JsonObject o = answer.getAsJsonObject();
            List<JsonElement> data = new ArrayList<>();
            if (o.has("items") && o.get("items").isJsonArray()) o.getAsJsonArray("items").forEach(data::add);
            if (o.has("item") && o.get("item").isJsonObject()) data.add(o.get("item"));
            long flags = o.has("flags") ? o.get("flags").getAsLong() : o.get("dataFlags").getAsLong();
            for (JsonElement element : data) {
                Item item = element.isJsonObject() ? buildItem(element.getAsJsonObject(), null) : null;
                if (item != null) {
                    item.setDataFlags(flags);
                    found.add(item);
                }
            }
            return true;
        }

        @Override
        protected void done(String raw) {
            super.done(raw);
            ((SearchResponseHandler) callback).onSuccessSearch(found.toArray(new Item[found.size()]));
        }
    }

    private boolean setUp(JsonObject answer) {
        if (!answer.has("eid")) return false;
        classes.clear();
        if (answer.has("classes") && answer.get("classes").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : answer.getAsJsonObject("classes").entrySet()) {
                classes.put(e.getValue().getAsInt(), e.getKey());
            }
        } else {
            defaultClasses();
        }
        features = answer.has("features") && answer.get("features").isJsonObject() ? answer.getAsJsonObject("features") : null;
        if (answer.has("tm")) serverTime = answer.get("tm").getAsLong();
        if (answer.has("user") && answer.get("user").isJsonObject()) {
            currUser = (User) buildItem(answer.getAsJsonObject("user"), User.class);
            addItem(currUser);
        }
        sid = answer.get("eid").getAsString();
        startPolling();
        return true;
    }

    private void defaultClasses() {
        for (Item.ItemType type : Item.ItemType.values()) classes.put(type.ordinal() + 1, type.name());
    }

    /** Builds an item by its "cls" through the login classes; null for classes other than these three. */
    private Item buildItem(JsonObject data, Class<? extends Item> type) {
        String name = data.has("cls") ? classes.get(data.get("cls").getAsInt()) : null;
        Item item;
        if (type == User.class || "user".equals(name)) {
            item = new User();
        } else if ("avl_unit".equals(name)) {
            item = new Unit();
        } else if ("avl_resource".equals(name)) {
            item = new Resource();
        } else {
            return null;
        }
        item.applyData(data, false);
        return item;
    }

    private void addItem(Item item) {
        synchronized (lists) {
            Item old = items.put(item.getId(), item);
            for (Map.Entry<Class<?>, List<Item>> e : lists.entrySet()) {
                if (old != null) e.getValue().remove(old);
                if (e.getKey().isInstance(item)) e.getValue().add(item);
            }
        }
    }

    private void removeItem(long id) {
        Item item;
        synchronized (lists) {
            item = items.remove(id);
            if (item == null) return;
            for (List<Item> list : lists.values()) list.remove(item);
        }
        if (item == currUser) currUser = null;
        item.fireEvent(Item.events.itemDeleted, item, null);
    }

    private synchronized void startPolling() {
        if (pollTask != null) pollTask.cancel(false);
        int gen = generation.get();
        pollTask = poller.scheduleWithFixedDelay(() -> poll(gen), POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void cleanup() {
        generation.incrementAndGet();
        if (pollTask != null) pollTask.cancel(false);
        pollTask = null;
        sid = null;
        currUser = null;
        serverTime = 0;
        features = null;
        synchronized (lists) {
            items.clear();
            for (List<Item> list : lists.values()) list.clear();
        }
    }

    private void poll(int gen) {
        String id = sid;
        if (id == null || gen != generation.get()) return;
        JsonObject answer;
        try {
            String url = RemoteHttpClient.url("avl_evts").build().toString();
            answer = jsonParser.parse(RemoteHttpClient.getInstance().postSync(url, Collections.singletonMap("sid", id)))
                    .getAsJsonObject();
        } catch (Exception e) {
            return; // transport trouble: the next tick tries again
        }
        if (gen != generation.get()) return;
        int error = answer.has("error") ? answer.get("error").getAsInt() : 0;
        if (error != 0) {
            if (error == 1) {
                cleanup();
                fireEvent(events.invalidSession, null, null);
            }
            return;
        }
        if (answer.has("tm")) serverTime = answer.get("tm").getAsLong();
        if (answer.has("events") && answer.get("events").isJsonArray()) {
            for (JsonElement element : answer.getAsJsonArray("events")) {
                try {
                    applyEvent(element.getAsJsonObject());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        fireEvent(events.serverUpdated, null, serverTime);
    }

    private void applyEvent(JsonObject event) {
        long id = event.get("i").getAsLong();
        String type = event.get("t").getAsString();
        JsonObject data = event.has("d") && event.get("d").isJsonObject() ? event.getAsJsonObject("d") : null;
        Item item = items.get(id);
        if (item == null) return;
        if ("d".equals(type)) {
            removeItem(id);
        } else if ("u".equals(type) && data != null) {
            item.applyData(data, true);
        } else if ("m".equals(type) && data != null && item instanceof Unit) {
            ((Unit) item).applyMessage(data);
        }
    }
}
