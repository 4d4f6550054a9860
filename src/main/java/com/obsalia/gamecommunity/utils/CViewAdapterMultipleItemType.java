/*
 * Adds several row layouts to CViewAdapter by looking each row's Map up in a map from item to type
 * number. Rows with no entry get type 0. getViewTypeCount reports the count passed in, so every
 * stored type must lie between 0 and count-1.
 */
package com.obsalia.gamecommunity.utils;

import java.util.List;
import java.util.Map;

public class CViewAdapterMultipleItemType extends CViewAdapter {
    private int m_iTypeCount = 1;
    private Map<Map<String, Object>, Integer> m_mapItemTypes;

    public CViewAdapterMultipleItemType(List<Map<String, Object>> listData, IHolderCall iHolderCall, Map<Map<String, Object>, Integer> mapItemTypes, int iTypeCount) {
        super(listData, iHolderCall);
        this.m_mapItemTypes = mapItemTypes;
        this.m_iTypeCount = iTypeCount;
    }

    public void updateItemTypeCount(int iTypeCount) {
        this.m_iTypeCount = iTypeCount;
    }

    public void updateItemTypeMap(Map<Map<String, Object>, Integer> mapItemTypeMap) {
        this.m_mapItemTypes = mapItemTypeMap;
    }

    public void setItemTypeMap(Map<String, Object> mapItem, Integer iType) {
        // Writes into the map object that was supplied, which the caller may still hold.
        m_mapItemTypes.put(mapItem, iType);
    }

    @Override
    public int getViewTypeCount() {
        return this.m_iTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        int iType = 0;
        Map<String, Object> mapItem = (Map<String, Object>) m_listData.get(position);
        // The lookup uses the Map's equals and hashCode, so two rows with equal contents share one
        // type, and changing a row's contents after registering it can make this lookup return
        // null (type 0).
        Integer integerType = m_mapItemTypes.get(mapItem);
        if (integerType != null) {
            iType = integerType;
        }
        return iType;
    }
}
