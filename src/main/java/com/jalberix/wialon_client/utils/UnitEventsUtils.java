/*
 * Moves a unit's timeline events between the app and the server: getShortEvents builds the list of
 * kinds the filter offers, loadEvents sends the chosen kinds to unit/get_events, and parseEvents
 * turns the answer into Event objects whose fields depend on the kind. The parallel arrays below,
 * indexed by the position of the server type in TYPES, tie each kind's server name to its ids,
 * state, metric and label. The remaining methods style formatted times and dates as spans with a
 * larger main part and an accent colour.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.utils.maps.LatLngComp;
import com.wialon.core.Session;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A unit's events for the timeline, loaded from the server, and the formatting of event times.
 * Times are UNIX seconds and are shown in the server time zone.
 */
public class UnitEventsUtils {

    /**
     * The event kinds: server type, ShortEvent id (= Event.timelineState), Event.state, metric
     * type (TimelineUtils.TYPE_TO_DRAWABLE key) and name, by index.
     */
    private static final List<String> TYPES = Arrays.asList("trips", "fuel_fillings", "fuel_thefts", "parkings", "stops");
    /**
     * These arrays must keep the length and order of TYPES: parseEvents and getShortEvents index
     * all of them with the same i, so a kind added to one list alone throws or mismatches.
     */
    private static final int[] IDS = {Event.ST_TRIP, Event.ST_FILLED, Event.ST_THEFT, Event.STATE_PARKING, Event.STATE_STOP};
    /**
     * Fillings and thefts share STATE_LLS; parseEvents tells them apart by their IDS entry.
     */
    private static final int[] STATES = {Event.STATE_TRIP, Event.STATE_LLS, Event.STATE_LLS, Event.STATE_PARKING, Event.STATE_STOP};
    /**
     * Parkings and stops both show a duration, computed in parseEvents from the event's start and
     * end.
     */
    private static final String[] METRIC_TYPES = {"distance", "fuel_up", "fuel_down", "duration", "duration"};
    private static final int[] NAMES = {R.string.timeline_trips, R.string.timeline_fuel_fillings,
            R.string.timeline_fuel_thefts, R.string.timeline_parkings, R.string.timeline_stops};

    /**
     * Hours and minutes, the part of a formatted time shown large.
     */
    private static final Pattern MAIN_TIME = Pattern.compile("\\d{1,2}[:.]\\d{2}");

    public interface EventsListener {
        /**
         * Both methods are called on an SDK thread.
         */
        void onEventsLoaded(List<Event> events);

        /**
         * errorCode is the HTTP client's failure code, or the fixed code that loadEvents uses when
         * the answer cannot be parsed.
         */
        void onError(int errorCode);
    }

    /**
     * Every kind the timeline filter offers, in a fixed order.
     */
    public static List<ShortEvent> getShortEvents(Context context) {
        // A new list on every call, with names resolved through the given context and so in its
        // current language.
        List<ShortEvent> events = new ArrayList<>();
        for (int i = 0; i < TYPES.size(); i++) {
            events.add(new ShortEvent(IDS[i], context.getString(NAMES[i]), TYPES.get(i), METRIC_TYPES[i]));
        }
        return events;
    }

