/*
 * Base type for the unit info sections: each holds a flag that doubles as its group id, a title
 * for that group, and the events after which it should be updated. getInfoSections builds the
 * active sections from bits in MemoryCache.unitInfoFlags plus a few other conditions, and each
 * subclass's update writes its data into a shared list of adapter groups. Sections find or create
 * their group through getGroupById, so calling update again refreshes the same group instead of
 * adding another.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for unit info fragments sections classes.
 */
public abstract class InfoSection {
    /**
     * Both the flag that enables the section and the id of the group it fills.
     */
    protected long mFlag;
    /**
     * Events that should trigger update; getEvents returns this array as is.
     */
    protected Enum[] mEvents;
    protected String mTitle;

    protected InfoSection(long mFlag, String title, Enum... mEvents) {
        this.mFlag = mFlag;
        this.mEvents = mEvents;
        this.mTitle = title;
    }

    /**
     * Gets all possible sections of unit info.
     */
    public static InfoSection[] getInfoSections(Context context) {
        // Sections are added in this fixed order and returned in it; the hardware and address
        // sections are added unconditionally.
        List<InfoSection> sections = new ArrayList<>();
        // A section is included only when all bits of its constant are set in unitInfoFlags; for a
        // single-bit constant this means that bit alone.
        if ((MemoryCache.unitInfoFlags & Constants.UNIT_INFO_CFIELDS) == Constants.UNIT_INFO_CFIELDS)
            sections.add(new CustomFieldsInfoSection(Constants.UNIT_INFO_CFIELDS, context.getString(R.string.custom_fields), Item.events.updateCustomField, Item.events.updateAdminField));
        if ((MemoryCache.unitInfoFlags & Constants.UNIT_INFO_SENSORS) == Constants.UNIT_INFO_SENSORS)
            sections.add(new SensorsInfoSection(Constants.UNIT_INFO_SENSORS, context.getString(R.string.sensors), Session.events.serverUpdated));
        sections.add(new HwInfoSection(Constants.UNIT_INFO_HW, context.getString(R.string.connectivity_settings),
                Unit.events.changeDeviceTypeId,
                Unit.events.changeUniqueId,
                Unit.events.changePhoneNumber,
                Unit.events.changePhoneNumber,
                Unit.events.changeAccessPassword
        ));
        if ((MemoryCache.unitInfoFlags & Constants.UNIT_INFO_COUNTERS) == Constants.UNIT_INFO_COUNTERS)
            sections.add(new CountersInfoSection(Constants.UNIT_INFO_COUNTERS, context.getString(R.string.counters),
                    Unit.events.changeMileageCounter,
                    Unit.events.changeEngineHoursCounter,
                    Unit.events.changeTrafficCounter
            ));
        // Message parameters also need the session to report the "messages" feature as nonzero.
        if ((MemoryCache.unitInfoFlags & Constants.UNIT_INFO_MSG_PARAMS) == Constants.UNIT_INFO_MSG_PARAMS)
            if (Session.getInstance().checkFeature("messages") != 0)
                sections.add(new MsgParamsInfoSection(Constants.UNIT_INFO_MSG_PARAMS, context.getString(R.string.message_params), Unit.events.changeMessageParams));
        // Driver and trailer sections are added only when the fragment's lists have entries, and
        // each section receives the list itself.
        if(!UnitInfoFragment.trailersInfo.isEmpty())
            sections.add(new DriverTrailerInfoSection(UnitInfoFragment.trailersInfo,Constants.UNIT_TRAILERS,context.getString(R.string.trailers)));
        if(!UnitInfoFragment.driversInfo.isEmpty())
            sections.add(new DriverTrailerInfoSection(UnitInfoFragment.driversInfo,Constants.UNIT_DRIVERS,context.getString(R.string.drivers)));
        // The address section uses flag 0, so its group gets id 0.
        sections.add(new AddressFieldsInfoSection(context, 0L, context.getString(R.string.address), Unit.events.changeMessageParams, Unit.events.changePosition));
        if ((MemoryCache.unitInfoFlags & Constants.UNIT_INFO_LAST_MSG_TIME) == Constants.UNIT_INFO_LAST_MSG_TIME)
            sections.add(new LastMsgInfoSection(Constants.UNIT_INFO_LAST_MSG_TIME, context.getString(R.string.last_message), Unit.events.changeMessageParams, Unit.events.changePosition, Session.events.serverUpdated));
        if ((MemoryCache.unitInfoFlags & Constants.UNIT_INFO_SATS) == Constants.UNIT_INFO_SATS)
            sections.add(new StatsInfoSection(Constants.UNIT_INFO_SATS, context.getString(R.string.satellites), Unit.events.changeMessageParams, Unit.events.changePosition));
        if ((MemoryCache.unitInfoFlags & Constants.UNIT_INFO_ALT) == Constants.UNIT_INFO_ALT)
            sections.add(new AltFieldsInfoSection(Constants.UNIT_INFO_ALT, context.getString(R.string.altitude), Unit.events.changeMessageParams, Unit.events.changePosition));
        return sections.toArray(new InfoSection[sections.size()]);
    }

    /**
     * Get {@code UnitInfoAdapter.Group} which has same id as that section.
     *
     * @param groups   List of {@code UnitInfoAdapter.Group}
     * @param isSimple {@code true} to create simple group or<br>
     *                 {@code false} for custom group.
     * @return group
     */
    public UnitInfoAdapter.Group getGroupById(List<UnitInfoAdapter.Group> groups, boolean isSimple) {
        // Linear search; the first group whose id equals mFlag is returned unchanged.
        for (UnitInfoAdapter.Group group : groups) {
            if (group.getId() == mFlag)
                return group;
        }
        UnitInfoAdapter.Group group;
        // The simple form passes an extra empty string; the isSimple choice matters only when the
        // group is created, since an existing group is returned as is.
        if (isSimple) {
            group = new UnitInfoAdapter.Group(mFlag, mTitle, "");
        } else {
            group = new UnitInfoAdapter.Group(mFlag, mTitle);
        }
        // The new group is appended to the caller's list, so later lookups and the adapter see it.
        groups.add(group);

        return group;
    }

    /**
     * Calls when Unit data is changed.
     */
    public abstract void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler);

    /**
     * Gets the events that trigger an update of this section.
     */
    public Enum[] getEvents() {
        return mEvents;
    }


}
