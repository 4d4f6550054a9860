/*
 * Callback contract that delivers a single integer count named replayNumber.
 */
package com.obsalia.gamecommunity.listener;

public interface OnReplayNumberChangeListener {
    public void onReplayNumberChange(int replayNumber);
}
