package com.obsalia.gamecommunity.listener;

public interface OnChangeGiftDataListener {
    /**
     * Reports the new integral and remaining count for gift giftId.
     */
    void onChangeGiftData(int giftId, int giftIntegral, int giftRemindNum);
}
