/*
 * Gaps under a minute, an hour, a day and 30 days give "just now", minutes, hours or days ago,
 * counted by integer division; for example, 90 minutes gives 1 hour.
 */
package com.smart.android.smartcolor.modules;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Turns a millisecond time into a short text: how long ago within a month, else the date.
public class TimeUtil {
    public static String getTimeStr(long time) {
        long diff = System.currentTimeMillis() - time;
        // Future times give a negative diff and always fall through to the date.
        if (diff >= 0 && diff < 60000L) {
            return "刚刚";
        } else if (diff >= 0 && diff < 3600000L) {
            return diff / 60000L + "分钟前";
        } else if (diff >= 0 && diff < 86400000L) {
            return diff / 3600000L + "小时前";
        } else if (diff >= 0 && diff < 30 * 86400000L) {
            return diff / 86400000L + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }
}
