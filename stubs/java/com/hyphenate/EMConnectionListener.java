/*
 * Stand-in for the Hyphenate chat SDK's EMConnectionListener (cloud IM service, not available
 * here): told when the chat connection comes up or goes down (206 = logged in on another device,
 * 207 = account removed).
 */
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
