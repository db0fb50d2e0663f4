/*
 * Shows a unit's connectivity details, namely device type, unique id and up to two phone numbers,
 * as children of a custom group with fixed ids 0 to 3. Most values are set straight from the unit,
 * but the device type starts empty and its name is fetched with getHwTypes; the reply is applied
 * through the UI handler and followed by DATA_UPDATED so the fragment redraws. A new lookup starts
 * on every update in which the unit has a device type id.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class HwInfoSection extends InfoSection {
    protected HwInfoSection(long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
    }

    /**
     * Requests the hardware type with the given id and, if the response is a non-empty JSON array
     * whose first element has a "name", writes that name into the given child; a failure changes
     * nothing, so the last shown name remains.
     */
    private void getDeviceType(long id, final UnitInfoAdapter.Child child, final Handler handler) {
        Session.getInstance().getHwTypes("id", new Long[]{id}, null, new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, Throwable error) {
                super.onFailure(statusCode, error);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                JsonElement e = Session.getInstance().getJsonParser().parse(content);
                if (e != null
                        && e.isJsonArray()
                        && e.getAsJsonArray().size() > 0) {
                    final JsonElement el = e.getAsJsonArray().get(0);
                    if (el.isJsonObject()) {
                        if (el.getAsJsonObject().has("name") && el.getAsJsonObject().get("name").getAsString() != null) {
                            // Posting to the handler makes the child change run on the handler's
                            // thread, followed by DATA_UPDATED on the same handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    child.setSummary(el.getAsJsonObject().get("name").getAsString());
                                    handler.sendEmptyMessage(UnitInfoFragment.DATA_UPDATED);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler) {
        List<UnitInfoAdapter.Child> child = new ArrayList<>();

        // The device type row starts with an empty summary; the real name arrives later through
        // getDeviceType.
        if (unit.getDeviceTypeId() != null)
            child.add(new UnitInfoAdapter.Child(0, context.getString(R.string.device_type), ""));
        if (unit.getUniqueId() != null && !unit.getUniqueId().isEmpty())
            child.add(new UnitInfoAdapter.Child(1, context.getString(R.string.id), unit.getUniqueId()));
        if (unit.getPhoneNumber() != null && !unit.getPhoneNumber().isEmpty())
            child.add(new UnitInfoAdapter.Child(2, context.getString(R.string.phone_number), unit.getPhoneNumber(),true));
        if (unit.getPhoneNumber2() != null && !unit.getPhoneNumber2().isEmpty())
            child.add(new UnitInfoAdapter.Child(3, context.getString(R.string.second_phone_number), unit.getPhoneNumber2(),true));
        if (child.size() > 0) {
            UnitInfoAdapter.Group group = getGroupById(groups, false);

            for (UnitInfoAdapter.Child c : child) {
                UnitInfoAdapter.Child ch = group.getChildById(c.getId());
                if (ch != null) {
                    ch.setTitle(c.getTitle());
                    // The device type row keeps its current summary, so a name from an earlier
                    // lookup is not blanked while the new one is pending.
                    if (ch.getId() != 0)
                        ch.setSummary(c.getSummary());
                } else {
                    // The lookup below must target the child that lives in the group, so a newly
                    // added child becomes ch before use.
                    ch = c;
                    group.addChild(ch);

                }
                // Runs for both new and reused rows, so each update refreshes the device type
                // name.
                if (c.getId() == 0) {
                    getDeviceType(unit.getDeviceTypeId(), ch, uiHandler);
                }
            }
        }
    }
}
