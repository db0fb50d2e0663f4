/*
 * Form field offering exactly one choice from JSON-described options shown as radio buttons, whose
 * tags hold the params. Only prepareValue reads the selection and reports the checked button's
 * tag. getValue returns null, which makes the base validation pass without running any validator.
 * A default given through setDefaultValue is stored and applied on the first onStart.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalberix.wialon_client.ui.commands.FormUtils;

import java.util.List;

public class RadiosFieldView extends FieldView {

    private RadioGroup radioGroup;
    /**
     * Held until the first onStart rather than applied when set.
     */
    private String defaultValue;

    private boolean isInitialized = false;

    public RadiosFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        radioGroup = new RadioGroup(context);
        addView(radioGroup, 0, createDefaultLParams());
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void onSetValues(String json) {
        List<Value> values = FormUtils.getValuesFromJson(json);

        for (Value value : values) {
            radioGroup.addView(createRadioButton(value), createDefaultLParams());
        }

        // The first option is checked right away, so a choice exists before onStart runs.
        if (radioGroup.getChildCount() > 0) {
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        }
    }

    private RadioButton createRadioButton(Value value) {
        RadioButton button = new RadioButton(getContext());
        button.setText(value.displayed);
        button.setTag(value.param);

        return button;
    }

    @Override
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        final int count = radioGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            if (radioButton.isChecked()) {
                String result = (String) radioButton.getTag();
                valuePreparedListener.onValuePrepared(result, this);
                return;
            }
        }

        // Reached only when no button is checked, for example when there are no options.
        valuePreparedListener.onFailure("has no result", this);
    }

    @Override
    public void onStart() {
        if (!isInitialized) {
            // Applied once only, so coming back from the file picker keeps the user's choice.
            isInitialized = true;
            final int count = radioGroup.getChildCount();

            // If the default matches no button's tag, the first-button choice made in onSetValues
            // stays.
            if(defaultValue != null) {
                for (int i = 0; i < count; i++) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                    String tag = (String) radioButton.getTag();
                    // Calling equals on the tag requires every button tag, taken from the option
                    // params, to be non-null.
                    if (tag.equals(defaultValue)) {
                        radioButton.setChecked(true);
                        return;
                    }
                }
            } else if (count > 0) {
                    ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            }
        }
    }
}
