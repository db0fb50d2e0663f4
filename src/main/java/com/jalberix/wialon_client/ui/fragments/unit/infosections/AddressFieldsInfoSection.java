/*
 * Shows a unit's resolved street address as the summary of a single simple group. When a position
 * is present, the summary is emptied, the coordinates go to AddressUtils for resolution, and the
 * callback writes the address on the Activity's UI thread and then sends DATA_UPDATED through the
 * supplied Handler so the fragment redraws. Without a position the summary becomes the localized
 * no-position text.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Spanned;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

/**
 * Extends {@code InfoSection} class. It`s section for unit info address fields.
 */
public class AddressFieldsInfoSection extends InfoSection {
    private Context context;

    protected AddressFieldsInfoSection(Context context, long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
    }

    @Override
    public void update(final Context context, Unit unit, UnitData.Position position, final List<UnitInfoAdapter.Group> groups, final Handler uiHandler) {
        final UnitInfoAdapter.Group group = getGroupById(groups, true);
        if (position != null) {
            LatLng point = new LatLng(position.getLatitude(), position.getLongitude());
            // Clears the previous address so an old one is not shown while the new lookup is
            // pending.
            group.setSummary("");
            AddressUtils.resolveAddress(point, unit, new AddressUtils.AddressCallback() {
                @Override
                public void onAddressResolved(LatLng location, Unit u, final Spanned address) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            group.setSummary(address.toString());
                            // Tells the fragment the summary changed, because this happens after
                            // update has already returned.
                            uiHandler.sendEmptyMessage(UnitInfoFragment.DATA_UPDATED);
                        }
                    });
                }
            }, true);
        } else {
            group.setSummary(context.getString(R.string.no_position));
        }
    }
}
