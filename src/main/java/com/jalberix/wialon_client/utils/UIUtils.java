/*
 * Static helpers shared by the screens: unit conversion and screen sizes from display metrics,
 * view inflation and visibility, drawable tinting, toasts, clipboard and keyboard handling, and
 * sound lookup. The three dialog helpers fill a Bundle with OkCancelDialogFragment's keys and show
 * the fragment from the activity's fragment manager under one shared tag, so they need an
 * Activity, not a bare Context. No state is kept beyond constants.
 */
package com.jalberix.wialon_client.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;

public class UIUtils {
    /**
     * All three dialog helpers show their fragment under this one tag.
     */
    private static final String DIALOG_TAG = "ui_utils_dialog";

    // Raw sounds by position in R.array.sounds_values; position 0 is "no sound".
    private static final int[] SOUNDS = {0, R.raw.sound_1, R.raw.sound_2, R.raw.sound_3};

    // System metrics, so these work from static initializers that have no Context.
    public static float dpToPx(float dp) {
        // applyDimension multiplies by the display density: at density 2.0, dpToPx(8) returns 16.0
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float textSize(int sp) {
        // Returns pixels, scaled by density times the user's font scale, so at density 2.0 and
        // font scale 1.15 textSize(10) gives 23.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        // Width in pixels of the whole display as the system resources report it, read without any
        // Context.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Unlike getScreenWidth this needs a live activity, since the metrics come from its window
        // manager's default display.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        // The framework dimension is looked up by name at run time; getIdentifier returns 0 when
        // it does not exist, and the method then returns 0 instead of throwing.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static View inflate(Context context, int layout) {
        // With a null root the XML root's layout params are dropped, so the caller must supply
        // params when it attaches the view.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    /** Inflates into parent (attached) and returns parent. */
    public static View inflateToParent(Context context, int layout, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, true);
    }

    /**
     * Reuses convertView when there is one. A new row is inflated against a throwaway parent so it
     * keeps the layout size its XML gives (list views copy width and height from those params).
     */
    public static View inflateUsingConvertView(Context context, View convertView, int layout) {
        // The convertView comes back unchanged, so a caller must only pass rows that were inflated
        // from this same layout.
        if (convertView != null)
            return convertView;
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    public static void setVisibility(boolean visible, View... views) {
        // Null entries are skipped; hiding uses GONE, which also gives up the view's space, not
        // INVISIBLE.
        for (View view : views)
            if (view != null)
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Drawable resource ids, 0 for none. */
    public static void setTextViewDrawable(TextView textView, int left, int top, int right, int bottom) {
        // Each drawable is sized to its intrinsic bounds; passing 0 for a side clears it.
        textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public static Drawable tintColorMutate(Drawable drawable, int color) {
        // Drawables loaded from one resource share their state, so the filter is set on the
        // mutated drawable and callers must use the returned one for the colour to stay local.
        Drawable mutated = drawable.mutate();
        // SRC_IN keeps the drawable's alpha and replaces every colour with color, giving a
        // single-colour shape.
        mutated.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return mutated;
    }

    public static void showToast(Context context, String text) {
        // Short duration for notices; showError differs only in using the long duration.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    // Every dialog goes through the listener-taking newInstance, so listeners of an earlier
    // dialog (kept statically by OkCancelDialogFragment) are replaced and never fire again.
    public static void showErrorDialog(Activity activity, int messageRes, int titleRes) {
        Bundle args = new Bundle();
        // Title and message go in as resource ids under the *_RES keys, while the two other
        // dialogs pass ready strings.
        args.putInt(OkCancelDialogFragment.ALERT_TEXT_RES, messageRes);
        args.putInt(OkCancelDialogFragment.ALERT_TITLE_TEXT_RES, titleRes);
        // An OK-only dialog labelled with R.string.ok, with null for both listeners.
        OkCancelDialogFragment.newInstance(args, OkCancelDialogFragment.TYPE.OK, R.string.ok, null, null)
                .show(activity.getFragmentManager(), DIALOG_TAG);
    }

    public static void showOkCancelDialog(Activity activity, String title, String message, int okTextRes,
                                          OkCancelDialogFragment.BtnListener okListener,
                                          OkCancelDialogFragment.BtnListener cancelListener) {
        Bundle args = new Bundle();
        args.putString(OkCancelDialogFragment.ALERT_TITLE_TEXT, title);
        args.putString(OkCancelDialogFragment.ALERT_TEXT, message);
        // okTextRes labels the OK button, and both listeners are handed to the fragment along with
        // the texts.
        OkCancelDialogFragment.newInstance(args, OkCancelDialogFragment.TYPE.OK_CANCEL, okTextRes, okListener, cancelListener)
                .show(activity.getFragmentManager(), DIALOG_TAG);
    }

    public static void showOkDialog(Activity activity, String title, String message, boolean linkify) {
        Bundle args = new Bundle();
        args.putString(OkCancelDialogFragment.ALERT_TITLE_TEXT, title);
        args.putString(OkCancelDialogFragment.ALERT_TEXT, message);
        // The linkify flag travels in the arguments so the fragment can read it when it builds the
        // message.
        args.putBoolean(OkCancelDialogFragment.ALERT_LINKIFY, linkify);
        OkCancelDialogFragment.newInstance(args, OkCancelDialogFragment.TYPE.OK, R.string.ok, null, null)
                .show(activity.getFragmentManager(), DIALOG_TAG);
    }

    /** True when the text does not fit the view: ellipsized, or more lines than maxLines. */
    public static boolean hasLargeText(TextView textView) {
        Layout layout = textView.getLayout();
        // Before the first layout pass getLayout() is null, so a call made too early reports
        // false; call it after the view has been laid out.
        if (layout == null || layout.getLineCount() == 0)
            return false;
        int maxLines = textView.getMaxLines();
        // The ellipsis check looks only at the last line; the line count check catches text cut by
        // maxLines without ellipsizing, and the maxLines > 0 guard skips a non-positive value when
        // no limit is set. With maxLines 2 and a three-line layout the result is true.
        return layout.getEllipsisCount(layout.getLineCount() - 1) > 0
                || (maxLines > 0 && layout.getLineCount() > maxLines);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text itself is also the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static void hideSoftKeyboard(Activity activity) {
        // With no focused view the decor view is used, so there is still a window token to pass to
        // hideSoftInputFromWindow.
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Raw resource of the sound at this position of R.array.sounds_values; 0 for none. */
    public static int getSoundRawResource(Context context, int position) {
        // Position 0 and anything outside the table, negative or too large, map to 0; position 2
        // gives R.raw.sound_2, position 4 gives 0.
        return position > 0 && position < SOUNDS.length ? SOUNDS[position] : 0;
    }
}
