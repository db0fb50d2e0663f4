/*
 * Shows the satellite count of the latest position as its group's summary; for example, 9
 * satellites gives "9". When no position is given, the previous summary stays.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter.Group;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

public class StatsInfoSection extends InfoSection {

    protected StatsInfoSection(long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position,
                          List<Group> data, Handler handler) {
        if (position != null) {
            Group group = getGroupById(data, true);
            group.setSummary(String.valueOf(position.getSatellitesCount()));
        }
    }
}
