// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.core.Session;
import com.wialon.remote.AnswerHandler;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A plugin over one of an item's property maps (custom fields, admin fields, sensors, mobile apps).
 * Entries are JSON texts; create/update/delete go to the plugin's ajax path and apply the answer [id, obj|null].
 */
public class ItemProperties {
    private final Item owner;
    private final String key;
    private final Enum<?> event;
    private final String ajaxPath;

    ItemProperties(Item owner, String key, Enum<?> event, String ajaxPath) {
        this.owner = owner;
        this.key = key;
        this.event = event;
        this.ajaxPath = ajaxPath;
    }

    public Collection<String> getProperties() { return new ArrayList<>(owner.pluginMap(key).values()); }

    public void createProperty(String json, ResponseHandler handler) {
        send(json, "create", handler);
    }

    public void updateProperty(String json, ResponseHandler handler) {
        send(json, "update", handler);
    }

    public void deleteProperty(long id, ResponseHandler handler, boolean skipLocalUpdate) {
        call(RemoteHttpClient.params("itemId", owner.getId(), "id", id, "callMode", "delete"), handler, skipLocalUpdate);
    }

    private void send(String json, String callMode, ResponseHandler handler) {
        JsonElement parsed;
        try {
            parsed = Session.getInstance().getJsonParser().parse(json);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            RemoteHttpClient.getInstance().fail(handler, 4, null);
            return;
        }
        JsonObject params = parsed.getAsJsonObject();
        params.addProperty("itemId", owner.getId());
        if ("create".equals(callMode)) params.addProperty("id", 0);
        params.addProperty("callMode", callMode);
        call(params, handler, false);
    }

    private void call(JsonObject params, ResponseHandler handler, final boolean skipLocalUpdate) {
        RemoteHttpClient.getInstance().remoteCall(ajaxPath, params, new AnswerHandler(handler) {
            @Override
            protected boolean apply(JsonElement answer) {
                if (!answer.isJsonArray() || answer.getAsJsonArray().size() != 2) return false;
                JsonArray pair = answer.getAsJsonArray();
                JsonElement entry = pair.get(1);
                if (!skipLocalUpdate) {
                    owner.setPluginEntry(key, pair.get(0).getAsString(), entry.isJsonObject() ? entry.toString() : null, event);
                }
                return true;
            }
        });
    }
}
