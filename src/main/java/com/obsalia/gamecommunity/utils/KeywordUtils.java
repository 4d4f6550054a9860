/*
 * Builds highlighted search-result text by walking the string once and coloring case-insensitive
 * keyword matches.
 */
package com.obsalia.gamecommunity.utils;

import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.obsalia.gamecommunity.App;

/**
 * 搜索结果里的关键字高亮。
 */
public class KeywordUtils {
    /**
     * 把 strText 中每一处关键字（按原文匹配，不当作正则，不区分大小写）染成 iColorRes 的颜色。
     */
    public static SpannableStringBuilder matcherSearchTitle(int iColorRes, String strText, String strKeyword) {
        SpannableStringBuilder builder = new SpannableStringBuilder(strText);
        int iKeyLen = strKeyword.length();
        // An empty keyword would match at every index without advancing i, so the unstyled text is
        // returned at once.
        if (iKeyLen == 0) {
            return builder;
        }
        // The color is resolved once against the context returned by App.getInstance() and shared
        // by every match.
        int iColor = ContextCompat.getColor(App.getInstance(), iColorRes);
        int i = 0;
        while (i + iKeyLen <= strText.length()) {
            if (strText.regionMatches(true, i, strKeyword, 0, iKeyLen)) {
                builder.setSpan(new ForegroundColorSpan(iColor), i, i + iKeyLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumping past a match keeps matches from overlapping. For "aAa" with "aa", only
                // characters 0 to 2 are colored, then the loop stops because 2 + 2 > 3.
                i += iKeyLen;
            } else {
                i++;
            }
        }
        return builder;
    }
}
