/*
 * Holds the fields of one command form and turns their inputs into a single command parameter
 * string. validate checks the fields in order. prepareValues then asks every field for its value,
 * and the fields answer through one shared listener, possibly later. Answers are stored in
 * results, keyed by view hash code, and counted in preparedValueCounter. When the count reaches
 * the number of fields, the answers are joined and passed to the OnResultListener that
 * prepareValues saved.
 */
package com.jalberix.wialon_client.ui.commands;

import android.view.View;

import com.jalberix.wialon_client.ui.commands.views.FieldView;

import java.util.HashMap;
import java.util.Map;

class Form {

    private final Field[] fields;
    private final Map<Integer, String> results;

    private int preparedValueCounter;

    private OnResultListener resultListener;

    public Form(Field[] fields) {
        this.fields = fields;
        this.results = new HashMap<>();
    }

    public Field[] getFields() {
        return fields;
    }

    /**
     * Stops at the first field that fails, so later fields are not validated; a form with no
     * fields is valid.
     */
    public boolean validate() {
        boolean valid = false;
        for (Field field : fields) {
            final FieldView fieldView = field.getFieldView();
            if (!fieldView.validate()) {
                return valid;
            }
        }
        valid = true;
        return valid;
    }

    /**
     * With no fields the loop does nothing, and the listener is never called.
     */
    public void prepareValues(OnResultListener listener) {
        this.resultListener = listener;
        // Fields that answered after a failed field on an earlier submit do not count here.
        preparedValueCounter = 0;

        final FieldView.OnValuePreparedListener fieldListener = new PreparedValuesListener();
        for (Field field : fields) {
            final FieldView fieldView = field.getFieldView();
            fieldView.prepareValue(fieldListener);
        }
    }

    public void onStart() {
        for (Field field : fields) {
            field.getFieldView().onStart();
        }
    }

    /**
     * Joins the values in field order with a pipe, looking each one up by its field view's hash
     * code. For three fields answering "a", "", "b" the result is "a||b".
     */
    private String mergeResults() {
        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < fields.length; i++) {
            final Field field = fields[i];
            stringBuilder.append(results.get(field.getFieldView().hashCode()));
            if (i < fields.length - 1) {
                stringBuilder.append("|");
            }
        }

        return stringBuilder.toString();
    }

    private class PreparedValuesListener implements FieldView.OnValuePreparedListener {
        @Override
        public void onValuePrepared(final String result, View sourceView) {
            // Keyed by the reporting view's hash code, which mergeResults must find again through
            // each field view's hashCode.
            results.put(sourceView.hashCode(), result);
            preparedValueCounter++;
            if (preparedValueCounter == fields.length) {
                final String preparedResult = mergeResults();
                preparedValueCounter = 0;
                resultListener.onResult(preparedResult);
            }
        }

        @Override
        public void onFailure(final String cause, View failedView) {
            // One failing field aborts the whole submission and resets the count; fields that
            // answer after it count up again, until the next submit starts from zero.
            preparedValueCounter = 0;
            resultListener.onError(cause, failedView);
        }
    }

    interface OnResultListener {

        void onResult(final String string);

        void onError(final String cause, View failedView);
    }
}
