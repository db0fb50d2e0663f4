// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.util;

import com.wialon.core.Session;
import com.wialon.item.User;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Time in the current user's time zone (custom property "tz"), or the device zone without a user. */
public final class DateTime {
    private DateTime() {
    }

    public static Calendar userTime(long unixSeconds) {
        Calendar calendar = Calendar.getInstance(getSimpleTimeZone());
        calendar.setTimeInMillis(unixSeconds * 1000L);
        return calendar;
    }

    /** tz: low 16 bits the offset in s (sign-extended if bit 31 is set); 0x08000000 DST, rule 0x00FF0000 (1 US, 2 EU). */
    public static SimpleTimeZone getSimpleTimeZone() {
        User user = Session.getInstance().getCurrUser();
        String text = user == null ? null : user.getCustomProperty("tz", null);
        if (text == null) return new SimpleTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()), "device");
        int tz;
        try {
            tz = (int) Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            tz = 0;
        }
        int offset = ((tz & 0x80000000) != 0 ? tz | 0xFFFF0000 : tz & 0xFFFF) * 1000;
        int rule = (tz & 0x08000000) != 0 ? tz & 0x00FF0000 : 0;
        if (rule == 0x00010000) {
            return new SimpleTimeZone(offset, "user", Calendar.MARCH, 8, -Calendar.SUNDAY, 7200000,
                    Calendar.NOVEMBER, 1, -Calendar.SUNDAY, 7200000, 3600000);
        }
        if (rule == 0x00020000) {
            return new SimpleTimeZone(offset, "user", Calendar.MARCH, -1, Calendar.SUNDAY, 3600000, SimpleTimeZone.UTC_TIME,
                    Calendar.OCTOBER, -1, Calendar.SUNDAY, 3600000, SimpleTimeZone.UTC_TIME, 3600000);
        }
        return new SimpleTimeZone(offset, "user");
    }
}
