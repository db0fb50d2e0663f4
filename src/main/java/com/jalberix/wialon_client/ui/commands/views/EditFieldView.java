/*
 * Form field backed by one themed text input whose value is its current text. A validation failure
 * shows the error text and switches to an error background. The next edit is seen by the watcher
 * before the text changes, which hides the error and restores the normal selector background.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.jalberix.wialon_client.R;

public class EditFieldView extends FieldView {

    private EditText editText;

    public EditFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        editText = new EditText(new ContextThemeWrapper(context, R.style.EditText_Default), null, 0);
        editText.addTextChangedListener(new InputTextWatcher());

        // Index 0 places the input above the error line added by the base class. A later setLabel
        // inserts the label above the input.
        addView(editText, 0, createDefaultLParams());
    }

    @Override
    public View getInputView() {
        return editText;
    }

    @Override
    public String getValue() {
        return editText.getText().toString();
    }

    @Override
    public void setDefaultValue(String value) {
        // An empty or null default leaves the field as it is rather than clearing it.
        if (!TextUtils.isEmpty(value)) {
            editText.setText(value);
        }
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }

    @Override
    protected void onValidationError(String errorMessage) {
        showErrorTextView(true, errorMessage);
        editText.setBackgroundResource(R.drawable.bg_edit_text_error);
    }

    private void refresh() {
        editText.setBackgroundResource(R.drawable.edit_text_selector);
    }

    private class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Acts only while an error is showing, so ordinary typing does not reset the
            // background on every keystroke.
            if (hasError()) {
                hideErrorTextView();
                refresh();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
