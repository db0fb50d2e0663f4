// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.remote;

import com.google.gson.JsonElement;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

/**
 * SDK-internal wrapper: applies a good answer to local state before the caller's handler sees it.
 * A bad answer (apply returns false or throws) becomes onFailure(6, null) of the wrapped handler.
 */
public abstract class AnswerHandler extends ResponseHandler {
    public AnswerHandler(ResponseHandler callback) {
        super(callback);
    }

    protected abstract boolean apply(JsonElement answer) throws Exception;

    protected void done(String raw) {
        super.onSuccess(raw);
    }

    @Override
    public void onSuccess(String raw) {
        boolean ok;
        try {
            ok = apply(Session.getInstance().getJsonParser().parse(raw));
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            done(raw);
        } else {
            onFailure(6, null);
        }
    }
}
