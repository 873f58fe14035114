/*
 * Records daily sign-ins in shared preferences and derives streak data from them. sign stores
 * today's date as lastDate and appends it to a comma-joined dates string; isSign compares lastDate
 * with today, getSignDates splits the string, and getContinueDateCount walks the split list
 * backwards counting one-day gaps. getExtraAwardPoint maps a count to a bonus without touching
 * storage.
 */
package org.soltador.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.soltador.accountrecorder.Utility;

public class CreditHelper {
    public static void sign(Context context) {
        // Dates are formatted yyyy-MM-dd in the default time zone, so the string equality in
        // isSign means the same local day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String date = df.format(new Date(System.currentTimeMillis()));
        Utility.saveToSharedPrefrence(context, "lastDate", date);
        String dates = Utility
                .getSharedPrefrenceStringValue(context, "dates", "");
        // Each call prepends a comma, so the stored string starts with an empty entry, as in
        // ",d1,d2"; a second call on the same day appends the date again.
        dates = dates + "," + date;
        Utility.saveToSharedPrefrence(context, "dates", dates);
    }

    public static String[] getSignDates(Context context) {
        String dates = Utility.getSharedPrefrenceStringValue(context, "dates",
                "");
        if (!TextUtils.isEmpty(dates)) {
            return dates.split(",");
        }
        return null;
    }

    /**
     * The bonus is count + 1 only at counts 2, 6, 13, 29 and 59 (6 gives 7); any other count gives
     * 0.
     */
    public static int getExtraAwardPoint(int count) {
        if (count == 59) {
            return 60;
        }
        if (count == 29) {
            return 30;
        }
        if (count == 13) {
            return 14;
        }
        if (count == 6) {
            return 7;
        }
        if (count == 2) {
            return 3;
        }
        return 0;
    }

    public static int getContinueDateCount(Context context) {
        try {
            int count = 0;
            String[] dates = getSignDates(context);
            if (dates != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // Each step compares dates[i] with dates[i-1]; for ",a,b,c" on three consecutive
                // days the loop counts c-b and b-a, then stops at the empty first entry, giving 2.
                for (int i = dates.length - 1; i > 0; i--) {
                    // the stored list starts with a separator, so its first entry is empty
                    if (TextUtils.isEmpty(dates[i - 1])) {
                        break;
                    }
                    Date d1 = df.parse(dates[i]);
                    Date d2 = df.parse(dates[i - 1]);
                    // whole days between the two dates, also across month ends
                    int day = (int) Math.round((d1.getTime() - d2.getTime()) / 86400000.0);
                    if (day == 1) {
                        count++;
                    } else {
                        break; // 只数到最近一次中断
                    }
                }
                return count;
            }
        } catch (Exception e) {
        }
        // Also reached when parsing throws, since the catch is empty, so any malformed date yields
        // 0.
        return 0;
    }

    public static boolean isSign(Context context) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String date = df.format(new Date(System.currentTimeMillis()));
        String lastDate = Utility.getSharedPrefrenceStringValue(context,
                "lastDate", "");
        // The empty default never equals a formatted date, so this is false before the first
        // sign-in.
        return lastDate.equals(date);
    }
}
