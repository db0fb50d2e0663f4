/*
 * Holds the text view of a recycled row.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.widget.TextView;

public class DaysViewHolder {
    public TextView textView;
}
