/*
 * Shows how long ago the unit's newest message arrived, as a simple group's summary computed from
 * the server time and the later of two message times.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

/**
 * Extends {@code InfoSection} class. It`s section for unit message
 * (the newest time of been received last message).
 */
public class LastMsgInfoSection extends InfoSection {
    protected LastMsgInfoSection(long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler) {
        // position must be non-null here, because its time is read unconditionally.
        UnitInfoAdapter.Group group = getGroupById(groups, true);
        group.setSummary(TimeUtils.getDetailedTimeAgo(context, Session.getInstance().getServerTime(),
                getLastMessageTime(unit, position.getTime())));
    }

    /**
     * Returns the larger of the unit's stored position time and the given time, starting from -1
     * when the unit has no position; stored 1000 and given 1200 gives 1200.
     */
    private long getLastMessageTime(Unit unit, long time) {
        long lastTime = -1;
        if (unit.getPosition() != null) {
            lastTime = unit.getPosition().getTime();
        }
        if (time > lastTime) {
            lastTime = time;
        }
        return lastTime;
    }
}
