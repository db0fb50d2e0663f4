/*
 * Formats the latest position's altitude as the summary of a simple group, in metres for SI or lat
 * user units and in feet for any other; with no position nothing is written and the previous
 * summary stays.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

/**
 * Extends {@code InfoSection} class. It`s section for unit info altitude fields.
 */
public class AltFieldsInfoSection extends InfoSection {
    /**
     * Metres-to-feet factor, used only when the user's units are neither si nor lat.
     */
    private static final float FEET_IN_METER = 3.28084f;

    protected AltFieldsInfoSection(long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
    }

    /**
     * Takes the value as metres: 100 becomes "100 m" for si or lat users, and for any other user
     * Math.round(100 * 3.28084) = 328, giving "328 ft"; the suffixes come from resources.
     */
    private String getFormattedAltitude(int altValue, Resources res) {
        StringBuilder sb = new StringBuilder();
        int userMeasure = UnitUtils.getUserMeasure();
        if (userMeasure == Item.measureUnitsType.si.getValue() || userMeasure == Item.measureUnitsType.lat.getValue()) {
            sb.append(altValue);
            sb.append(" " + res.getString(R.string.m));
        } else {
            sb.append(Math.round(altValue * FEET_IN_METER));
            sb.append(" " + res.getString(R.string.ft));
        }

        return sb.toString();
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler) {
        if (position != null) {
            UnitInfoAdapter.Group altGroup = getGroupById(groups, true);
            altGroup.setSummary(getFormattedAltitude(position.getAltitude(), context.getResources()));
        }
    }
}
