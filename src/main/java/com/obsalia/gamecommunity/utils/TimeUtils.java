/*
 * Turns a Unix time in seconds, given as a string, into a short label relative to now. The label
 * is 刚刚, N秒前, N分钟前, N小时前 or N天前, or a yyyy-MM-dd date once the time is more than three days old.
 */
package com.obsalia.gamecommunity.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String getStandardDate(String timestamp) {

        StringBuffer sb = new StringBuffer();
            // Non-numeric input throws NumberFormatException to the caller.
            long seconds = Long.parseLong(timestamp);

        long elapsedMillis = System.currentTimeMillis() - (seconds * 1000);
        // Example: 90,500 ms elapsed gives secondsAgo 90, minutesAgo ceil(1508 / 1000f) = 2,
        // hoursAgo 1 and daysAgo 1, so the label is 2分钟前.
        long secondsAgo = (long) Math.ceil(elapsedMillis / 1000);  //秒前
        long minutesAgo = (long) Math.ceil(elapsedMillis / 60 / 1000f);// 分钟前
        long hoursAgo = (long) Math.ceil(elapsedMillis / 60 / 60 / 1000f);// 小时
        long daysAgo = (long) Math.ceil(elapsedMillis / 24 / 60 / 60 / 1000f);// 天前
        // Each unit is used only when its value is above 1. Exactly 60 minutes or 60 seconds, and
        // 24 or more hours, are shown as one of the next unit up.
        if (daysAgo - 1 > 0) {
            if (daysAgo > 3) {
                // Formatted in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(seconds * 1000);
                String format = sdf.format(date);
                sb.append(format);
            } else {
                sb.append(daysAgo + "");
                sb.append("天前");
            }
        } else {
            if (hoursAgo - 1 > 0) {
                if (hoursAgo >= 24) {
                    sb.append("1天前");
                } else {
                    sb.append(hoursAgo + "");
                    sb.append("小时前");
                }
            } else {

                if (minutesAgo - 1 > 0) {
                    if (minutesAgo == 60) {

                        sb.append("1小时前");

                    } else {

                        sb.append(minutesAgo + "");
                        sb.append("分钟前");
                    }
                } else {

                    if (secondsAgo - 1 > 0) {
                        if (secondsAgo == 60) {

                            sb.append("1分钟前");
                        } else {

                            sb.append(secondsAgo + "");
                            sb.append("秒前");
                        }
                    } else {
                        // Reached when the elapsed time is at most one second, including
                        // timestamps in the future, where the elapsed time is negative.
                        sb.append("刚刚");
                    }


                }
            }
        }
        return sb.toString();

    }

}
