/*
 * Shows one stored notification, loaded from NotificationsDbHelper by the id in the arguments: its
 * time, unit name, text and unit icon. It also draws the notification's position on the map in
 * MainActivity and centres the map on it when the preview is tapped. The notification's params
 * JSON supplies the unit name, unit id and x/y coordinates, and the unit name becomes a link to
 * that unit when the session holds it. While the fragment is resumed, a layout listener keeps the
 * map padding equal to the header plus this content. onPause hands the padding back to the
 * secondary menu or resets it.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.utils.DisableScrollingLinkMovementMethod;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.util.Date;

public class NotificationPreviewFragment extends BaseHeaderFragment {
    private LatLng mNotificationLatLng;
    private View mNotificationContainer;

    /**
     * bottom - top is the content's new height. With the header height added, for example 120 +
     * 300, the map gets a padding of 420 px, which keeps it clear of the preview.
     */
    private View.OnLayoutChangeListener mSizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ( (MainActivity) mActivity).setMapPadding(-1, getHeaderContainerView().getHeight() + bottom - top, -1, -1, false);
        }
    };

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE_MAP;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        // The header and the content share the same white background.
        int mainWhite = getResources().getColor(R.color.main_white);
        setHeaderBackgroundColor(mainWhite);
        final View view = inflater.inflate(R.layout.fragment_notification_preview, container, false);
        mNotificationContainer = view.findViewById(R.id.container);
        mNotificationContainer.setBackgroundColor(mainWhite);
        mNotificationContainer.addOnLayoutChangeListener(mSizeListener);
        // A missing id reads as 0. If no notification matches, all content filling is skipped and
        // only the back button is wired.
        long id = getArguments().getLong(Constants.NOTIFICATION_ID_KEY, 0);

        NotificationsDbHelper.Notification notification = NotificationsDbHelper.getInstance(getActivity()).getNotification(id);
        if (notification != null) {
            String text = notification.text;
            String name = notification.notificationName;
            String unitName;
            ((TextView) view.findViewById(R.id.text)).setMaxLines(10);
            String pattern = "";
            Long uid = null;
            DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity);
            DateFormat tf = android.text.format.DateFormat.getTimeFormat(mActivity);
            // Both formats use DateTime's time zone, so the date and time follow it instead of the
            // device's zone.
            df.setTimeZone(DateTime.getSimpleTimeZone());
            tf.setTimeZone(DateTime.getSimpleTimeZone());
            Date d = DateTime.userTime(notification.time).getTime();
            ((TextView) view.findViewById(R.id.time)).setText(df.format(d) + " " + tf.format(d));
            if (notification.params != null) {
                JsonElement json = Session.getInstance().getJsonParser().parse(notification.params);
                if (json != null && json.isJsonObject()) {
                    // Without unm the name view is cleared and pattern stays empty.
                    if (json.getAsJsonObject().has("unm")) {
                        unitName = json.getAsJsonObject().get("unm").getAsString();
                        pattern = unitName;
                        ((TextView) view.findViewById(R.id.name)).setText(unitName);
                    } else {
                        ((TextView) view.findViewById(R.id.name)).setText("");
                    }
                    if (json.getAsJsonObject().has("uid"))
                        uid = json.getAsJsonObject().get("uid").getAsLong();
                    // y is used as latitude and x as longitude. A failed parse leaves
                    // mNotificationLatLng null, and a tap then does not centre the map.
                    if (json.getAsJsonObject().has("y") && json.getAsJsonObject().has("x")) {
                        try {
                            mNotificationLatLng = new LatLng(json.getAsJsonObject().get("y").getAsDouble(),
                                    json.getAsJsonObject().get("x").getAsDouble());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (json.getAsJsonObject().has("x") && json.getAsJsonObject().has("y")) {
                        final Event event = new Event(Event.STATE_NOTIFICATION);
                        Event.Point from = new Event.Point();
                        from.x = json.getAsJsonObject().get("x").getAsDouble();
                        from.y = json.getAsJsonObject().get("y").getAsDouble();
                        event.setFrom(from);
                        // Drawing runs 100 ms later on the main thread, and the null check skips
                        // it if the activity is gone by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity != null)
                                    ((MainActivity) mActivity).drawEvent(event);
                            }
                        }, 100);
                    }
                    mNotificationContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mNotificationLatLng != null)
                                ((MainActivity) getActivity()).centerMap(mNotificationLatLng);
                        }
                    });
                }
            }
            // A non-empty notification name is put in front of the text with a space. For example,
            // name Speed and text Truck 7 over limit become Speed Truck 7 over limit.
            if (name == null)
                name = "";
            if (!name.isEmpty())
                text = name + " " + text;
            SpannableString span = new SpannableString(text);

            final Long linkedUnitId = uid;
            // Links are made only when params gave a uid that the current session already holds.
            if (linkedUnitId != null && Session.getInstance().getItem(linkedUnitId) != null) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ((MainActivity) getActivity()).switchToUnitAtMap(linkedUnitId);
                    }
                };
                // The prefixed notification name is coloured from 0 to its length; in the example
                // above that is Speed, at 0 to 5.
                int start = name.isEmpty() ? -1 : 0;
                int end = name.length();
                if (start != -1) {
                    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The first occurrence of the unit name becomes the link: Truck 7, at 6 to 13 in
                // the example.
                start = text.indexOf(pattern);
                end = start + pattern.length();
                if (start != -1) {
                    span.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((TextView) view.findViewById(R.id.text)).setText(span);
                ((TextView) view.findViewById(R.id.text)).setMovementMethod(DisableScrollingLinkMovementMethod.getInstance());
            } else {
                ((TextView) view.findViewById(R.id.text)).setText(text);
            }

            // The icon is 60 density-independent pixels, for example 120 px at density 2. A unit
            // the session already holds is loaded directly; any other unit is searched for with
            // its base and image data first.
            final Item item = Session.getInstance().getItem(notification.unitId);
            if (item != null && item instanceof Unit) {
                Picasso.with(mActivity)
                        .load(((Unit) item).
                                getIconUrl((int) (60 * getResources().getDisplayMetrics().density))).
                        into((ImageView) view.findViewById(R.id.icon));
            } else {
                Session.getInstance().searchItem(notification.unitId, Item.dataFlag.base.getValue() | Item.dataFlag.image.getValue(),
                        new SearchResponseHandler() {
                            @Override
                            public void onSuccessSearch(final Item... items) {
                                super.onSuccessSearch(items);
                                if (items != null && items.length > 0 && items[0] instanceof Unit) {
                                    // The result is posted to the view's thread, and isAdded
                                    // protects getResources and mActivity once the fragment has
                                    // been detached.
                                    view.post(new Runnable() {
                                        public void run() {
                                            if (isAdded()) {
                                                int icon_size = (int) (60 * getResources().getDisplayMetrics().density);
                                                Picasso.with(mActivity)
                                                        .load(((Unit) items[0]).getIconUrl(icon_size)).
                                                        into((ImageView) view.findViewById(R.id.icon));
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }
        }

        // The header's back button acts like the system back key.
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes onPause: the listener is back and the next layout pads the map again.
        mNotificationContainer.addOnLayoutChangeListener(mSizeListener);
        mNotificationContainer.requestLayout();
    }

    @Override
    public void onPause() {
        // The listener is removed first so that a late layout cannot pad the map again. A visible
        // secondary menu then restores its own paddings; otherwise the second padding value goes
        // back to 0.
        mNotificationContainer.removeOnLayoutChangeListener(mSizeListener);
        if (( (MainActivity) mActivity).getSecondaryMenuFragment().isVisible())
            ( (MainActivity) mActivity).getSecondaryMenuFragment().forceUpdateMapPaddings();
        else
            ( (MainActivity) mActivity).setMapPadding(-1, 0, -1, -1, false);
        super.onPause();
    }
}
