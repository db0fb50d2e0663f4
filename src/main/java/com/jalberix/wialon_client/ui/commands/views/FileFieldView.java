/*
 * Form field that lets the user pick a file with an external picker. On submit, it uploads the
 * file to the unit's storage and reports the stored path. Tapping the text opens the picker, and
 * the host activity must forward its result to onActivityResult, which writes the chosen path into
 * the text view. prepareValue keeps the listener and starts the upload. The response handler then
 * reports success or failure back on the UI thread. A required-field validator is attached at
 * construction, so an empty selection fails validation.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.validation.RequiredValidator;
import com.jalberix.wialon_client.ui.views.utils.OnActivityResultListener;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.File;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;

public class FileFieldView extends FieldView implements OnActivityResultListener {

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int FILE_PICKER_RESULT = 101;

    private final Unit unit;
    private TextView fileTextView;
    /**
     * Listener from the latest prepareValue call. The upload callbacks, which arrive later, report
     * to it.
     */
    private OnValuePreparedListener valuePreparedListener;

    public FileFieldView(Context context, Unit unit) {
        super(context);
        this.unit = unit;
        init(context);
    }

    private void init(Context context) {
        fileTextView = new TextView(context);
        fileTextView.setHint(R.string.commands_browse);
        fileTextView.setTextColor(getResources().getColor(R.color.primary_color));
        fileTextView.setPadding(0, 8, 0, 8);
        fileTextView.setOnClickListener(new FileTextViewClickListener());
        addView(fileTextView, 0, createDefaultLParams());
        addValidator(new RequiredValidator(getResources().getString(R.string.commands_error_empty_field)));
    }

    @Override
    public String getValue() {
        return fileTextView.getText().toString();
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        String fileName = fileTextView.getText().toString();
        // The listener is stored before any branch so that the upload callbacks can reach it.
        this.valuePreparedListener = valuePreparedListener;
        if(!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                uploadFile(file);
                return;
            }
        }
        // Reached when the text is empty or no file exists at that path; in that case no upload
        // starts.
        valuePreparedListener.onFailure("The file does not exists", this);
    }

    private void uploadFile(File file) {
        final String dir = "cmd_files";
        // Files go into the "cmd_files" directory. The reported value is that directory joined
        // with the file name, so picking /sdcard/a.bin yields "cmd_files/a.bin".
        unit.filePut(1, dir, file, 0, 10000, new UploadFileListener(String.format("%s/%s", dir, file.getName())));
    }

    @Override
    public View getInputView() {
        return fileTextView;
    }

    /**
     * Runs the listener through the activity's UI thread, so the field's context must be an
     * Activity.
     */
    private void notifyInUiThread(final String text, final boolean successful) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(successful) {
                    valuePreparedListener.onValuePrepared(text, FileFieldView.this);
                } else {
                    valuePreparedListener.onFailure(text, FileFieldView.this);
                }
            }
        });
    }

    @Override
    protected void onValidationError(String errorMessage) {
        showErrorTextView(true, errorMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_PICKER_RESULT && data != null) {
            ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
            if (result.getCount() > 0) {
                // Only the first selected name is used. It is appended directly to the picker
                // path, so "/sdcard/" plus "a.bin" gives "/sdcard/a.bin", which needs the path to
                // end with a separator.
                String filePath = result.getPath() + result.getNames().get(0);
                fileTextView.setText(filePath);
            }
        }
    }

    private class FileTextViewClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears any shown validation error as soon as the user opens the picker again.
            hideErrorTextView();
            ExFilePicker picker = new ExFilePicker();
            picker.setCanChooseOnlyOneItem(true);
            picker.setNewFolderButtonDisabled(true);
            picker.setQuitButtonEnabled(true);
            picker.start((Activity) getContext(), FILE_PICKER_RESULT);
        }
    }

    private class UploadFileListener extends ResponseHandler {

        private final String path;

        UploadFileListener(String path) {
            super();
            this.path = path;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            notifyInUiThread(path, true);
        }

        @Override
        public void onFailure(int errorCode, Throwable throwableError) {
            super.onFailure(errorCode, throwableError);
            // On failure, the listener receives the numeric error code as text instead of a path.
            notifyInUiThread(String.valueOf(errorCode), false);
        }
    }
}
