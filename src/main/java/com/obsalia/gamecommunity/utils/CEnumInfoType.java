/*
 * Lists the kinds of info content, with em_unknown first at ordinal 0.
 */
package com.obsalia.gamecommunity.utils;

public enum CEnumInfoType {
    em_unknown,
    em_recommend,
    em_video,
    em_strategy,
    em_gift,
    em_script,
    em_follow;
}
