package com.jalberix.wialon_client.ui.views.utils;

import android.content.Intent;

/**
 * Listener that used for activity result listening in views, fragments and etc.
 */
public interface OnActivityResultListener {
    /**
     * Function that called when activity result's received.
     * @param requestCode The request code of the requested activity.
     * @param resultCode The code that indicates if the operation was success.
     * @param data The result data.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
