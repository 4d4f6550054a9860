/*
 * Stand-in for the Hyphenate chat SDK's EMConversation (cloud IM service, not available here): the
 * messages of one conversation as EMChatManager keeps them.
 */
package com.hyphenate.chat;

import java.util.List;

public class EMConversation {
    private final List<EMMessage> messages;

    EMConversation(List<EMMessage> messages) {
        this.messages = messages;
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }
}
