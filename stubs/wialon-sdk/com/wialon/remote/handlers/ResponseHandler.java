// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.remote.handlers;

/** Answer callback of a remote call. By default both methods forward to the wrapped callback, if any. */
public abstract class ResponseHandler {
    protected ResponseHandler callback;

    public ResponseHandler() {
    }

    public ResponseHandler(ResponseHandler callback) { this.callback = callback; }
    public final ResponseHandler getCallback() { return callback; }

    public void onSuccess(String response) {
        if (callback != null) callback.onSuccess(response);
    }

    public void onFailure(int errorCode, Throwable error) {
        if (callback != null) callback.onFailure(errorCode, error);
    }
}
