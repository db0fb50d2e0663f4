/*
 * Event subtype that adds display helpers for a unit's current state: choosing the list icon for
 * that state and formatting when the state began.
 */
package com.jalberix.wialon_client.model;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;

public class UnitState extends Event {

    /**
     * Parking uses the parking bitmap as it is. Trip and stop pass the motion bitmap and the speed
     * text to BitmapUtils.getSpeedBitmap. Every other state falls back to the plain motion bitmap.
     */
    public Bitmap getStateDrawable(Bitmap listMotion, Bitmap listParking, String currentSpeedWithMetric) {
        Bitmap result;
        switch (state) {
            case Event.STATE_PARKING:
                result = listParking;
                break;
            case Event.STATE_TRIP:
            case Event.STATE_STOP:
                result = BitmapUtils.getSpeedBitmap(listMotion, currentSpeedWithMetric);
                break;
            default:
                result = listMotion;
                break;
        }
        return result;
    }

    /**
     * Shows a time for starts that fall today and a date otherwise, and substitutes " - " when
     * formatting yields empty text; from must be set.
     */
    public Spanned getStartAt(int secondaryColor, DateFormat timeFormat) {
        Spanned formattedTime;
        if (TimeUtils.isToday(from.t)) {
            formattedTime = UnitEventsUtils.getFormattedEventTime(from.t, timeFormat, secondaryColor);
        } else {
            formattedTime = UnitEventsUtils.getFormattedEventDate(from.t, secondaryColor);
        }
        if (TextUtils.isEmpty(formattedTime)) {
            formattedTime = new SpannableString(" - ");
        }
        return formattedTime;
    }
}
