package com.obsalia.gamecommunity.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.obsalia.gamecommunity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen. Extras: "chatType" (2 = group chat) and "userId" (the group id for a group chat).
 * Titled with the group's name; lists the conversation's messages: the sender's nickname, the text
 * and the shared post's title.
 */
public class ChatActivity extends EaseBaseActivity {

    private static final int CHAT_TYPE_GROUP = 2;

    private TextView titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        LinearLayout backLl = (LinearLayout) findViewById(R.id.backLl);
        backLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.finish();
            }
        });
        ListView messageLv = (ListView) findViewById(R.id.messageLv);
        messageLv.setEmptyView(findViewById(R.id.emptyTv));

        final String userId = getIntent().getStringExtra("userId");
        List<String> rows = new ArrayList<>();
        for (EMMessage message : EMClient.getInstance().chatManager().getConversation(userId).getAllMessages()) {
            rows.add(message.getStringAttribute("nickName", message.getFrom()) + "：" + message.getBody().getMessage()
                    + " " + message.getStringAttribute("sharePostTitle", ""));
        }
        messageLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        titleTv = (TextView) findViewById(R.id.titleTv);
        // Until the group's name is known the id stands in, as in the followed list.
        titleTv.setText(userId);
        if (getIntent().getIntExtra("chatType", CHAT_TYPE_GROUP) == CHAT_TYPE_GROUP) {
            // getAllGroups asks the chat server, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<EMGroup> groups = EMClient.getInstance().groupManager().getAllGroups();
                    for (EMGroup group : groups) {
                        if (group.getGroupId().equals(userId)) {
                            final String groupName = group.getGroupName();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    titleTv.setText(groupName);
                                }
                            });
                            break;
                        }
                    }
                }
            }).start();
        }
    }
}
