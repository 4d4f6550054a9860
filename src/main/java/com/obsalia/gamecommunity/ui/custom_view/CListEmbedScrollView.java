package com.obsalia.gamecommunity.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可以放在ScrollView里的ListView：测量时展开全部行，每一行都会被布局出来。
 */
public class CListEmbedScrollView extends ListView {

    public CListEmbedScrollView(Context context) {
        super(context);
    }

    public CListEmbedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CListEmbedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
