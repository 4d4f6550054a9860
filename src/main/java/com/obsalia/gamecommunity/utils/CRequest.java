/*
 * Splits the query part of a URL into a map of raw key/value strings. Values are neither decoded
 * nor trimmed, and a key that appears twice keeps its last value.
 */
package com.obsalia.gamecommunity.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析网址里的参数。
 */
public class CRequest {
    /**
     * 取 '?' 之后（没有 '?' 时取整个文本）的 key=value 对，以 '&' 分隔；键名照原样保留，
     * 没有 '=' 的片段跳过。从不返回 null。
     * 如 "http://pc.sync/?ip=3232235876_4294967040&port=9527" -> {ip=3232235876_4294967040, port=9527}。
     */
    public static Map<String, String> URLRequest(String strUrl) {
        Map<String, String> mapRequest = new HashMap<String, String>();
        // The whole input is trimmed, so a null strUrl throws NullPointerException here, and
        // leading or trailing spaces never reach the first key or the last value.
        String strQuery = strUrl.trim();
        int iStart = strQuery.indexOf('?');
        if (iStart >= 0) {
            strQuery = strQuery.substring(iStart + 1);
        }
        String[] pairs = strQuery.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int iEqual = pairs[i].indexOf('=');
            // iEqual > 0 also drops pieces that begin with '=', which have an empty key. "a="
            // keeps key a with an empty value, and "a=b=c" maps a to "b=c" because only the first
            // '=' splits.
            if (iEqual > 0) {
                mapRequest.put(pairs[i].substring(0, iEqual), pairs[i].substring(iEqual + 1));
            }
        }
        return mapRequest;
    }
}
