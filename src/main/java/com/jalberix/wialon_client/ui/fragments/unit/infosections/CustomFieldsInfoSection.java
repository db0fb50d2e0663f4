/*
 * Lists a unit's custom and admin fields as children of a custom group. Each plugin property is a
 * JSON string parsed into an id, name and value; admin field ids are shifted by Integer.MAX_VALUE
 * so they stay apart from custom field ids in the same group. Existing children, matched by id,
 * get their title and value replaced, and unmatched ones are appended.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CustomFieldsInfoSection extends InfoSection {
    protected CustomFieldsInfoSection(long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
    }

    /**
     * Adds one child per property that parses to a JSON object holding "id", "n" and "v"; anything
     * else is skipped. Example: {"id":3,"n":"Color","v":"red"} with offset 0 gives child 3 titled
     * "Color" with summary "red".
     */
    private static void addFields(Collection<String> fields, List<UnitInfoAdapter.Child> children, long idOffset) {
        if (fields != null && fields.size() > 0) {
            JsonParser parser = Session.getInstance().getJsonParser();
            for (String field : fields) {
                try {
                    JsonElement element = parser.parse(field);
                    if (element != null
                            && element.isJsonObject()
                            && element.getAsJsonObject().has("n")
                            && element.getAsJsonObject().has("v")
                            && element.getAsJsonObject().has("id")) {
                        // The id sum is a long, so an admin id of 3 with offset Integer.MAX_VALUE
                        // becomes 2147483650 without overflow.
                        children.add(new UnitInfoAdapter.Child(
                                element.getAsJsonObject().get("id").getAsLong() + idOffset,
                                element.getAsJsonObject().get("n").getAsString(),
                                element.getAsJsonObject().get("v").getAsString(),
                                true));
                    }
                } catch (Exception e) {
                    // A malformed property is logged and skipped, and the remaining properties
                    // still load.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler) {
        // Custom fields are collected first with their own ids, then admin fields with ids raised
        // by Integer.MAX_VALUE, so both sets can share one group without colliding.
        List<UnitInfoAdapter.Child> fields = new LinkedList<>();

        //add custom fields
        addFields(unit.getCustomFieldsPlugin().getProperties(), fields, 0);

        //add admin fields
        addFields(unit.getAdminFieldsPlugin().getProperties(), fields, Integer.MAX_VALUE);

        // No group is created when the unit has no valid fields.
        if (fields.size() > 0) {
            UnitInfoAdapter.Group group = getGroupById(groups, false);
            for (UnitInfoAdapter.Child child : fields) {
                UnitInfoAdapter.Child c = group.getChildById(child.getId());
                if (c != null) {
                    c.setTitle(child.getTitle());
                    c.setSummary(child.getSummary());
                } else {
                    group.addChild(child);
                }
            }
        }

    }
}
