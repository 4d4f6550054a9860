/*
 * Callback contract that passes a group id, a post id and a needMoreGroup flag.
 */
package com.obsalia.gamecommunity.listener;

public interface OnPostChangeFromGroupListener {
    void onPostChangeFromGroup(String groupId, String postId, boolean needMoreGroup);
}
