/*
 * Shows a notice screen before QR scanning and records whether the user chose to skip it next
 * time. onCreate reads the "qrNotice" preference to preset the checkbox, and the start-connect
 * button writes the checkbox state back under the same key. It then opens CaptureActivity and
 * closes itself. onResume and onPause report page start, page end and session time to Umeng
 * analytics, using the class's simple name as the page name.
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

import scanner.CaptureActivity;

public class CSyncAppNoticeDetailActivity extends Activity
{

	/**
	 * Its checked state is saved under "qrNotice" only when the start-connect area is tapped, not
	 * when the box is toggled.
	 */
	private CheckBox m_checkBoxSkipNotice;

	@Override
	protected void onResume()
	{
		super.onResume();
		String strClassName = getClass().getSimpleName();
		// 友盟统计 页面类名
		MobclickAgent.onPageStart(strClassName);
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		String strClassName = getClass().getSimpleName();
		// Uses the same simple class name as onPageStart in onResume so the two calls pair up as
		// one page visit.
		MobclickAgent.onPageEnd(strClassName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syncapp_notice_detail);
		PushAgent.getInstance(this).onAppStart();
		m_checkBoxSkipNotice = (CheckBox) findViewById(R.id.id_checkbox_skip_notice);
		// A missing preference reads as false, so on a first visit the box stays unchecked.
		boolean bSkipNotice = SPHelper.readBoolean(getBaseContext(), "qrNotice", false);
		if (bSkipNotice)
		{
			m_checkBoxSkipNotice.setChecked(true);
		}
		TextView textView = (TextView) findViewById(R.id.id_text_title);
		textView.setText(R.string.title_sync_app);
		ImageButton imageButtonBackWard = (ImageButton) findViewById(R.id.id_btn_backward);
		imageButtonBackWard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.id_layout_btn_image_text_sync_app_notice_detail_start_connect);
		relativeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_checkBoxSkipNotice.isChecked())
				{
					// Both branches write the preference, so unchecking the box clears a skip
					// choice saved earlier.
					SPHelper.saveBoolean(getBaseContext(), "qrNotice", true);
				}
				else
				{
					SPHelper.saveBoolean(getBaseContext(), "qrNotice", false);
				}
				Intent intentScanner = new Intent(getBaseContext(), CaptureActivity.class);
				startActivity(intentScanner);
				// Finishing here removes the notice from the back stack, so pressing back in the
				// scanner does not return to this screen.
				finish();
			}
		});
	}
}
