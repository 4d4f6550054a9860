/*
 * Helpers for sharing. getShareMessage builds a group-chat text message whose attributes carry a
 * game and post summary, and showShareView opens the Umeng share board for an activity. The board
 * lists the platforms in Constants.DISPLAY_LIST plus one custom button. Tapping the custom button
 * either asks the user to log in or starts the caller's intent, and tapping a platform shares
 * directly. When a share throws, requestPermissions asks for a set of runtime permissions; toasts
 * report the outcome using names from getShareName.
 */
package com.obsalia.gamecommunity.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;

public class ShareUtils {
    /**
     * 根据游戏信息和帖子信息生成EMMessage
     */
    public static EMMessage getShareMessage(String gameID, String gameUrl, String gameIcon, String postTitle, String postContent,String videoUrl) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // The visible text is a fixed label; receivers read the share details from the attributes
        // set below.
        EMTextMessageBody messageBody = new EMTextMessageBody("[分享信息]");
        message.addBody(messageBody);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setAttribute("gameID", gameID);//游戏id
        message.setAttribute("sharePostTitle", postTitle);//帖子标题
        message.setAttribute("shareGameUrl", gameUrl);//游戏链接
        message.setAttribute("shareGameIcon", gameIcon);//游戏图标
        message.setAttribute("sharePostContent", replaceContent(postContent));//帖子内容
        message.setAttribute("shareGame", true);//分享标志
        // The type is 1 when a video url is present and 0 otherwise. The video url attribute is
        // attached only in the 1 case, so receivers should check the type before reading it.
        message.setAttribute("shareCtype", StringHelper.isEmpty(videoUrl)?0:1);//内容类型，1为视频
        if (!StringHelper.isEmpty(videoUrl)) {
            message.setAttribute("shareVideoUrl", videoUrl);//视频链接
        }
        return message;
    }

    /**
     * Cuts out the first [img]...[/img] block, where the +6 covers the length of "[/img]", then
     * drops every tab and newline; "a[img]x[/img]\nb" becomes "ab". With no [img] tag, indexOf
     * gives -1, substring throws, and the content comes back untouched, tabs and newlines
     * included. Null content comes back as null through the catch.
     */
    private static String replaceContent(String content){
        try{
            String subs = content.substring(content.indexOf("[img]"),content.indexOf("[/img]")+6);
            if(!StringHelper.isEmpty(subs)) {
                content = content.replace(subs,"").replace("\t","").replace("\n","");
            }
        }catch (Exception e){
            e.printStackTrace();
            return content;
        }
        return content;
    }

    /**
     * 分享方法，只显示Constants.DISPLAY_LIST中的平台。
     *
     * @param activity    此参数传递恒为 “this” ，在Activity 中会有提示方法
     * @param title       分享标题，可以为null
     * @param content     内容，可以为null
     * @param url         内容跳转页面，可以为null
     * @param umImage     UMImage 对象，可以为null
     * @param extend      未使用
     */
    public static void showShareView(final Activity activity, final String title, final String content,
                                     String url, UMImage umImage, String extend, final Intent intent) {
        ShareAction mShareAction = new ShareAction(activity);

        // Only the platforms in this list appear on the board, plus the custom button added next.
        mShareAction.setDisplayList(Constants.DISPLAY_LIST);

        // The second argument, "app_name", is the keyword the board callback below matches to
        // recognise this button; the other strings name its label and icons.
        mShareAction.addButton("title_guild",
                "app_name", "share_groups_icon",
                "share_gray_groups_icon");


        // Each piece is attached only when present; isEmpty also treats blank text and the literal
        // "null" as missing.
        if (!StringHelper.isEmpty(title)) {//分享标题
            mShareAction.withTitle(title);
        }
        if (!StringHelper.isEmpty(content)) {//分享内容
            mShareAction.withText(content);
        }
        if (!StringHelper.isEmpty(url)) {//连接
            mShareAction.withTargetUrl(url);
        }
        if (umImage != null) {//分享图片
            mShareAction.withMedia(umImage);
        }

        mShareAction.setListenerList(new UMShareListener() {//友盟分享的Listener
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                // The WEIXIN_FAVORITE target gets the "saved" message, and every other platform
                // gets the "shared" message, each prefixed with the platform name.
                if (share_media.name().equals("WEIXIN_FAVORITE")) {
                    Toast.makeText(activity, getShareName(share_media) + App.getInstance().getString(R.string.toast_keep_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getShareName(share_media) + App.getInstance().getString(R.string.toast_share_success), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                Toast.makeText(activity, getShareName(share_media) + App.getInstance().getString(R.string.toast_share_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Toast.makeText(activity, "取消", Toast.LENGTH_SHORT).show();
            }
        });


        mShareAction.setShareboardclickCallback(new ShareBoardlistener() {
            @Override
            public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                // A null platform means a custom button was tapped rather than a share target.
                if (share_media == null) {
                    if (snsPlatform.mKeyword.equals("app_name")) {//自定义按钮
                        // A stored userInfo string stands for a logged-in user; without it the
                        // login dialog is shown and the caller's intent is not started.
                        String userInfo = SPHelper.readString(activity, "userInfo");
                        if (StringHelper.isEmpty(userInfo)) {
                            DialogHelper.showLoginDialog(activity);
                        } else {
                            activity.startActivity(intent);
                        }
                    }
                } else {
                    // The platform is only known here, once the user has picked it on the board
                    // shown by open().
                    mShareAction.setPlatform(share_media);
                    try {
                        mShareAction.share();
                    } catch (Exception e) {
                        // Any exception from share() is handled by requestPermissions, which
                        // shares again itself only when no permission is denied.
                        requestPermissions(activity, mShareAction);
                    }
                }
            }

        });
        mShareAction.open();
    }

    /**
     * Below Android M, or when every listed permission is already granted, it shares straight
     * away. Otherwise it requests the whole list with request code 123 and returns without
     * sharing, because the grant result arrives later through the activity's permission callback.
     */
    private static void requestPermissions(Activity activity, ShareAction mShareAction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String mPermissionList[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS};
            boolean isNeed = false;
            for (int i = 0; i < mPermissionList.length; i++) {
                if (ActivityCompat.checkSelfPermission(activity, mPermissionList[i]) == PackageManager.PERMISSION_DENIED) {
                    isNeed = true;
                }
            }
            if (isNeed) {
                ActivityCompat.requestPermissions(activity, mPermissionList, 123);
                return;//授权是异步的，授权后再点分享
            }
        }
        mShareAction.share();
    }

    /**
     * Maps a platform to the name shown in the toasts. Any platform not listed gives an empty
     * string, so its toast shows only the result text.
     */
    private static String getShareName(SHARE_MEDIA share_media) {
        if (share_media == SHARE_MEDIA.WEIXIN) {
            return "微信";
        } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
            return "微信朋友圈";
        } else if (share_media == SHARE_MEDIA.WEIXIN_FAVORITE) {
            return "微信收藏";
        } else if (share_media == SHARE_MEDIA.QQ) {
            return "QQ";
        } else if (share_media == SHARE_MEDIA.QZONE) {
            return "QQ空间";
        } else if (share_media == SHARE_MEDIA.SINA) {
            return "新浪微博";
        } else {
            return "";
        }
    }


}
