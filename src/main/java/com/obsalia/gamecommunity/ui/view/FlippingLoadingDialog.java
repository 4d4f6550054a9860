package com.obsalia.gamecommunity.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;

/**
 * 加载中对话框：转动的图标加一行文字，显示时挡住下面的界面。
 */
public class FlippingLoadingDialog extends Dialog {

    private ImageView loadingIv;
    private TextView loadingTv;
    private RotateAnimation rotateAnimation;

    public FlippingLoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_flipping_loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        loadingIv = (ImageView) findViewById(R.id.flippingLoadingIv);
        loadingTv = (TextView) findViewById(R.id.flippingLoadingTv);
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    public void setText(String text) {
        loadingTv.setText(text);
    }

    @Override
    public void show() {
        loadingIv.startAnimation(rotateAnimation);
        super.show();
    }

    @Override
    public void dismiss() {
        loadingIv.clearAnimation();
        super.dismiss();
    }
}
