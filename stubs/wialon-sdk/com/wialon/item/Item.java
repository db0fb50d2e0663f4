// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.core.EventProvider;
import com.wialon.core.Session;
import com.wialon.remote.AnswerHandler;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** A server item built from item JSON; changes applied from the server fire events on the SDK thread. */
public abstract class Item extends EventProvider {
    public enum ItemType { user, avl_unit, avl_resource, avl_hw, avl_unit_group, avl_route, avl_retranslator }

    public enum dataFlag {
        base(0x1), customProps(0x2), billingProps(0x4), customFields(0x8), image(0x10), messages(0x20),
        guid(0x40), adminFields(0x80);

        private final long value;

        dataFlag(long value) { this.value = value; }
        public long getValue() { return value; }
    }

    public enum measureUnitsType {
        si(0), us(1), im(2), lat(3);

        private final int value;

        measureUnitsType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum events {
        changeName, changeDataFlags, changeUserAccess, changeCustomProperty, updateCustomField, updateAdminField,
        itemDeleted, messageRegistered, changeMeasureUnits, changeIcon
    }

    private Long id = 0L;
    private String nm = "";
    private Long uacl = 0L;
    private int mu;
    private String uri;
    private long ugi;
    private long dataFlags;
    private final Map<String, String> prp = new ConcurrentHashMap<>();
    /** Plugin maps by key (flds, aflds, sens, mapps): id to entry JSON text, copied on write. */
    private final Map<String, Map<String, String>> pluginMaps = new ConcurrentHashMap<>();
    private final Map<String, ItemProperties> plugins = new ConcurrentHashMap<>();

    public Long getId() { return id; }
    public String getName() { return nm; }
    public Long getUserAccess() { return uacl; }
    public int getMeasureUnits() { return mu; }

    public String getCustomProperty(String name, String defaultValue) {
        String value = name == null ? null : prp.get(name);
        return value != null ? value : defaultValue;
    }

    public void updateCustomProperty(String name, String value, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("item/update_custom_property",
                RemoteHttpClient.params("itemId", id, "name", name, "value", value), new AnswerHandler(handler) {
            @Override
            protected boolean apply(JsonElement answer) {
                JsonObject o = answer.getAsJsonObject();
                if (!o.has("n")) return false;
                setProperty(o.get("n").getAsString(), o.has("v") && !o.get("v").isJsonNull() ? o.get("v").getAsString() : "");
                return true;
            }
        });
    }

    public ItemProperties getCustomFieldsPlugin() { return plugin("flds", "item/update_custom_field"); }
    public ItemProperties getAdminFieldsPlugin() { return plugin("aflds", "item/update_admin_field"); }

    public String getIconUrl(int size) {
        if (size <= 0) size = 32;
        String base = Session.getInstance().getBaseUrl();
        base = base == null ? "" : base.replaceAll("/+$", "");
        if (uri != null && !uri.isEmpty()) return base + uri + "?b=" + size;
        return base + "/avl_item_image/" + id + "/" + size + "/" + ugi + ".png";
    }

    public void setDataFlags(long flags) {
        long old = dataFlags;
        dataFlags = flags;
        if (old != flags) fireEvent(events.changeDataFlags, old, flags);
    }

    /** SDK-internal: applies item JSON (update: an avl_evts "u" event). */
    public synchronized void applyData(JsonObject data, boolean update) {
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            try {
                applyKey(e.getKey(), e.getValue(), update);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void applyKey(String key, JsonElement v, boolean update) {
        switch (key) {
            case "id": id = v.getAsLong(); break;
            case "nm": nm = change(events.changeName, nm, v.isJsonNull() ? "" : v.getAsString()); break;
            case "uacl": uacl = change(events.changeUserAccess, uacl, v.isJsonNull() ? 0L : v.getAsLong()); break;
            case "mu": mu = change(events.changeMeasureUnits, mu, v.isJsonNull() ? 0 : v.getAsInt()); break;
            case "uri": uri = change(events.changeIcon, uri, toStr(v)); break;
            case "ugi": ugi = change(events.changeIcon, ugi, v.isJsonNull() ? 0L : v.getAsLong()); break;
            case "prp":
            case "prpu":
                if (key.equals("prp")) prp.clear();
                if (v.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                        setProperty(e.getKey(), toStr(e.getValue()));
                    }
                }
                break;
            default:
                Enum<?> event = pluginEvent(key);
                if (event != null) {
                    setPluginMap(key, v, event);
                } else if (key.endsWith("u") && (event = pluginEvent(key.substring(0, key.length() - 1))) != null) {
                    if (v.isJsonArray() && v.getAsJsonArray().size() == 2) {
                        JsonElement entry = v.getAsJsonArray().get(1);
                        setPluginEntry(key.substring(0, key.length() - 1), v.getAsJsonArray().get(0).getAsString(),
                                entry.isJsonObject() ? entry.toString() : null, event);
                    }
                }
        }
    }

    /** The event of a plugin map key (flds, aflds, sens, mapps), or null. */
    protected Enum<?> pluginEvent(String key) {
        if (key.equals("flds")) return events.updateCustomField;
        if (key.equals("aflds")) return events.updateAdminField;
        return null;
    }

    protected ItemProperties plugin(String key, String ajaxPath) {
        return plugins.computeIfAbsent(key, k -> new ItemProperties(this, k, pluginEvent(k), ajaxPath));
    }

    Map<String, String> pluginMap(String key) {
        Map<String, String> map = pluginMaps.get(key);
        return map != null ? map : Collections.<String, String>emptyMap();
    }

    synchronized void setPluginEntry(String key, String entryId, String json, Enum<?> event) {
        Map<String, String> map = new LinkedHashMap<>(pluginMap(key));
        String old = json == null ? map.remove(entryId) : map.put(entryId, json);
        pluginMaps.put(key, Collections.unmodifiableMap(map));
        if (!Objects.equals(old, json)) fireEvent(event, old, json);
    }

    private void setPluginMap(String key, JsonElement v, Enum<?> event) {
        Map<String, String> map = new LinkedHashMap<>();
        if (v.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonNull()) map.put(e.getKey(), e.getValue().toString());
            }
        }
        Map<String, String> old = pluginMaps.put(key, Collections.unmodifiableMap(map));
        if (!Objects.equals(old, map)) fireEvent(event, old, map);
    }

    private void setProperty(String name, String value) {
        String old = value == null || value.isEmpty() ? prp.remove(name) : prp.put(name, value);
        if (!Objects.equals(old, value == null || value.isEmpty() ? null : value)) {
            fireEvent(events.changeCustomProperty, old, value);
        }
    }

    protected <T> T change(Enum<?> event, T old, T value) {
        if (!Objects.equals(old, value)) fireEvent(event, old, value);
        return value;
    }

    protected static String toStr(JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    protected static Long toLong(JsonElement v) { return v == null || v.isJsonNull() ? null : (long) v.getAsDouble(); }
}
