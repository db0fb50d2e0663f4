/*
 * Builds a custom group with up to two children, mileage and engine hours, for a unit. update
 * collects a child only for each counter the unit reports, then reuses the group whose id matches
 * this section's flag and either refreshes an existing child's summary or appends the new child,
 * so repeated updates don't duplicate rows. Distance is converted between kilometres and miles
 * when the unit's measure system and the user's fall on opposite sides of metric (si, lat) versus
 * imperial (us, im).
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends {@code InfoSection} class. It`s section for unit info counters.
 * Counters are counter of distance and engine hours.
 */
public class CountersInfoSection extends InfoSection {

    protected CountersInfoSection(long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
    }

    /**
     * Returns the value in the user's distance unit with a km or mi suffix, reading the input in
     * the unit's own system: a si unit shown to a us user goes through convertKmToMiles, an im
     * unit shown to a lat user through convertMilesToKm, and si with lat is printed unchanged.
     */
    public String getFormattedDistance(Unit u, Resources resources, long meters) {
        StringBuilder sb = new StringBuilder();
        long distance = meters;
        int userMeasure = MemoryCache.userMeasure;
        int unitMeasure = u.getMeasureUnits();
        boolean needConvert = false;
        // Conversion is needed only when one side is metric and the other imperial; any measure
        // value outside these four leaves needConvert false.
        if (unitMeasure != userMeasure) {
            if (((userMeasure == Item.measureUnitsType.si.getValue()) || (userMeasure == Item.measureUnitsType.lat.getValue())) && ((unitMeasure == Item.measureUnitsType.us.getValue()) || (unitMeasure == Item.measureUnitsType.im.getValue()))) {
                needConvert = true;
            } else if (((unitMeasure == Item.measureUnitsType.si.getValue()) || (unitMeasure == Item.measureUnitsType.lat.getValue())) && ((userMeasure == Item.measureUnitsType.us.getValue()) || (userMeasure == Item.measureUnitsType.im.getValue())))
                needConvert = true;
            else
                needConvert = false;
        } else {
            needConvert = false;
        }

        if (needConvert) {
            // The unit's own system sets the direction: metric units are converted to miles,
            // imperial ones to kilometres.
            if ((unitMeasure == Item.measureUnitsType.si.getValue()) || (unitMeasure == Item.measureUnitsType.lat.getValue())) {
                distance = UnitUtils.convertKmToMiles(distance);
            } else {
                distance = UnitUtils.convertMilesToKm(distance);
            }
        }

        sb.append(distance);
        // The suffix follows only the user's system, which is the system the value was converted
        // into.
        if ((userMeasure == Item.measureUnitsType.si.getValue()) || (userMeasure == Item.measureUnitsType.lat.getValue()))
            sb.append(" " + resources.getString(R.string.km));
        else
            sb.append(" " + resources.getString(R.string.mi));

        return sb.toString();
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler) {
        // Without a context or unit nothing changes and no group is created.
        if ((context == null) || (unit==null)) return;
        List<UnitInfoAdapter.Child> counters = new ArrayList<>();

        if ( unit.getMileageCounter()!=null ) {
            // Fixed child ids 0 and 1 let later updates find and refresh the same rows.
            counters.add(new UnitInfoAdapter.Child(0, context.getString(R.string.mileage), getFormattedDistance(unit, context.getResources(), unit.getMileageCounter().longValue())));
        }
        if ( unit.getEngineHoursCounter()!=null ) {
            counters.add(new UnitInfoAdapter.Child(1, context.getString(R.string.engine_hours), String.format("%d %s", unit.getEngineHoursCounter(), context.getResources().getString(R.string.h))));
        }

        // The group is created only when at least one counter exists, so a unit without counters
        // gets no counters group.
        if (counters.size() > 0) {
            UnitInfoAdapter.Group group = getGroupById(groups, false);
            for (UnitInfoAdapter.Child counter : counters) {
                UnitInfoAdapter.Child c = group.getChildById(counter.getId());
                if (c != null) {
                    c.setSummary(counter.getSummary());
                } else {
                    group.addChild(counter);
                }
            }
        }
    }
}
