/*
 * Callback that tells a listener whether an event is attached.
 */
package com.jalberix.wialon_client.ui.views.timeline;

public interface OnAttachEventListener {
    void onEventAttached(boolean attached);
}
