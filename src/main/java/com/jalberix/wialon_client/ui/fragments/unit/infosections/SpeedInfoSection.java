/*
 * Shows the unit's current speed as its group's summary, formatted by UnitUtils with the context's
 * resources. When no position is given, nothing is touched and the earlier summary stays.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter.Group;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

public class SpeedInfoSection extends InfoSection {

    protected SpeedInfoSection (long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position,
                       List<Group> data, Handler handler) {
        if (position != null) {
            Group group = getGroupById(data, true);
            group.setSummary(UnitUtils.getFormattedSpeed(position.getSpeed(),
                    context.getResources()));
        }
    }
}
