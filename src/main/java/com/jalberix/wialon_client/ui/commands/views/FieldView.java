/*
 * Base for the form's input fields: a vertical layout that owns an error line, an optional label
 * and an ordered list of validators. Subclasses insert their own input view at index 0 and supply
 * the value. Because subclasses insert at index 0, the error line stays last, and setLabel, also
 * inserting at index 0, puts the label on top when called after construction. validate runs the
 * validators in order and reports the first failure through onValidationError. prepareValue hands
 * the value to a listener, and a subclass may call that listener later. By default, onSetValues,
 * setDefaultValue, getInputView and the lifecycle callbacks do nothing.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.validation.ValidationResult;
import com.jalberix.wialon_client.ui.commands.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public abstract class FieldView extends LinearLayout implements Lifecycle {

    /**
     * Each subclass shown calls one of these two methods per prepareValue call, passing itself as
     * sourceView.
     */
    public interface OnValuePreparedListener {
        void onValuePrepared(String value, View sourceView);
        void onFailure(String message, View sourceView);
    }

    private TextView errorTextView;
    private List<Validator> validators = new ArrayList<>();

    public FieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        errorTextView = createErrorTextView(context);

        addView(errorTextView);
        // The error line is hidden as INVISIBLE rather than GONE, so it keeps its space. hasError
        // reads false until a message is shown.
        hideErrorTextView();
    }

    private TextView createErrorTextView(Context context) {
        TextView textView = new TextView(new ContextThemeWrapper(context, R.style.TextView_Error), null, 0);
        textView.setLayoutParams(createDefaultLParams());

        return textView;
    }

    public void addValidator(Validator validator) {
        this.validators.add(validator);
    }

    public void setLabel(String label) {
        TextView labelTextView = new TextView(getContext());
        labelTextView.setText(label);
        labelTextView.setTextColor(getContext().getResources().getColor(R.color.gray_hint));
        addView(labelTextView, 0, createDefaultLParams());
    }

    public void onSetValues(String jsonValue) {
        // do nothing
    }

    /**
     * Returns null by default. Subclasses that have a focusable control return it here.
     */
    public View getInputView() {
        return null;
    }

    protected void hideErrorTextView() {
        showErrorTextView(false, "");
    }

    protected boolean hasError() {
        return errorTextView.getVisibility() == VISIBLE;
    }

    protected void showErrorTextView(boolean isVisible, String message) {
        errorTextView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        errorTextView.setText(message);
    }

    protected LinearLayout.LayoutParams createDefaultLParams() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public abstract String getValue();

    protected void onValidationError(String errorMessage) {
        //do nothing
    }

    public boolean validate() {
        if (this.validators != null) {
            // Stops at the first failing validator, so only that validator's message reaches
            // onValidationError. The value is read again for each validator.
            for (Validator validator : this.validators) {
                String value = getValue();
                // A null value skips every remaining check and counts as valid. RadiosFieldView
                // always returns null, so its validators never run.
                if (value == null) {
                    return true;
                }

                ValidationResult validationResult = validator.validate(value);
                if (!validationResult.isSuccessful()) {
                    onValidationError(validationResult.getErrorMessage());
                    return false;
                }
            }
        }
        return true;
    }

    public void setDefaultValue(String value) {
        //do nothing
    }

    public abstract void prepareValue(OnValuePreparedListener valuePreparedListener);

    @Override
    public void onStart() {
        //do nothing
    }

    @Override
    public void onStop() {
        //do nothing
    }
}
