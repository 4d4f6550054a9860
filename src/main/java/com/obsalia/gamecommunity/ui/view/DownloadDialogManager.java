/*
 * Shows a yes/no download prompt built from the app's string resources, on the activity's fragment
 * manager, tagged with the dialog class's simple name. Yes dismisses it, starts
 * CCommunityApkCatcher with the app name, package and APK URL, then reloads the WebView. No
 * dismisses and reloads, and the dismiss callback does nothing.
 */
package com.obsalia.gamecommunity.ui.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;

import org.xutils.x;

public class DownloadDialogManager {


    /**
     * 显示是否下载App的Dialog
     */
    public static void showDownloadHintDialog(final Activity activity, final WebView webView, final String appName, final String packageName, final String apkUrl) {

        HintDialogFragment dialogFragment = HintDialogFragment.newInstance(x.app().getString(R.string
                .dialog_hint_wifi_title), x.app().getString(R.string.dialog_hint_wifi_content), x.app().getString
                (R.string.dialog_yes), x.app().getString(R.string.dialog_no));
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentYesInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                CCommunityApkCatcher.startApkCatcher(activity, appName, packageName, apkUrl);
                // Yes and No both end by reloading webView, so the page is refreshed whichever
                // answer is chosen.
                webView.reload();
            }

            @Override
            public void onFragmentNoInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                webView.reload();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialogFragment.show(activity.getFragmentManager(), dialogFragment.getClass().getSimpleName());
    }
}
