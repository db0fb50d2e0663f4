/*
 * Shows the parameter form for one remote command on one unit, and sends it. setContent reads the
 * command name, template and unit id from the arguments, builds a Form from the template and adds
 * one configured view per field. onStart and onActivityResult forward to those views, so both need
 * setContent to have run first. A submit checks the network, validates, shows progress and gathers
 * the field values asynchronously. It then sends the joined string with the unit's remoteCommand,
 * and the response handler hides the progress and leaves the screen on success.
 */
package com.jalberix.wialon_client.ui.commands;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.commands.validation.MaxLengthValidator;
import com.jalberix.wialon_client.ui.commands.validation.MinMaxNumberValidator;
import com.jalberix.wialon_client.ui.commands.validation.RequiredValidator;
import com.jalberix.wialon_client.ui.commands.views.FieldView;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.utils.OnActivityResultListener;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

public class FormFragment extends BaseHeaderFragment {

    private static final String LOG_TAG = "Form_Tag";
    /**
     * Keys are built from the class's string form, "class " followed by the full class name, so
     * they do not clash with other fragments' keys.
     */
    private static final String ARG_COMMAND_NAME = FormFragment.class + ".arg_command_name";
    private static final String ARG_UNIT_ID = FormFragment.class + ".arg_unit_id";
    private static final String ARG_TEMPLATE = FormFragment.class + ".arg_template";

    /**
     * Error code in the command response after which the form is closed instead of showing a
     * message.
     */
    private static final int ERROR_ACCESS_DENIED = 7;

    private String commandName;
    private Unit unit;
    private LinearLayout container;
    private View buttonProgress;
    private View splashView;
    private View submitButton;

    private Form form;

    /**
     * Only the unit's id goes into the arguments; the Unit itself is looked up again from the
     * session when the view is created.
     */
    public static Fragment create(String commandName, Unit unit, String template) {
        final Bundle bundle = new Bundle();
        bundle.putString(FormFragment.ARG_COMMAND_NAME, commandName);
        bundle.putString(FormFragment.ARG_TEMPLATE, template);
        bundle.putLong(FormFragment.ARG_UNIT_ID, unit.getId());

        final FormFragment fragment = new FormFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_form, container, false);
        commandName = getArguments().getString(ARG_COMMAND_NAME);
        // May be null when the session no longer holds a unit with that id. In that case onResult
        // closes the form instead of sending.
        unit = getUnit();
        setTitle(commandName);

