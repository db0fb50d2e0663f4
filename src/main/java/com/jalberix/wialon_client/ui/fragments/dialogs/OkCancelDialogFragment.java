/*
 * A confirm dialog with a title, a message and an OK button, plus a Cancel button unless the type
 * is OK. Callers build it through one of two newInstance methods, which put the type, OK label and
 * texts into arguments that onCreateView reads back. Button listeners are kept in static fields,
 * not in the instance. OK runs its listener and dismisses, while both Cancel and a back press go
 * through onCancel to reach the cancel listener.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalberix.wialon_client.R;

public class OkCancelDialogFragment extends DialogFragment {
    /**
     * Public keys a caller may put into the Bundle passed to the first newInstance. A literal text
     * key wins over its resource-id key.
     */
    public final static String ALERT_TITLE_TEXT_RES = "alert_title_text_res";
    public final static String ALERT_TEXT_RES = "alert_text_res";
    public final static String ALERT_TITLE_TEXT = "alert_title_text";
    public final static String ALERT_TEXT = "alert_text";
    public final static String ALERT_LINKIFY = "alert_linkify";
    private final static String ALERT_TYPE = "alert_type";
    private final static String ALERT_OK_TEXT = "alert_ok_text";
    /**
     * Shared by all instances. Each newInstance sets them; the string-based one clears them, so
     * listeners from an earlier dialog do not fire.
     */
    private static BtnListener okBtnListener;
    private static BtnListener cancelBtnListener;

    /**
     * Writes the type and OK label into the caller's own Bundle before using it as the arguments.
     * okBtnText is a string resource id.
     */
    public static OkCancelDialogFragment newInstance(Bundle args,
                                                     TYPE type,
                                                     int okBtnText,
                                                     BtnListener onOkBtnPressed,
                                                     BtnListener onCancelBtnPressed) {
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        args.putInt(ALERT_TYPE, type.ordinal());
        args.putInt(ALERT_OK_TEXT, okBtnText);
        dialog.setArguments(args);

        okBtnListener = onOkBtnPressed;
        cancelBtnListener = onCancelBtnPressed;

        return dialog;
    }

    /**
     * Always labels the button with the ok string and clears both static listeners, so OK and
     * Cancel only close the dialog.
     */
    public static OkCancelDialogFragment newInstance(TYPE type, String title, String message, boolean isLinkify) {
        Bundle args = new Bundle();

        args.putInt(ALERT_TYPE, type.ordinal());
        args.putInt(ALERT_OK_TEXT, R.string.ok);
        args.putString(ALERT_TEXT, message);
        args.putString(ALERT_TITLE_TEXT, title);
        args.putBoolean(ALERT_LINKIFY, isLinkify);
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        dialog.setArguments(args);

        okBtnListener = null;
        cancelBtnListener = null;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is removed and outside taps are ignored, so only the buttons or back close
        // the dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alert_dialog, container, false);
        // The type is stored as its ordinal and compared here. For example, OK (ordinal 1) hides
        // Cancel, and OK_CANCEL (ordinal 0) shows it.
        if (getArguments().getInt(ALERT_TYPE) == TYPE.OK.ordinal()) {
            v.findViewById(R.id.cancel).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        }

        // An empty string and resource id 0 both count as absent. With neither set, the layout's
        // own text stays.
        if (!getArguments().getString(ALERT_TEXT, "").isEmpty()) {
            ((TextView) v.findViewById(R.id.message)).setText(getArguments().getString(ALERT_TEXT));
        } else if ((getArguments().getInt(ALERT_TEXT_RES, 0) != 0)) {
            ((TextView) v.findViewById(R.id.message)).setText(getString(getArguments().getInt(ALERT_TEXT_RES)));
        }

        if (!getArguments().getString(ALERT_TITLE_TEXT, "").isEmpty()) {
            ((TextView) v.findViewById(R.id.title)).setText(getArguments().getString(ALERT_TITLE_TEXT));
        } else if ((getArguments().getInt(ALERT_TITLE_TEXT_RES, 0) != 0)) {
            ((TextView) v.findViewById(R.id.title)).setText(getString(getArguments().getInt(ALERT_TITLE_TEXT_RES)));
        }

        ((TextView) v.findViewById(R.id.cancel)).setText(getResources().getString(R.string.cancel).toUpperCase());
        ((Button) v.findViewById(R.id.ok)).setText(getString(getArguments().getInt(ALERT_OK_TEXT)).toUpperCase());
        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okBtnListener != null) {
                    okBtnListener.onPressed();
                }

                // dismissAllowingStateLoss lets the tap close the dialog even after the activity
                // has saved its state.
                dismissAllowingStateLoss();
            }
        });

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onCancel directly makes the Cancel button fire the same listener as a
                // back press.
                onCancel(getDialog());
                dismissAllowingStateLoss();
            }
        });

        if (getArguments().getBoolean(ALERT_LINKIFY, false)) {
            TextView textView = (TextView) v.findViewById(R.id.message);
            textView.setHighlightColor(Color.TRANSPARENT);
            // Any finger-up on the message closes the dialog. Returning false still lets the
            // linked text handle the touch, so a tapped link opens as the dialog goes.
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismissAllowingStateLoss();
                    }
                    return false;
                }
            });
            Linkify.addLinks(textView, Linkify.ALL);
        }

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelBtnListener != null) {
            cancelBtnListener.onPressed();
        }
        super.onCancel(dialog);
    }

    public enum TYPE {
        OK_CANCEL,
        OK
    }

    public interface BtnListener {
        void onPressed();
    }
}
