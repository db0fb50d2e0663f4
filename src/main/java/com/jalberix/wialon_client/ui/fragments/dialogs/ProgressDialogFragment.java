/*
 * Shows a platform ProgressDialog with a message taken from its arguments, so it must be created
 * through newInstance. Taps outside the dialog do not close it.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {
    private final static String PROGRESS_DIALOG_KEY = "progress_dialog_key";

    public static ProgressDialogFragment newInstance(String msg) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(PROGRESS_DIALOG_KEY, msg);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(PROGRESS_DIALOG_KEY));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
