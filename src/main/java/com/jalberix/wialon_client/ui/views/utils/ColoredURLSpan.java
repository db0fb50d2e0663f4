package com.jalberix.wialon_client.ui.views.utils;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Subclass of {@link URLSpan} that is used to get text color for existing spannables.
 */
public class ColoredURLSpan extends URLSpan {
    private int color;

    /**
     * Constructor.
     * @param url The URL of any place.
     */
    public ColoredURLSpan(String url) {
        super(url);
    }

    /**
     * Constructor.
     * @param src Source parcel with data for new instance creation.
     */
    public ColoredURLSpan(Parcel src) {
        super(src);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Read before super switches the paint to the link colour, so this keeps the colour of the
        // surrounding text.
        color = tp.getColor();
        super.updateDrawState(tp);
    }

    /**
     * Get text color for URL spannable.
     * @return The color of the text of URL span.
     */
    public int getTextColor() {
        // Returns 0 until updateDrawState has run at least once.
        return color;
    }
}
