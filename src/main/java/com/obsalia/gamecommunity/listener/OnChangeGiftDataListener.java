package com.obsalia.gamecommunity.listener;

public interface OnChangeGiftDataListener {
    /**
     * Reports that gift giftId, at index position of the gift list curGift (0: all gifts), was
     * claimed.
     */
    void onChangeGiftData(int curGift, int position, int giftId);
}
