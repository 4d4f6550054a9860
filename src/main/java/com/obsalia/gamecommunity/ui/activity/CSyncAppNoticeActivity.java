/*
 * Shows a notice screen ahead of the app-sync detail screen, with a back button and a skip
 * checkbox. Tapping the detail button writes "qrNotice" as true only when the box is checked, then
 * opens CSyncAppNoticeDetailActivity and finishes this screen. The resume and pause hooks report
 * page start and end under the class's simple name.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.utils.SPHelper;

import org.xutils.x;

public class CSyncAppNoticeActivity extends Activity {

    private CheckBox m_checkBoxSkipNotice;

    @Override
    protected void onPause() {
        super.onPause();
        String strClassName = getClass().getSimpleName();
        MobclickAgent.onPageEnd(strClassName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String strClassName = getClass().getSimpleName();
        MobclickAgent.onPageStart(strClassName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncapp_notice);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        m_checkBoxSkipNotice = (CheckBox) findViewById(R.id.id_checkbox_skip_notice);
        //set bar title
        TextView textView = (TextView)findViewById(R.id.id_text_title);
        textView.setText(R.string.title_sync_app);

        ImageButton imageButtonBackWard = (ImageButton)findViewById(R.id.id_btn_backward);
        imageButtonBackWard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button behaves like the system back key.
                onBackPressed();
            }
        });

        // add event listener detail button
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.id_layout_btn_image_text_sync_app_notice_detail);
        // If the layout has no detail button, no click is wired and the screen offers only back.
        if(relativeLayout != null){
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //check box ,if checked means skip the notice, take a record.
                    if(m_checkBoxSkipNotice.isChecked()){
                        //not care about the skip-result
                        SPHelper.saveBoolean(x.app(),"qrNotice",true);
                    }

                    //jump to detail
                    Intent intentSyncAppNoticeDetail = new Intent(getBaseContext(),
                            CSyncAppNoticeDetailActivity.class);
                    // When the box is unchecked nothing is written, so a true value saved earlier
                    // is kept.
                    startActivity(intentSyncAppNoticeDetail);
                    // Finishing removes this notice from the back stack, so pressing back on the
                    // detail screen does not return here.
                    finish();
                }
            });
        }
    }
}
