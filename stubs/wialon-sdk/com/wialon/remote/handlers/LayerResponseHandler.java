// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.remote.handlers;

import com.wialon.render.Layer;

/** Gets onSuccess(raw) and then onSuccessLayer(layer) for Renderer layer calls. */
public class LayerResponseHandler extends ResponseHandler {
    public LayerResponseHandler() {
    }

    public LayerResponseHandler(ResponseHandler callback) {
        super(callback);
    }

    public void onSuccessLayer(Layer layer) {
        if (callback instanceof LayerResponseHandler) ((LayerResponseHandler) callback).onSuccessLayer(layer);
    }
}
