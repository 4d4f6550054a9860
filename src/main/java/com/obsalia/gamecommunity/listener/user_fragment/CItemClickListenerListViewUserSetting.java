/*
 * Maps taps on the user fragment's settings list to screens by converting the row position into a
 * UserFragment.em_item_position value. The post and reply rows need a logged-in UserInfo and
 * otherwise show the login dialog. The sync row checks whether the sync monitor is running and
 * then picks a detail, scanner or notice screen. The setting row opens settings.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.service.CSyncMonitor;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.activity.CSettingsActivity;
import com.obsalia.gamecommunity.ui.activity.CSyncAppDetailActivity;
import com.obsalia.gamecommunity.ui.activity.CSyncAppNoticeActivity;
import com.obsalia.gamecommunity.ui.activity.ReplyMeActivity;
import com.obsalia.gamecommunity.ui.activity.SendPostForMeActivity;
import com.obsalia.gamecommunity.ui.fragment.UserFragment;
import com.obsalia.gamecommunity.utils.DialogHelper;
import com.obsalia.gamecommunity.utils.SPHelper;

import httpServer.obsaliaWebServer;

import org.xutils.x;

import scanner.CaptureActivity;

public class CItemClickListenerListViewUserSetting implements android.widget.AdapterView.OnItemClickListener {
    private BaseFragment m_associatedFragment;

    public CItemClickListenerListViewUserSetting(BaseFragment baseFragment) {
        m_associatedFragment = baseFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used as the enum ordinal, so list rows must follow the order of
        // em_item_position's constants; a position past the last constant throws
        // ArrayIndexOutOfBoundsException.
        UserFragment.em_item_position item_type = UserFragment.em_item_position.values()[position];
        // Enum constants that have no case here leave the tap without any effect.
        switch (item_type) {
            case em_post:
                // The cast requires the fragment to be a UserFragment, and a null UserInfo is
                // treated as not logged in.
                UserInfo postUserInfo = ((UserFragment) m_associatedFragment).getUserInfo();
                if (postUserInfo != null) {
                    m_associatedFragment.getActivity().startActivity(SendPostForMeActivity.newInstance(m_associatedFragment.getContext(), postUserInfo.getPostUrl()));
                } else {
                    DialogHelper.showLoginDialog(m_associatedFragment.getActivity());
                }
                break;
            case em_replay:
                UserInfo replayUserInfo = ((UserFragment) m_associatedFragment).getUserInfo();
                if (replayUserInfo != null) {
                    m_associatedFragment.getActivity().startActivity(ReplyMeActivity.newInstance(m_associatedFragment.getContext(), replayUserInfo.getReplyUrl()));
                } else {
                    DialogHelper.showLoginDialog(m_associatedFragment.getActivity());
                }
                break;
            case em_sync:
                // A running monitor leads straight to the sync detail screen, whose intent is
                // built with the application context.
                if (isSyncRunning()) {
                    Intent intentSync = new Intent(m_associatedFragment.getContext().getApplicationContext(), CSyncAppDetailActivity.class);
                    m_associatedFragment.startActivity(intentSync);
                } else {
                    boolean bShowQrCode = false;
                    Intent intentToDo;
                    // The qrNotice preference defaults to false when unset. When it is true, the
                    // QR scanner opens directly; when it is false, the sync notice screen opens
                    // first, so a fresh install without the flag lands on the notice screen.
                    bShowQrCode = SPHelper.readBoolean(x.app(), "qrNotice", false);
                    if (bShowQrCode) {
                        intentToDo = new Intent(m_associatedFragment.getContext(), CaptureActivity.class);
                    } else {
                        intentToDo = new Intent(m_associatedFragment.getContext(), CSyncAppNoticeActivity.class);
                    }
                    m_associatedFragment.getContext().startActivity(intentToDo);
                }
                break;
            case em_setting:
                Intent SettingIntent = new Intent(m_associatedFragment.getContext(), CSettingsActivity.class);

                m_associatedFragment.getContext().startActivity(SettingIntent);
                break;
        }
    }

    /**
     * Asks obsaliaWebServer.isWorked about CSyncMonitor, identified by its class name.
     */
    private boolean isSyncRunning() {
        boolean bRunning = false;
        // The call passes CSyncMonitor's fully qualified class name, and only a true result marks
        // sync as running.
        if (true == obsaliaWebServer.isWorked(m_associatedFragment.getContext(), CSyncMonitor.class.getName())) {
            bRunning = true;
        }
        return bRunning;
    }
}
