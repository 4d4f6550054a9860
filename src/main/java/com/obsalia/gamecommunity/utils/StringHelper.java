/*
 * Holds the app's blank-string test and the code that stamps outgoing requests with device and
 * login data. Both addHttpHeader and setUserMD5JsonForWeb read the stored userInfo string. When it
 * is present, each hashes the user's name, sid and uid with a constant and the current millisecond
 * time through MD5Helper. The first puts the result on an xUtils request, and the second returns
 * it as JSON.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.entity.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class StringHelper {

    /**
     * 判断字符串是否为空
     *
     * @param input
     * @return boolean
     */
    public static boolean isEmpty(String input) {
        // Null, "" and the literal text "null" count as empty, and so does any string made only of
        // spaces, tabs, carriage returns and newlines; " \n" is empty but " a" is not.
        if (input == null || "".equals(input) || "null".equals(input))
            return true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    public static RequestParams addHttpHeader(Context mContext, RequestParams requestParams) {
        requestParams.setConnectTimeout(60*1000);
        // The same time value goes into the time header and into the signature input, so the two
        // always agree.
        String time = String.valueOf(System.currentTimeMillis());
        requestParams.setHeader("time", time);
        requestParams.setHeader("imei", App.getInstance().getCustomDeviceId());
        String deviceToken = App.getInstance().getDeviceToken();
        if (isEmpty(deviceToken)) {
            deviceToken = "";
        }
        requestParams.setHeader("umeng-device", deviceToken);
        requestParams.setHeader("os", "android");
        String userInfo = SPHelper.readString(mContext, "userInfo");
        String sid, xid, md5;
        // When no user is logged in, the session headers and the uid parameter are still sent,
        // with empty values.
        if (isEmpty(userInfo)) {
            requestParams.setHeader("sid", "");
            requestParams.setHeader("xid", "");
            requestParams.setHeader("md5", "");
            requestParams.addBodyParameter("uid", "");
        } else {
            UserInfo user = JsonHelper.jsonUserInfo(userInfo);
            try {
                sid = user.getSid();
                xid = user.getUid();
                String name = user.getUserName();
                // The input joins name, sid, uid, the constant and time in that order, the same
                // way setUserMD5JsonForWeb builds it; the two must stay in step.
                String md5ForUser = name + sid + xid + "YOUR_SIGN_SALT" + time;
                md5 = MD5Helper.encrypt(md5ForUser);
                requestParams.setHeader("sid", sid);
                requestParams.setHeader("xid", xid);
                requestParams.setHeader("md5", md5);
                requestParams.addBodyParameter("uid", xid);
            } catch (Exception e) {
                // If reading the user fails, the exception is only printed and the request keeps
                // whatever headers were set before the failure.
                e.printStackTrace();
            }
        }
        return requestParams;
    }

    /**
     * Returns JSON with sid, xid, time and md5, built the same way as the headers in
     * addHttpHeader. Returns "" when no user is stored or the JSON can't be built.
     */
    public static String setUserMD5JsonForWeb(Context mContext) {
        String userInfo = SPHelper.readString(mContext, "userInfo");
        if (isEmpty(userInfo)) {
            return "";
        }
        String time = String.valueOf(System.currentTimeMillis());
        UserInfo user = JsonHelper.jsonUserInfo(userInfo);
        String name = user.getUserName();
        String sid = user.getSid();
        String id = user.getUid();
        String md5ForUser = name + sid + id + "YOUR_SIGN_SALT" + time;
        String userJson = "";
        try {
            JSONObject object = new JSONObject();
            object.put("sid", user.getSid());
            object.put("xid", user.getUid());
            object.put("time", time);
            object.put("md5", MD5Helper.encrypt(md5ForUser));
            userJson = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return userJson;
    }
}
