package com.obsalia.gamecommunity.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Needs the READ_PHONE_STATE permission. The empty string is always replaced by the result of
 * getDeviceId.
 */
public class PhoneUtil {
    public static String getPhoneImei(Context context) {
        String imei = new String();
        TelephonyManager phoneManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = phoneManager.getDeviceId();
        return imei;
    }

}
