/*
 * Chooses the server URL the SDK session uses.
 */
package com.jalberix.wialon_client.utils.maps;

import android.content.Context;

import com.jalberix.wialon_client.BuildConfig;

public class MapUtils {

    /**
     * The URL the SDK session talks to: the flavour's fixed SDK_URL when it has one, otherwise the
     * account's base URL without trailing slashes.
     */
    public static String getServerSdkUrl(Context context, String accountBaseUrl) {
        if (BuildConfig.SDK_URL != null)
            return BuildConfig.SDK_URL;
        // All trailing slashes are removed, so "srv/api//" becomes "srv/api"; a null base URL
        // stays null.
        return accountBaseUrl == null ? null : accountBaseUrl.replaceAll("/+$", "");
    }
}
