/*
 * Form field shown as a single check box whose value is "1" when checked and "0" otherwise.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;

public class CheckBoxFieldView extends FieldView {

    private static final String LOG_TAG = CheckBoxFieldView.class.getName() + "Form_Tag";

    private CheckBox checkBox;

    public CheckBoxFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        checkBox = new CheckBox(context);
        addView(checkBox, 0, createDefaultLParams());
    }

    @Override
    public void setDefaultValue(String value) {
        // Input that does not parse as an integer is logged and falls back to 0, so the box starts
        // unchecked. Any nonzero integer checks it.
        int defaultValue = 0;
        try {
            defaultValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, String.format("Value must be integer. [value = %s]", value));
        }
        checkBox.setChecked(defaultValue == 0 ? false : true);
        // Expects a label with at least one character at index 0. The label is hidden and its text
        // moves onto the box, minus a trailing colon, so "Enabled:" becomes "Enabled".
        TextView labelTextView = (TextView) getChildAt(0);
        labelTextView.setVisibility(GONE);
        String label = labelTextView.getText().toString();
        if (label.charAt(label.length() - 1) == ':') {
            label = label.substring(0, label.length() - 1);
        }
        checkBox.setText(label);
    }

    @Override
    public String getValue() {
        return checkBox.isChecked() ? "1" : "0";
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }
}
