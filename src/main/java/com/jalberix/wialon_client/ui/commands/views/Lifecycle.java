/*
 * Start and stop hooks for form fields; RadiosFieldView applies its default in onStart.
 */
package com.jalberix.wialon_client.ui.commands.views;

public interface Lifecycle {
    void onStart();
    void onStop();
}
