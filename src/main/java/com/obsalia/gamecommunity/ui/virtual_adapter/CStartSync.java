/*
 * Checks a scanned sync URL, finds a client address on the same subnet as this device, and opens
 * the sync detail screen for it. startActivity reads the ip and port parameters with
 * CRequest.URLRequest and compares each advertised address with the local address and mask from
 * obsaliaWebServer.getIpMask. On a match it starts CSyncAppDetailActivity with ip and port extras
 * and finishes the calling activity. With no match, promptUser offers to change network, which
 * opens setNetworkMethod's second dialog, or to cancel, which finishes the activity. Every dialog
 * and launch goes through the activity passed to the constructor.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.activity.CSyncAppDetailActivity;
import com.obsalia.gamecommunity.ui.view.HintDialogFragment;
import com.obsalia.gamecommunity.ui.view.HintDialogFragmentVertical;
import com.obsalia.gamecommunity.utils.CRequest;
import com.obsalia.gamecommunity.utils.IpV4Util;
import com.obsalia.gamecommunity.utils.StringHelper;

import httpServer.obsaliaWebServer;

import java.util.Map;

import org.xutils.x;

public class CStartSync {
    /**
     * Supplies the fragment manager for both dialogs and the context for launching the detail
     * screen, and is finished once the flow ends.
     */
    private Activity m_associatedActivity = null;

    public CStartSync(Activity associatedActivity) {
        m_associatedActivity = associatedActivity;
    }

    public void startActivity(String strQRUrl) {
        // The URL must carry the ip and port parameters. Failing this shows an error dialog with
        // only the confirm button.
        if (StringHelper.isEmpty(strQRUrl) || (CRequest.URLRequest(strQRUrl).get("ip")==null) || (CRequest.URLRequest(strQRUrl).get("port")==null)) {
            // Only the confirm button is shown; it dismisses the dialog and leaves the calling
            // activity open so the user can scan again.
            final HintDialogFragmentVertical dialogFragment = HintDialogFragmentVertical.newInstance(x.app().getString(R.string.sync_app_notice_wifi_title),
                    x.app().getString(R.string.sync_app_notice_wifi_error_url),
                    x.app().getString(R.string.sync_app_notice_wifi_get_it),
                    "",
                    HintDialogFragmentVertical.em_hide_type.em_hide_cancel.ordinal());
            dialogFragment.setListener(new HintDialogFragmentVertical.OnFragmentInteractionListener() {
                @Override
                public void onFragmentYesInteraction(HintDialogFragmentVertical fragment) {
                    dialogFragment.dismiss();
                }

                @Override
                public void onFragmentNoInteraction(HintDialogFragmentVertical fragment) {

                }
            });
            dialogFragment.show(m_associatedActivity.getFragmentManager(), dialogFragment.getClass().getSimpleName());
        } else {
            // The URL is parsed a second time here, so the map lookups match the checks made
            // above.
            Map<String, String> mapRequest = CRequest.URLRequest(strQRUrl);
            String strIp = mapRequest.get("ip");
            String strPort = mapRequest.get("port");

            // The local side comes from the embedded web server: "ip" is the device address and
            // "mask" its subnet mask as a string, which getIpV4Value turns into an int for
            // comparison.
            Map<String, String> mapIpMask = obsaliaWebServer.getIpMask();
            String strLocalIp = mapIpMask.get("ip");
            String strLocalMask = mapIpMask.get("mask");

            boolean bFindClient = false;
            // Holds the last converted candidate; it is read only when bFindClient is true, so at
            // launch it is the address that matched.
            String strClientIp = "";

            // The ip parameter can list several candidates joined by "-", each written as
            // "address_mask" in decimal. For "A_M-B_N", "A_M" is tested first, then "B_N"; the
            // first one on the local segment wins.
            String[] strIpMasks = strIp.split("-");
            for (int i = 0; i < strIpMasks.length; i++) {
                String[] strIpMask = strIpMasks[i].split("_");
                // Entries that don't split into exactly two parts are skipped, not reported as
                // errors.
                if (strIpMask.length == 2) {
                    // A non-numeric part makes the code invalid: the error dialog as for an empty
                    // URL. intValue keeps the low 32 bits, so an unsigned 32-bit address still fits
                    // in an int.
                    Long lClientIp;
                    Long lClientMask;
                    try {
                        lClientIp = Long.valueOf(strIpMask[0]);
                        lClientMask = Long.valueOf(strIpMask[1]);
                    } catch (NumberFormatException e) {
                        // Calling again with null takes the empty-URL branch, so a malformed
                        // number shows the same error dialog.
                        startActivity(null);
                        return;
                    }
                    strClientIp = IpV4Util.trans2IpStr(lClientIp.intValue());
                    // The local mask and the client's own mask are both passed to
                    // checkSameSegment, which decides whether the two addresses share a segment.
                    if (IpV4Util.checkSameSegment(strLocalIp, strClientIp, IpV4Util.getIpV4Value(strLocalMask), lClientMask.intValue())) {
                        bFindClient = true;
                        break;
                    }
                }
                if (bFindClient) {
                    break;
                }
            }
            if (bFindClient) {
                // enter
                Intent intentSync = new Intent(m_associatedActivity.getApplicationContext(), CSyncAppDetailActivity.class);
                // Only the matched address is passed on; the port string is forwarded as it
                // appears in the URL, without any checks.
                intentSync.putExtra("ip", strClientIp);
                intentSync.putExtra("port", strPort);
                m_associatedActivity.startActivity(intentSync);
                // Finishing removes the calling activity from the back stack once the detail
                // screen is started.
                m_associatedActivity.finish();
            } else {

                // not on the same network segment
                promptUser(m_associatedActivity);
            }
        }
    }

    /**
     * Shown when no advertised address shares the local segment. The positive button opens the
     * network-settings prompt, and the negative button dismisses the dialog and finishes the
     * calling activity. Dismissing the dialog in any other way does nothing further.
     */
    private void promptUser(Activity activity) {
        final HintDialogFragment dialogFragment = HintDialogFragment.newInstance(   x.app().getString(R.string.sync_app_notice_wifi_title),
                                                                                    x.app().getString(R.string.sync_app_notice_wifi_content),
                                                                                    x.app().getString(R.string.sync_app_notice_wifi_modify_net),
                                                                                    x.app().getString(R.string.sync_app_notice_wifi_cancel_sync));
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentYesInteraction(HintDialogFragment fragment) {
                // The settings prompt is raised before this dialog is dismissed, so the user moves
                // straight from one dialog to the next.
                CStartSync.setNetworkMethod(m_associatedActivity);
                fragment.dismiss();
            }

            @Override
            public void onFragmentNoInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                m_associatedActivity.finish();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialogFragment.show(activity.getFragmentManager(), dialogFragment.getClass().getSimpleName());
    }

    /**
     * Static, so any context can show it: a confirm dialog whose positive button opens the system
     * wireless settings and whose negative button only closes the dialog. The title and message
     * say the network is unavailable and ask whether to open settings.
     */
    public static void setNetworkMethod(final Context context){
        //提示对话框
        AlertDialog.Builder builder=new AlertDialog.Builder(context).setTitle("网络设置提示").setMessage("网络连接不可用,是否进行设置?").setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=null;
                //判断手机系统的版本  即API大于10 就是3.0或以上版本
                if(Build.VERSION.SDK_INT>10){
                    intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }else{
                    intent=new Intent();
                    ComponentName component=new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
                    intent.setComponent(component);
                    intent.setAction("android.intent.action.VIEW");
                }
                context.startActivity(intent);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
