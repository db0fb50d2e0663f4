// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wialon.core.Session;
import com.wialon.messages.UnitData;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A unit (class avl_unit): hardware, commands, position, counters, message params and sensors. */
public class Unit extends Item {
    public enum dataFlag {
        restricted(0x100), commands(0x200), lastMessage(0x400), driverCode(0x800), sensors(0x1000), counters(0x2000),
        messageParams(0x100000), position(0x400000);

        private final long value;

        dataFlag(long value) { this.value = value; }
        public long getValue() { return value; }
    }

    public enum accessFlag {
        executeCommands(0x1000000L);

        private final long value;

        accessFlag(long value) { this.value = value; }
        public long getValue() { return value; }
    }

    public enum events {
        changeUniqueId, changeDeviceTypeId, changePhoneNumber, changePhoneNumber2, changeAccessPassword, changeCommands,
        changePosition, changeLastMessage, changeCalcFlags, changeMileageCounter, changeEngineHoursCounter,
        changeTrafficCounter, changeMessageParams, updateSensor, updateCommandDefinition
    }

    private static final Type PARAMS_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private String uid;
    private Long hw;
    private String ph;
    private String ph2;
    private String psw;
    private List<Object> cmds;
    private UnitData.Position pos;
    private UnitData lmsg;
    private Long cnm;
    private Long cneh;
    private Long cnkb;
    private Map<String, Object> prms;

    public UnitData.Position getPosition() { return pos; }

    public List<Object> getCommands() { return cmds; }
    public String getUniqueId() { return uid; }
    public Long getDeviceTypeId() { return hw; }
    public String getPhoneNumber() { return ph; }
    public String getPhoneNumber2() { return ph2; }
    public Long getMileageCounter() { return cnm; }
    public Long getEngineHoursCounter() { return cneh; }

    public Map<String, Object> getMessageParams() { return prms; }
    public ItemProperties getSensorPlugin() { return plugin("sens", "unit/update_sensor"); }

    public void remoteCommand(String name, String linkType, String param, int timeoutSec, long flags,
                              ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("unit/exec_cmd", RemoteHttpClient.params("itemId", getId(),
                "commandName", name, "linkType", linkType, "param", param, "timeout", timeoutSec, "flags", flags), handler);
    }

    /** file/put as multipart: form field params plus the file part "file". */
    public void filePut(int storageType, String path, File file, int writeType, int timeoutMs, ResponseHandler handler) {
        JsonObject params = RemoteHttpClient.params("itemId", getId(), "storageType", storageType, "path", path,
                "writeType", writeType);
        RemoteHttpClient.getInstance().upload("file/put", Collections.singletonMap("params", params.toString()), "file",
                file, timeoutMs, handler);
    }

    /** SDK-internal: an avl_evts message; a newer data message moves the unit. */
    public synchronized void applyMessage(JsonObject data) {
        if (!data.has("tp") || !"ud".equals(data.get("tp").getAsString()) || !data.has("t")) return;
        UnitData message = parseMessage(data);
        if (lmsg != null && lmsg.getTime() > message.getTime()) return;
        lmsg = change(events.changeLastMessage, lmsg, message);
        if (message.getPosition() != null && (pos == null || pos.getTime() <= message.getTime())) {
            pos = change(events.changePosition, pos, message.getPosition());
        }
    }

    @Override
    protected void applyKey(String key, JsonElement v, boolean update) {
        switch (key) {
            case "uid": uid = change(events.changeUniqueId, uid, toStr(v)); break;
            case "hw": hw = change(events.changeDeviceTypeId, hw, toLong(v)); break;
            case "ph": ph = change(events.changePhoneNumber, ph, toStr(v)); break;
            case "ph2": ph2 = change(events.changePhoneNumber2, ph2, toStr(v)); break;
            case "psw": psw = change(events.changeAccessPassword, psw, toStr(v)); break;
            case "cmds":
                List<Object> list = v.isJsonArray() ? gson().fromJson(v, List.class) : null;
                cmds = change(events.changeCommands, cmds, list);
                break;
            case "pos":
                pos = change(events.changePosition, pos, v.isJsonObject() ? parsePosition(v.getAsJsonObject(), 0) : null);
                break;
            case "lmsg":
                lmsg = change(events.changeLastMessage, lmsg, v.isJsonObject() ? parseMessage(v.getAsJsonObject()) : null);
                break;
            case "cnm": cnm = change(events.changeMileageCounter, cnm, toLong(v)); break;
            case "cneh": cneh = change(events.changeEngineHoursCounter, cneh, toLong(v)); break;
            case "cnkb": cnkb = change(events.changeTrafficCounter, cnkb, toLong(v)); break;
            case "prms": prms = change(events.changeMessageParams, prms, mergeParams(v, update)); break;
            default:
                super.applyKey(key, v, update);
        }
    }

    @Override
    protected Enum<?> pluginEvent(String key) {
        return key.equals("sens") ? events.updateSensor : super.pluginEvent(key);
    }

    /** Full data replaces; an update merges (an object replaces its entry, a number sets "at"). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> mergeParams(JsonElement v, boolean update) {
        if (!v.isJsonObject()) return update ? prms : null;
        Map<String, Object> result = update && prms != null ? new LinkedHashMap<>(prms) : new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
            JsonElement value = e.getValue();
            if (value.isJsonObject()) {
                result.put(e.getKey(), gson().fromJson(value, PARAMS_TYPE));
            } else if (value.isJsonNull()) {
                result.remove(e.getKey());
            } else if (update && value.isJsonPrimitive() && result.get(e.getKey()) instanceof Map) {
                Map<String, Object> entry = new HashMap<>((Map<String, Object>) result.get(e.getKey()));
                entry.put("at", value.getAsDouble());
                result.put(e.getKey(), entry);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private UnitData parseMessage(JsonObject o) {
        long t = o.has("t") ? o.get("t").getAsLong() : 0;
        UnitData.Position position = o.has("pos") && o.get("pos").isJsonObject()
                ? parsePosition(o.get("pos").getAsJsonObject(), t) : null;
        if (position != null && t != 0) position.setTime(t);
        return new UnitData(t, position);
    }

    private static UnitData.Position parsePosition(JsonObject o, long defaultTime) {
        return new UnitData.Position(num(o, "y"), num(o, "x"), (int) num(o, "z"), (int) num(o, "s"), (int) num(o, "c"),
                (int) num(o, "sc"), o.has("t") && !o.get("t").isJsonNull() ? o.get("t").getAsLong() : defaultTime);
    }

    private static double num(JsonObject o, String name) {
        JsonElement v = o.get(name);
        return v == null || v.isJsonNull() ? 0 : v.getAsDouble();
    }

    private static Gson gson() { return Session.getInstance().getGson(); }
}
