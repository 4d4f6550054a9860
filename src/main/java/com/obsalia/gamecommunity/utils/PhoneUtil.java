/*
 * Looks up the telephony service from the given context and returns the device identifier that
 * TelephonyManager.getDeviceId reports.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Needs the READ_PHONE_STATE permission.
 */
public class PhoneUtil {
    public static String getPhoneImei(Context context) {
        TelephonyManager phoneManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager.getDeviceId();
    }

}
