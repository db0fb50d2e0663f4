/*
 * Lists a unit's latest message parameters as children of a custom group, sorted by title. Most
 * keys become their own row, with an id from the key's hashCode and a value taken from the "v"
 * entry of the parameter's map; a fixed set of keys and any key of the form inN or outN are left
 * out. The "in" and "out" values are merged into a single "I/O" row in hex instead. An error in
 * one parameter is logged and that parameter skipped, while an error elsewhere ends the update
 * after its stack trace is printed.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MsgParamsInfoSection extends InfoSection {
    protected MsgParamsInfoSection(long mFlag, String title, Enum... mEvents) {
        super(mFlag, title, mEvents);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position position, List<UnitInfoAdapter.Group> groups, Handler uiHandler) {
        try {
            Map<String, Object> params = unit.getMessageParams();

            if (params != null && params.size() > 0) {
                List<UnitInfoAdapter.Child> msgParams = new ArrayList<>();
                Integer vin = null;
                Integer vout = null;

                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    // "in" and "out" pass this filter because \d+ needs at least one digit, while
                    // keys such as "in1" or "out12" are excluded.
                    if (key != null && !key.isEmpty()
                            && !key.equals("name") && !key.equals("image")
                            && !key.equals("speed") && !key.equals("posinfo")
                            && !key.matches("in\\d+")
                            && !key.matches("out\\d+")) {
                        try {
                            Object obj = entry.getValue();
                            // Stays empty when the value is not a map with a "v" key, and such
                            // keys are still added as rows with an empty summary.
                            String value = "";
                            if (obj instanceof Map) {
                                if (((Map) obj).containsKey("v")) {
                                    if (((Map) obj).get("v") instanceof Number) {
                                        // Whole numbers drop the fraction: 12.0 becomes "12",
                                        // while 12.5 stays "12.5".
                                        if (((Number) (((Map) obj).get("v"))).doubleValue() - (int) ((Number) (((Map) obj).get("v"))).doubleValue() == 0) {
                                            value = String.valueOf(((Number) (((Map) obj).get("v"))).intValue());
                                        } else {
                                            value = String.valueOf(((Number) (((Map) obj).get("v"))).doubleValue());
                                        }
                                    } else {
                                        value = ((Map) obj).get("v").toString();
                                    }

                                    //Search input params
                                    if (entry.getKey().equals("in") && (((Map) obj).get("v") instanceof Number)) {
                                        vin = ((Number) (((Map) obj).get("v"))).intValue();
                                    } else if (entry.getKey().equals("out") && (((Map) obj).get("v") instanceof Number)) {
                                        vout = ((Number) (((Map) obj).get("v"))).intValue();
                                    }
                                }
                            }

                            // "in" and "out" never get rows of their own.
                            if (!key.equals("in") && !key.equals("out")) {
                                msgParams.add(new UnitInfoAdapter.Child(entry.getKey().hashCode(), entry.getKey(), value));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                //Add input params into array
                if (vin != null || vout != null) {
                    // Both sides are shown in hex, with a missing side as 0: in = 5 and out = 10
                    // give "5/a", and only out = 255 gives "0/ff".
                    String key = "I/O";
                    UnitInfoAdapter.Child params_child = new UnitInfoAdapter.Child(key.hashCode(), key,
                            String.format("%1$s/%2$s",
                                    Integer.toHexString(vin == null ? 0 : vin),
                                    Integer.toHexString(vout == null ? 0 : vout)));
                    msgParams.add(params_child);
                }

                if (msgParams.size() > 0) {
                    UnitInfoAdapter.Group group = getGroupById(groups, false);
                    for (UnitInfoAdapter.Child msgParam : msgParams) {
                        // Rows are matched by the key's hashCode, so the same parameter refreshes
                        // its row on each update.
                        UnitInfoAdapter.Child child = group.getChildById(msgParam.getId());
                        if (child != null) {
                            child.setTitle(msgParam.getTitle());
                            child.setSummary(msgParam.getSummary());
                        } else {
                            group.addChild(msgParam);
                        }
                    }
                    // Sorting after the merge puts new and updated rows in case-insensitive title
                    // order.
                    group.sortChilds(new Comparator<UnitInfoAdapter.Child>() {
                        @Override
                        public int compare(UnitInfoAdapter.Child lhs, UnitInfoAdapter.Child rhs) {
                            return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