        this.container = (LinearLayout) view.findViewById(R.id.container);
        buttonProgress = view.findViewById(R.id.buttonProgress);
        splashView = view.findViewById(R.id.splashView);
        submitButton = view.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new SubmitButtonClickListener());

        final String template = getArguments().getString(ARG_TEMPLATE);
        // Throws IllegalArgumentException when the template is not a JSON object, and the
        // exception is not caught here.
        this.form = FormUtils.createForm(template);
        buildUi(view);

        return view;
    }

    /**
     * Returns null both for an unknown id and for an item that is not a Unit.
     */
    private Unit getUnit() {
        final long unitId = getArguments().getLong(ARG_UNIT_ID);
        final Session session = Session.getInstance();
        Item item = session.getItem(unitId);
        if (item != null && item instanceof Unit) {
            item = (Unit) item;
        } else {
            item = null;
        }
        return (Unit) item;
    }

    /**
     * A template with no props shows the no-params notice. If building any field view throws, the
     * error is logged, the common error is shown and the screen is closed.
     */
    private void buildUi(View view) {
        if (form.getFields().length == 0) {
            showNoParamsView(view);
        } else {
            try {
                for (Field field : form.getFields()) {
                    container.addView(createViewField(field));
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Cannot build ui fields", ex);
                UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
                getActivity().onBackPressed();
            }
        }
    }

    private void showNoParamsView(View view) {
        final View infoView = view.findViewById(R.id.noParams);
        infoView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one view in this order: create it by type, then set label, default and values, then
     * make TEXT and FILE single-line, then add validators. The view is stored on the field so that
     * Form and onActivityResult can reach it later.
     */
    private View createViewField(Field field) {
        final FieldType type = new StringToFieldTypeConverter()
                .convert(field.getType());

        final FieldViewBuilder builder = new FieldViewBuilder(FieldFactory
                .create(getActivity(), unit, type))
                .addLabel(field.getLabel())
                .addDefault(field.getDefaultValue())
                .addValues(field.getValue());

        if (type == FieldType.TEXT
                || type == FieldType.FILE) {
            builder.addSingleLine();
        }

        // A validate entry takes over, and its branch decides the required and length checks.
        // Without one, a positive maxlength and the require flag each add their own validator.
        if (!TextUtils.isEmpty(field.getValidate())) {
            setValidator(builder, field);
        } else {
            if (field.getMaxLength() != null && field.getMaxLength() > 0) {
                builder.addValidator(new MaxLengthValidator(field.getMaxLength(), getString(R.string.commands_error_max_length, String.valueOf(field
                        .getMaxLength()))));
            }
            if (field.isRequired()) {
                builder.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));
            }
        }

        final FieldView fieldView = builder.build();
        field.setFieldView(fieldView);
        return fieldView;
    }

    /**
     * For "float" and "integer" the input becomes numeric, with decimals allowed only for float.
     * The field is then always required, whatever its require flag says, and maxlength is ignored.
     * Any other validate string falls back to the length and required checks.
     */
    private void setValidator(FieldViewBuilder b, Field f) {
        final Double min = f.getMin();
        final Double max = f.getMax();
        final Integer maxLength = f.getMaxLength();
        if (f.getValidate().equals("float")) {
            b.addInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            b.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));
            addMinMaxValidator(b, min, max);
        } else if (f.getValidate().equals("integer")) {
            b.addInputType(InputType.TYPE_CLASS_NUMBER);
            b.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));
            addMinMaxValidator(b, min, max);
        } else {
            if (maxLength != null && maxLength > 0) {
                b.addValidator(new MaxLengthValidator(maxLength, getString(R.string.commands_error_max_length, String.valueOf(maxLength))));
            }
            if (f.isRequired()) {
                b.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));
            }
        }
    }

    private void addMinMaxValidator(FieldViewBuilder b, Double min, Double max) {
        // Both bounds must be present and not both zero. For example, min 0 and max 0 adds
        // nothing, while min 0 and max 100 adds a range check.
        if (min != null && max != null
                && (min != 0.0 || max != 0.0)) {
            b.addValidator(new MinMaxNumberValidator(min, max, getString(R.string.commands_error_out_of_bounds, String.valueOf(min), String.valueOf(max))));
        }
    }

    /**
     * Swaps the submit button for the progress indicator and shows the splash. While shown, the
     * splash is clickable and focusable, so it takes the taps that reach it.
     */
    private void showButtonProgress(boolean show) {
        submitButton.setVisibility(show ? View.GONE : View.VISIBLE);
        buttonProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        splashView.setVisibility(show ? View.VISIBLE : View.GONE);

        splashView.setFocusable(show);
        splashView.setClickable(show);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every field view implementing OnActivityResultListener receives each result, whatever
        // its request code.
        for (Field field : form.getFields()) {
            if (field.getFieldView() instanceof OnActivityResultListener) {
                final OnActivityResultListener resultListener = (OnActivityResultListener) field.getFieldView();
                resultListener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        form.onStart();
    }

    private class SubmitButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The network check comes first, so no validation or value gathering starts while
            // offline.
            if (!LoginActivity.isNetworkAvailable(getActivity())) {
                UIUtils.showError(getActivity(), getString(R.string.no_connection));
                return;
            }

            // An invalid form returns here without showing progress or any message from this
            // class.
            if (form.validate()) {
                showButtonProgress(true);
                form.prepareValues(new FieldResultListener());
            }
        }
    }

    private class FieldResultListener implements Form.OnResultListener {
        @Override
        public void onResult(final String result) {
            // Without a unit nothing is sent, and the form is closed.
            if (unit == null) {
                getActivity().onBackPressed();
            } else {
                unit.remoteCommand(commandName, "", result, 60, 0L, new SendCommandResponseHandler());
                // Keeps the progress shown until the command response arrives.
                showButtonProgress(true);
            }
        }

        @Override
        public void onError(final String cause, View failedView) {
            // A file field's upload can fail after the user has left the form.
            if (!isAdded()) return;
            // Progress is hidden so the user can correct the input and submit again.
            showButtonProgress(false);
            UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
        }
    }

    private class SendCommandResponseHandler extends ResponseHandler {

        @Override
        public void onSuccess(String responseText) {
            super.onSuccess(responseText);
            // View updates go through runOnUiThread so they run on the UI thread, whatever thread
            // delivers the response; they are dropped once the user has left the form.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    showButtonProgress(false);
                    UIUtils.showToast(getActivity(), getString(R.string.commands_sent_success));
                    getActivity().onBackPressed();
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, Throwable throwableError) {
            // The base handler runs first, on the delivering thread, before the UI work is posted.
            super.onFailure(errorCode, throwableError);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    showButtonProgress(false);
                    // Access denied closes the form; any other code shows the common error.
                    if (errorCode == ERROR_ACCESS_DENIED) {
                        getActivity().onBackPressed();
                    } else {
                        UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
                    }
                }
            });
        }
    }
}
