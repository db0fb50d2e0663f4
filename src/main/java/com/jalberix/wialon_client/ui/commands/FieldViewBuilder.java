/*
 * Wraps one FieldView and applies optional settings to it through chained calls, each returning
 * the builder. build hands back the same view, already changed by every earlier call.
 */
package com.jalberix.wialon_client.ui.commands;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalberix.wialon_client.ui.commands.validation.Validator;
import com.jalberix.wialon_client.ui.commands.views.FieldView;

class FieldViewBuilder {

    private final FieldView fieldView;

    public FieldViewBuilder(FieldView fieldView) {
        this.fieldView = fieldView;
    }

    public FieldViewBuilder addValidator(Validator validator) {
        fieldView.addValidator(validator);
        return this;
    }

    /**
     * A null or empty label is skipped, so the view keeps whatever label it already had.
     */
    public FieldViewBuilder addLabel(final String label) {
        if (!TextUtils.isEmpty(label)) {
            fieldView.setLabel(label);
        }
        return this;
    }

    /**
     * The values are the JSON array text taken from the template's value entry; null means the
     * field had none.
     */
    public FieldViewBuilder addValues(String values) {
        if (values != null) {
            fieldView.onSetValues(values);
        }
        return this;
    }

    /**
     * Works on any TextView input, EditText included. An input view of another kind, or a missing
     * one, is left unchanged.
     */
    public FieldViewBuilder addSingleLine() {
        final View view = fieldView.getInputView();
        if (view != null && view instanceof TextView) {
            ((TextView) view).setSingleLine();
        }
        return this;
    }

    /**
     * Unlike addSingleLine, this needs an EditText, so a plain TextView input ignores it.
     */
    public FieldViewBuilder addInputType(int inputType) {
        final View view = fieldView.getInputView();
        if (view != null && view instanceof EditText) {
            ((EditText) view).setInputType(inputType);
        }
        return this;
    }

    public FieldViewBuilder addDefault(String defValue) {
        if (defValue != null) {
            fieldView.setDefaultValue(defValue);
        }
        return this;
    }

    public FieldView build() {
        return fieldView;
    }
}
