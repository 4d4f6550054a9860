package com.obsalia.gamecommunity.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String getStandardDate(String timestamp) {

        StringBuffer sb = new StringBuffer();
            long seconds = Long.parseLong(timestamp);

        long t = System.currentTimeMillis() - (seconds * 1000);
        long time = (long) Math.ceil(t / 1000);  //秒前
        long time2 = (long) Math.ceil(t / 60 / 1000f);// 分钟前
        long time3 = (long) Math.ceil(t / 60 / 60 / 1000f);// 小时
        long time4 = (long) Math.ceil(t / 24 / 60 / 60 / 1000f);// 天前
        if (time4 - 1 > 0) {
            if (time4 > 3) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(seconds * 1000);
                String format = sdf.format(date);
                sb.append(format);
            } else {
                sb.append(time4 + "");
                sb.append("天前");
            }
        } else {
            if (time3 - 1 > 0) {
                if (time3 >= 24) {
                    sb.append("1天前");
                } else {
                    sb.append(time3 + "");
                    sb.append("小时前");
                }
            } else {

                if (time2 - 1 > 0) {
                    if (time2 == 60) {

                        sb.append("1小时前");

                    } else {

                        sb.append(time2 + "");
                        sb.append("分钟前");
                    }
                } else {

                    if (time - 1 > 0) {
                        if (time == 60) {

                            sb.append("1分钟前");
                        } else {

                            sb.append(time + "");
                            sb.append("秒前");
                        }
                    } else {
                        sb.append("刚刚");
                    }


                }
            }
        }
        return sb.toString();

    }

}
