// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.core.EventProvider;
import com.wialon.core.Session;
import com.wialon.extra.ZonesSpec;
import com.wialon.remote.AnswerHandler;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.LayerResponseHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Server-side map rendering: layers and the tile URL; every layer change increments the version. */
public class Renderer extends EventProvider {
    public enum events { changeVersion }

    public enum zonesFlag {
        renderLabels(0x1);

        private final int value;

        zonesFlag(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    private final List<Layer> layers = new CopyOnWriteArrayList<>();
    private volatile int version;

    public void createZonesLayer(final String layerName, ZonesSpec[] zones, int flags, LayerResponseHandler handler) {
        JsonObject params = RemoteHttpClient.params("layerName", layerName,
                "zones", zones == null ? new ZonesSpec[0] : zones, "flags", flags);
        RemoteHttpClient.getInstance().remoteCall("render/create_zones_layer", params, new AnswerHandler(handler) {
            private Layer layer;

            @Override
            protected boolean apply(JsonElement answer) {
                JsonObject o = answer.getAsJsonObject();
                double[] bounds = null;
                if (o.has("bounds") && o.get("bounds").isJsonArray()) {
                    JsonArray b = o.getAsJsonArray("bounds");
                    bounds = new double[b.size()];
                    for (int i = 0; i < bounds.length; i++) bounds[i] = b.get(i).getAsDouble();
                }
                layer = new Layer(o.has("name") ? o.get("name").getAsString() : layerName, bounds);
                int old;
                synchronized (layers) {
                    for (Layer l : layers) {
                        if (l.getName().equals(layer.getName())) layers.remove(l);
                    }
                    layers.add(layer);
                    old = version++;
                }
                fireEvent(events.changeVersion, old, old + 1);
                return true;
            }

            @Override
            protected void done(String raw) {
                super.done(raw);
                if (callback instanceof LayerResponseHandler) ((LayerResponseHandler) callback).onSuccessLayer(layer);
            }
        });
    }

    /** {base}/adfurl{version}/avl_render/{x}_{y}_{17-z}/{sid}.png */
    public String getTileUrl(int x, int y, int z) {
        Session session = Session.getInstance();
        String base = session.getBaseUrl() == null ? "" : session.getBaseUrl().replaceAll("/+$", "");
        return base + "/adfurl" + version + "/avl_render/" + x + "_" + y + "_" + (17 - z) + "/" + session.getId() + ".png";
    }

    public int getVersion() { return version; }
    public List<Layer> getLayers() { return layers; }
}
