/*
 * Sets up process-wide services at app start: whether the server session uses internal GIS, the
 * Mapbox SDK, crash reporting through Crashlytics and Sentry, and the combined analytics tracker.
 * Other code reaches the app object through get(context) and the shared tracker through
 * getAnalytics. It picks its map screen through the two map factory methods, which both branch on
 * BuildConfig.MAPS_API. initLogger builds a logback setup that writes both to a file and to
 * logcat.
 */
package com.jalberix.wialon_client;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.multidex.MultiDex;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.crashlytics.android.Crashlytics;
import com.jalberix.wialon_client.analytics.AllAnalytics;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxFragment;
import com.mapbox.mapboxsdk.Mapbox;
import com.wialon.core.Session;

import io.fabric.sdk.android.Fabric;
import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.io.File;

import org.slf4j.LoggerFactory;

public class WialonApp extends Application {
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        Session.getInstance().setInternalGis(BuildConfig.IS_INTERNAL_GIS);
        MapboxFragment.checkExternalServiceUri();
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        Fabric.with(this, new Crashlytics());
        Sentry.init(new Uri.Builder().scheme("https")
                .encodedAuthority("SENTRY_PUBLIC_KEY:SENTRY_SECRET_KEY@sentry.example")
                .appendPath("23")
                .build().toString(), new AndroidSentryClientFactory(this));
        // Assigned last and read by getAnalytics. Until onCreate reaches this line the field is
        // null.
        analytics = AllAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the rest of startup.
        MultiDex.install(this);
    }

    private void initLogger() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops any configuration logback loaded on its own, so only the two appenders added
        // below remain on the root logger.
        lc.reset();

        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(lc);
        fileEncoder.setPattern("%date{ISO8601} [%thread] %-5level %logger{36}[%L:%M] - %msg%n");
        // Each encoder and appender is started only after its context and settings are set. An
        // appender that is not started ignores events.
        fileEncoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(lc);
        // The log file is wialon_client_log.txt in the shared public Downloads directory.
        fileAppender.setFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator
                + "wialon_client_log.txt");
        fileAppender.setEncoder(fileEncoder);
        fileAppender.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        // Child loggers add to the root's appenders by default, so attaching here sends every
        // logger's output to both the file and logcat.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);
    }

    public static Class getMapFragmentClass() {
        Class mapsClass;
        // Only the exact string "Mapbox" selects Mapbox. Any other value, including the current
        // "Google", falls back to Google Maps. getMapFragment uses the same test, so the returned
        // class and instance always match.
        if (BuildConfig.MAPS_API.equals("Mapbox")) {
            mapsClass = MapboxFragment.class;
        } else {
            mapsClass = GoogleMapFragment.class;
        }
        return mapsClass;
    }

    public static BaseMapFragment getMapFragment() {
        BaseMapFragment mapFragment;
        if (BuildConfig.MAPS_API.equals("Mapbox")) {
            mapFragment = new MapboxFragment();
        } else {
            mapFragment = new GoogleMapFragment();
        }
        return mapFragment;
    }

    public static WialonApp get(Context context) {
        // Casts the application context, so this throws ClassCastException if the app's
        // Application class is not WialonApp.
        return ((WialonApp) context.getApplicationContext());
    }

    public static Analytics getAnalytics(Context context) {
        // Returns null if called before onCreate has assigned the field.
        return get(context).analytics;
    }
}
