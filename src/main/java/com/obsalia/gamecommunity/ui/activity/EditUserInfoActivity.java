package com.obsalia.gamecommunity.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.EMCallBack;
import com.joooonho.SelectableRoundedImageView;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.chat.DemoHelper;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.view.EditUserInfoDialogFragment;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改用户信息
 * 
 */
@ContentView(R.layout.activity_edit_user_info)
public class EditUserInfoActivity extends BaseActivity {

    @ViewInject(R.id.id_text_title)
    private TextView titleTv;


    @ViewInject(R.id.iconIv)
    private SelectableRoundedImageView iconIv;//头像

    @ViewInject(R.id.nickNameTv)
    private TextView nickNameTv;//昵称



    /**
     * Only builds an explicit Intent; the caller must start it.
     */
    public static Intent newInstance(Context context){
        Intent intent = new Intent();
        intent.setClass(context,EditUserInfoActivity.class);
        return intent;
    }

    @Event(R.id.id_btn_backward)
    private void onBackClick(View view){
        finish();
    }

    @Event(R.id.headRl)
    private void onHeadClick(View view){
        showToast("暂不支持修改头像");
    }

    @Event(R.id.nickNameRl)
    private void onNickNameClick(View view){
        // Captured before the dialog opens so the submitted text can be compared with the old
        // nickname.
        final String nickName = nickNameTv.getText().toString();
        EditUserInfoDialogFragment dialogFragment = EditUserInfoDialogFragment.newInstance(nickName);
        dialogFragment.setListener(new EditUserInfoDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentSendInteraction(EditUserInfoDialogFragment fragment, String editContent) {
                fragment.dismiss();
                // The request is skipped when the text is empty or unchanged, for example "Tom" to
                // "Tom". The dialog is dismissed in every case.
                if(!StringHelper.isEmpty(editContent) && !nickName.equals(editContent)){//修改了昵称
                    showLoadingDialog("修改昵称中");
                    httpRequest(setHttpEditNickNameParams(editContent));
                }
            }
        });
        dialogFragment.show(getFragmentManager(),dialogFragment.getClass().getSimpleName());
    }

    @Event(R.id.exitBtn)
    private void onExitClick(View view){
        logout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleTv.setText(getString(R.string.title_user_manager));
        String strUserInfo = SPHelper.readString(this, "userInfo");
        setUserInfoData(strUserInfo);// 显示用户头像和昵称
    }

    private void setUserInfoData(String strUserInfo) {
        if (StringHelper.isEmpty(strUserInfo)) {
            finish();
        } else {
            try {
                UserInfo userInfo = JsonHelper.jsonUserInfo(strUserInfo);
                // The avatar loads as a bitmap and is cached on disk for both source and result.
                // The default icon shows until the load completes.
                Glide.with(this).load(userInfo.getUserAvatar()).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.default_icon)
                        .into(iconIv);
                nickNameTv.setText(userInfo.getNickName());
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void todo(Message msg){
        super.todo(msg);
        // For MSG_WHAT_ERROR, arg1 of 0 shows obj as is; any other arg1 is shown with obj as an
        // error code.
        switch (msg.what) {
            // Each handled branch closes the loading dialog opened in onNickNameClick.
            case MSG_WHAT_NETWORK_ERROR:
                dismissLoadingDialog();
                showToast(getString(R.string.network_isnot_available));
                break;
            case MSG_WHAT_ERROR:
                dismissLoadingDialog();
                if(msg.arg1 == 0){
                    showToast(msg.obj.toString());
                }else{
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
            case MSG_WHAT_DATA:
                dismissLoadingDialog();
                try {
                    String data = msg.obj.toString();
                    LogUtil.d(data);
                    // The reply replaces the displayed profile and is broadcast to listeners as
                    // the new logged-in data with the flag true.
                    setUserInfoData(data);
                    App.getInstance().notifyLoginStateChangeListener(true,data);
                    showToast("修改昵称成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("修改昵称出现错误,请稍候重试");
                }
                break;
        }
    }

    private void logout() {
        // Touching outside does not dismiss the dialog, so the screen stays blocked until a logout
        // callback dismisses it.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.Are_logged_out));
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        DemoHelper.getInstance().logout(false, new EMCallBack() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {

                    public void run() {
                        pd.dismiss();
                        // Listeners receive false with empty data, then the screen closes.
                        App.getInstance().notifyLoginStateChangeListener(false,"");
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        pd.dismiss();
                        // On error the user stays on this screen and stays logged in locally,
                        // since no listener is notified.
                        showToast("unbind devicetokens failed");
                    }
                });
            }
        });
    }

    private RequestParams setHttpEditNickNameParams(String nickName){
        // The new name is sent as the body parameter "nickname" to EDIT_NICK_NAME_URL.
        RequestParams params = new RequestParams(UrlHelper.EDIT_NICK_NAME_URL);
        params.addBodyParameter("nickname", nickName);
        return params;
    }
}