    /**
     * Asks for the events of the given kinds between from and to (seconds):
     * unit/get_events {"itemId":id,"ivalType":1,"ivalFrom":from,"ivalTo":to,"eventType":"trips,stops"}.
     * The answer holds one array per asked kind, see parseEvents.
     */
    public static void loadEvents(final Context context, long unitId, long from, long to, List<ShortEvent> kinds,
                                  final EventsListener listener) {
        StringBuilder types = new StringBuilder();
        // Joins the server types with commas, e.g. trips and stops give "trips,stops"; an empty
        // kinds list sends an empty eventType.
        for (ShortEvent kind : kinds) {
            if (types.length() > 0) {
                types.append(',');
            }
            types.append(kind.getType());
        }
        JsonObject params = new JsonObject();
        params.addProperty("itemId", unitId);
        params.addProperty("ivalType", 1);
        params.addProperty("ivalFrom", from);
        params.addProperty("ivalTo", to);
        params.addProperty("eventType", types.toString());
        // The call is asynchronous: loadEvents returns at once, and each handler path below calls
        // the listener once.
        RemoteHttpClient.getInstance().remoteCall("unit/get_events", params.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                List<Event> events;
                try {
                    // Malformed JSON, a missing field or a wrong type all surface as
                    // RuntimeExceptions from Gson or the parse steps, and are reported through
                    // onError instead of escaping into the SDK thread.
                    events = parseEvents(context, response);
                } catch (RuntimeException e) {
                    listener.onError(6);
                    return;
                }
                // Kept outside the try, so an exception thrown by the listener itself is not
                // mistaken for a parse error.
                listener.onEventsLoaded(events);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                listener.onError(errorCode);
            }
        });
    }

    /**
     * The answer: {"trips":[{"from":{"t":sec,"x":lon,"y":lat},"to":{..},"format":{"distance":"12.3 km",
     * "avg_speed":"41 km/h"},"track":[{"x":lon,"y":lat},..]}], "fuel_fillings":[{"from":..,"to":..,
     * "value":"25.0 l"}], "fuel_thefts":[same], "parkings":[{"from":..,"to":..}], "stops":[same]}.
     * Unknown keys are skipped.
     */
    private static List<Event> parseEvents(Context context, String response) {
        List<Event> events = new ArrayList<>();
        Gson gson = Session.getInstance().getGson();
        // Uses the session's shared parser and Gson instance; a top level that is not an object
        // makes getAsJsonObject throw, which loadEvents turns into an error.
        JsonObject root = Session.getInstance().getJsonParser().parse(response).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            // Events come out grouped by kind in the answer's key order and are not sorted by time
            // here; keys not in TYPES give -1 and are skipped.
            int i = TYPES.indexOf(entry.getKey());
            if (i < 0) {
                continue;
            }
            // Each kind's value must be an array of objects; anything else throws and fails the
            // whole answer.
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject eventJson = element.getAsJsonObject();
                Event event = new Event(STATES[i], gson.fromJson(eventJson.get("from"), Event.Point.class),
                        gson.fromJson(eventJson.get("to"), Event.Point.class));
                event.timelineState = IDS[i];
                // Only trips carry format and track; track points are x = longitude, y = latitude,
                // so add receives them swapped into lat, lon order. Without a track key
                // trackCoordinates is left untouched.
                if (IDS[i] == Event.ST_TRIP) {
                    event.format = gson.fromJson(eventJson.get("format"), Event.Format.class);
                    if (eventJson.has("track")) {
                        event.trackCoordinates = new LatLngComp();
                        for (JsonElement p : eventJson.getAsJsonArray("track")) {
                            Event.Point point = gson.fromJson(p, Event.Point.class);
                            event.trackCoordinates.add(point.y, point.x);
                        }
                    }
                } else if (STATES[i] == Event.STATE_LLS) {
                    // The value string, unit included, is kept as text; a missing value throws and
                    // fails the whole answer.
                    event.llsWithMetric = eventJson.get("value").getAsString();
                    event.isFillUp = IDS[i] == Event.ST_FILLED;
                } else {
                    // The duration is the end minus the start in seconds, e.g. from 1000 to 1600
                    // gives 600 for TimeUtils to format.
                    event.setFormattedValue(TimeUtils.getFormattedDuration(context, event.to.t - event.from.t));
                }
                events.add(event);
            }
        }
        return events;
    }

    public static Spanned getFormattedEventTime(long time, DateFormat timeFormat, int accentColor) {
        // Sizes of 0 leave the text size alone, so only the colour of the secondary parts changes.
        return getFormattedEventTime(time, timeFormat, accentColor, 0, 0);
    }

    /**
     * Hours and minutes in mainSize sp, the rest (seconds, AM/PM) in secondarySize sp and the accent
     * color. A size of 0 keeps the text size.
     */
    public static Spanned getFormattedEventTime(long time, DateFormat timeFormat, int accentColor, int mainSize,
                                                int secondarySize) {
        // Times are seconds and Date takes milliseconds.
        String text = timeFormat.format(new Date(time * 1000L));
        SpannableString result = new SpannableString(text);
        // The first hours-and-minutes match marks the main part. For "10:45:30 PM" it spans 0 to
        // 5, so ":30 PM" (5 to 11) gets the secondary style and the empty prefix gets none;
        // without a match the whole text counts as main and no secondary span is set.
        Matcher matcher = MAIN_TIME.matcher(text);
        int start = 0;
        int end = text.length();
        if (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
        }
        if (mainSize > 0) {
            // The true argument makes the size density-independent pixels.
            result.setSpan(new AbsoluteSizeSpan(mainSize, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setSecondary(result, 0, start, accentColor, secondarySize);
        setSecondary(result, end, text.length(), accentColor, secondarySize);
        return result;
    }

    /**
     * "dd MMM", with the month in the accent color.
     */
    public static Spanned getFormattedEventDate(long time, int accentColor) {
        String text = TimeUtils.getFormattedEventDate(time);
        SpannableString result = new SpannableString(text);
        // Everything from the first space on, the space included, gets the accent: in "05 Mar"
        // that is index 2 to 6. Without a space the text stays plain.
        int space = text.indexOf(' ');
        if (space >= 0) {
            setSecondary(result, space, text.length(), accentColor, 0);
        }
        return result;
    }

    private static void setSecondary(SpannableString text, int start, int end, int color, int size) {
        // An empty range, such as no prefix before the main part, gets no span.
        if (start >= end) {
            return;
        }
        text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (size > 0) {
            text.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Only static members; no instances.
     */
    private UnitEventsUtils() {
    }
}
