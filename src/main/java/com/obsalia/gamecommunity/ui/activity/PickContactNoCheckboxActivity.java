/*
 * Lists the chat groups returned by the chat client's group manager and, when one is tapped, sends
 * a message handed over earlier to that group and opens its group chat. The message is passed
 * through a static field set by newInstance rather than through the Intent, so newInstance has to
 * be called before a tap can send anything. onCreate fills followInfos through initData and only
 * then builds the FollowAdapter from it.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.FollowInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.ui.adapter.FollowAdapter;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;

import java.util.ArrayList;
import java.util.List;

public class PickContactNoCheckboxActivity extends EaseBaseActivity {
    private RelativeLayout errorRl;
    private ImageView stateIv;
    private TextView stateTv;
    private ListView refreshLv;
    private List<FollowInfo> followInfos = new ArrayList<>();
    private FollowAdapter followAdapter;
    /**
     * Shared by all instances of the activity; while it is null, tapping a group does nothing.
     */
    private static EMMessage sendMessage;   //分享给群组的消息
    public static Intent newInstance(Context context, EMMessage message){
        sendMessage = message;
        return new Intent(context,PickContactNoCheckboxActivity.class);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contact_no_checkbox);

        LinearLayout backLl = (LinearLayout) findViewById(R.id.backLl);
        backLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickContactNoCheckboxActivity.this.finish();
            }
        });
        TextView titleTv = (TextView) findViewById(R.id.titleTv);
        titleTv.setText("分享到群组");
        refreshLv = (ListView) findViewById(R.id.refreshLv);
        errorRl = (RelativeLayout) findViewById(R.id.errorRl);
        stateIv = (ImageView) findViewById(R.id.stateIv);
        stateTv = (TextView) findViewById(R.id.stateTv);
        // initData fills followInfos before the list is handed to the FollowAdapter below.
        initData();
        followAdapter = new FollowAdapter(this,followInfos);
        refreshLv.setAdapter(followAdapter);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the adapter index because this list has no
                // header views added.
                FollowInfo followInfo = followAdapter.getItem(position);
                EMGroup group = followInfo.getGroup();
                // The group ID becomes the receiver, and the avatar and nickname parsed from the
                // user JSON saved under "userInfo" are attached as the "headImg" and "nickName"
                // attributes before sending.
                if(sendMessage!=null){
                    //设置消息接收的群组
                    sendMessage.setReceipt(group.getGroupId());
                    //设置附加扩展消息
                    UserInfo userInfo = JsonHelper.jsonUserInfo(SPHelper.readString(PickContactNoCheckboxActivity.this,"userInfo"));
                    sendMessage.setAttribute("headImg", userInfo.getUserAvatar());
                    sendMessage.setAttribute("nickName", userInfo.getNickName());
                    EMClient.getInstance().chatManager().sendMessage(sendMessage); // 发送消息
                    // chatType 2, with the group ID passed as userId, opens the chat as a group
                    // conversation; finish then removes the picker from the back stack.
                    Intent intent = new Intent(PickContactNoCheckboxActivity.this, ChatActivity.class);
                    // 群聊
                    intent.putExtra("chatType", 2);
                    intent.putExtra("userId", group.getGroupId());
                    startActivityForResult(intent, 0);
                    PickContactNoCheckboxActivity.this.finish();
                }
            }
        });
    }

    private void initData() {
        List<EMGroup> emGroupList = EMClient.getInstance().groupManager().getAllGroups();
        // With no groups, the error layout shows the no-follow image and text, and followInfos is
        // left untouched.
        if(emGroupList.size()<=0){
            stateIv.setBackgroundResource(R.mipmap.error_no_data_for_follow);
            stateTv.setText("还没有关注感兴趣的内容");
            errorRl.setVisibility(View.VISIBLE);
        }else {
            errorRl.setVisibility(View.GONE);
            // Clearing first keeps repeated calls from duplicating entries. Because the list
            // starts empty, add(i, ...) appends in group order, and each group is wrapped with no
            // unread flag and an empty time.
            followInfos.clear();
            for(int i = 0;i<emGroupList.size();i++){
                EMGroup emGroup = emGroupList.get(i);
                FollowInfo followInfo = new FollowInfo();
                followInfo.setHasUnReadMsg(false);
                followInfo.setGroup(emGroup);
                followInfo.setTime("");
                followInfos.add(i,followInfo);
            }
        }
    }

}
