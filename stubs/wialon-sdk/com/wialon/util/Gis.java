// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.util;

import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Geocoding through GET {baseUrl}/gis_geocode; the answer is one address string per coordinate. */
public final class Gis {
    /** Street, house, city, region and country. */
    private static final long DEFAULT_FLAGS = 1255211008L;

    private Gis() {
    }

    public static void getLocations(String coordsJson, ResponseHandler handler) {
        String url;
        try {
            User user = Session.getInstance().getCurrUser();
            url = RemoteHttpClient.url("gis_geocode")
                    .addEncodedQueryParameter("coords", URLEncoder.encode(coordsJson, "UTF-8"))
                    .addQueryParameter("flags", String.valueOf(DEFAULT_FLAGS))
                    .addQueryParameter("city_radius", "0")
                    .addQueryParameter("dist_from_unit", "0")
                    .addQueryParameter("txt_dist", "")
                    .addQueryParameter("house_detect_radius", "0")
                    .addQueryParameter("uid", String.valueOf(user == null ? 0 : user.getId()))
                    .build().toString();
        } catch (RuntimeException | UnsupportedEncodingException e) {
            RemoteHttpClient.getInstance().fail(handler, 6, e);
            return;
        }
        RemoteHttpClient.getInstance().get(url, handler);
    }
}
