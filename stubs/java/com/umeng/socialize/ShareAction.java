/*
 * Stand-in for Umeng's share SDK ShareAction (share to WeChat, QQ and others; not available here).
 * open() shows a real share board: a list dialog of the display-list platforms and the buttons
 * added with addButton; a click goes to the ShareBoardlistener. share() to a platform reports an
 * error to the UMShareListeners, as no platform app is here.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private final List<SnsPlatform> buttons = new ArrayList<>();
    private UMShareListener[] listeners = new UMShareListener[0];
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private String title;
    private String text;
    private String targetUrl;
    private UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    /**
     * A board button of the app's own. showword and icon are resource names (a string and a
     * drawable); grayicon, the pressed look of the original board, is not drawn here.
     */
    public ShareAction addButton(String showword, String keyword, String icon, String grayicon) {
        Resources res = activity.getResources();
        SnsPlatform button = new SnsPlatform();
        button.mShowWord = res.getString(res.getIdentifier(showword, "string", activity.getPackageName()));
        button.mKeyword = keyword;
        button.mIcon = icon;
        buttons.add(button);
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setListenerList(UMShareListener... listeners) {
        this.listeners = listeners;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener boardListener) {
        this.boardListener = boardListener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    /** Shares to the platform set: its app is not here, so every listener gets an error. */
    public void share() {
        Throwable error = new Throwable(platform.toSnsPlatform().mShowWord + " 未安装");
        for (UMShareListener listener : listeners) {
            listener.onError(platform, error);
        }
    }

    /** Shows the share board. */
    public void open() {
        final List<SnsPlatform> entries = new ArrayList<>();
        for (SHARE_MEDIA media : displayList) {
            entries.add(media.toSnsPlatform());
        }
        entries.addAll(buttons);
        final int iconSize = (int) (32 * activity.getResources().getDisplayMetrics().density);
        ArrayAdapter<SnsPlatform> adapter = new ArrayAdapter<SnsPlatform>(activity,
                android.R.layout.select_dialog_item, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                SnsPlatform entry = getItem(position);
                textView.setText(entry.mShowWord);
                Drawable icon = null;
                if (entry.mIcon != null) {
                    Resources res = activity.getResources();
                    icon = res.getDrawable(res.getIdentifier(entry.mIcon, "drawable", activity.getPackageName()));
                    icon.setBounds(0, 0, iconSize, iconSize);
                }
                textView.setCompoundDrawables(icon, null, null, null);
                textView.setCompoundDrawablePadding(iconSize / 3);
                return textView;
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnsPlatform entry = entries.get(which);
                        boardListener.onclick(entry, entry.mPlatform);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
