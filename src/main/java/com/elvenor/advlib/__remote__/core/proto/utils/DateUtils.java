/*
 * Tells callers whether a keyed action is the first one of the current local day.
 */
package com.elvenor.advlib.__remote__.core.proto.utils;

import com.elvenor.advlib.__remote__.framework.UniBundle;

import java.util.Calendar;

public class DateUtils {

    /**
     * True on the first call of each local day for key. The day is remembered in UniBundle.
     */
    public static boolean isNewDay(String key) {
        Calendar calendar = Calendar.getInstance();
        // Year times 1000 plus the day of the year gives a distinct code for each day, since no
        // day number reaches 1000; day 45 gives year*1000+45.
        int today = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        if (UniBundle.getInt(key) == today) {
            return false;
        }
        UniBundle.putInt(key, today);
        return true;
    }
}
