/*
 * Stand-in for the Hyphenate chat SDK's chat manager (cloud IM service, not available here).
 * There is no message server: a sent message is stamped with its sender and kept in the
 * local conversation of its receiver (a group id), in memory, for the current user. Unread are
 * the messages that came from others; with no message server none arrive here.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private final Map<String, List<EMMessage>> conversations = new HashMap<>();
    private String owner;

    EMChatManager() {
    }

    public synchronized void sendMessage(EMMessage message) {
        loadAllConversations();
        message.setFrom(EMClient.getInstance().getCurrentUser());
        List<EMMessage> conversation = conversations.get(message.getTo());
        if (conversation == null) {
            conversation = new ArrayList<>();
            conversations.put(message.getTo(), conversation);
        }
        conversation.add(message);
    }

    /** The conversation with a user or group (its id) as kept here, oldest message first. */
    public synchronized EMConversation getConversation(String id) {
        loadAllConversations();
        List<EMMessage> conversation = conversations.get(id);
        return new EMConversation(conversation == null ? new ArrayList<EMMessage>() : new ArrayList<>(conversation));
    }

    /** Makes the conversations the current user's: another user's messages are dropped. */
    public synchronized void loadAllConversations() {
        String user = EMClient.getInstance().getCurrentUser();
        if (!user.equals(owner)) {
            conversations.clear();
            owner = user;
        }
    }

    /** The messages from other users in the conversations, which no screen has marked as read. */
    public synchronized int getUnreadMessageCount() {
        loadAllConversations();
        String user = EMClient.getInstance().getCurrentUser();
        int count = 0;
        for (List<EMMessage> conversation : conversations.values()) {
            for (EMMessage message : conversation) {
                if (!user.equals(message.getFrom())) {
                    count++;
                }
            }
        }
        return count;
    }
}
