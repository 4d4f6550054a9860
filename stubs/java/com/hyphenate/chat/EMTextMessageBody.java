/*
 * Stand-in for the Hyphenate chat SDK's EMTextMessageBody (cloud IM service, not available here):
 * the text of a text message.
 */
package com.hyphenate.chat;

public class EMTextMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
