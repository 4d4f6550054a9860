/*
 * Search categories, each tied to a fixed int code. value() gives the code and valueOf(int) maps a
 * code back to its category.
 */
package com.obsalia.gamecommunity.entity;

public enum  SearchType {
    OTHER(0),
    NEWS(1),
    VIDEO(2),
    RAIDER(3),
    GIFT(4),
    RECOMMEND(5);

    private final int value;

    private SearchType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Any unknown code falls through to OTHER: valueOf(7) and valueOf(-1) both return OTHER, as
     * does valueOf(0).
     */
    public static SearchType valueOf(int value) {
        switch(value) {
            case 1:
                return NEWS;
            case 2:
                return VIDEO;
            case 3:
                return RAIDER;
            case 4:
                return GIFT;
            case 5:
                return RECOMMEND;
            case 0:
            default:
                return OTHER;
        }
    }
}
