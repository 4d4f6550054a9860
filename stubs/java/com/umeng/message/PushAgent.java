/*
 * Stand-in for Umeng's push SDK PushAgent (a cloud push service, not available here): no device is
 * registered with the push service, so there are no start statistics to send.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }
}
