/*
 * Lists drivers or trailers as children titled with the entity name and summarised with its phone.
 * The list is stored by reference at construction, so each update reads its current contents.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.List;

public class DriverTrailerInfoSection extends InfoSection {
    /**
     * The list passed to the constructor, not a copy; each update reads it.
     */
    private final List<UnitInfoFragment.DriverTrailerEntity> entities;

    protected DriverTrailerInfoSection(List<UnitInfoFragment.DriverTrailerEntity> entities,long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
        this.entities = entities;
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler) {
        if ((context == null) || unit==null) return;
        List<UnitInfoAdapter.Child> child = new ArrayList<>();

        for(UnitInfoFragment.DriverTrailerEntity entity : entities){
            // The child id is the entity's hashCode, so a row is matched again only while that
            // hash stays the same; the fourth argument is true only when a phone is present, and
            // phone must be non-null for isEmpty.
            child.add(new UnitInfoAdapter.Child(entity.hashCode(),entity.name,entity.phone,!entity.phone.isEmpty()));
        }

        if(child.size()>0){
            UnitInfoAdapter.Group group = getGroupById(groups,false);
            for (UnitInfoAdapter.Child c : child){
                UnitInfoAdapter.Child ch = group.getChildById(c.getId());
                // Existing rows get only the summary refreshed; the name set when the row was
                // created stays.
                if(ch!=null)
                    ch.setSummary(c.getSummary());
                else
                    group.addChild(c);
            }
        }
    }
}
