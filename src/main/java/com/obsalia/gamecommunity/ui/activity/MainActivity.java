package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.fragment.FollowFragment;
import com.obsalia.gamecommunity.ui.fragment.GuildFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyFragment;
import com.obsalia.gamecommunity.ui.fragment.UserFragment;
import com.obsalia.gamecommunity.ui.virtual_adapter.CSplashContentCatcher;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The launcher: a bottom tab bar over the four top-level fragments (strategy, follow, guild, user),
 * which are shown and hidden in one container. It starts the splash screen for a result, whose
 * "defaultTab" extra (the tab's index as text) selects a tab.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    private static final int REQUEST_SPLASH = 1000;
    private static final String FRAGMENT_TAG = "mainTab";

    @ViewInject(R.id.tabStrategyRl)
    private RelativeLayout tabStrategyRl;
    @ViewInject(R.id.tabFollowRl)
    private RelativeLayout tabFollowRl;
    @ViewInject(R.id.tabGuildRl)
    private RelativeLayout tabGuildRl;
    @ViewInject(R.id.tabUserRl)
    private RelativeLayout tabUserRl;
    @ViewInject(R.id.unreadLabelTv)
    private TextView unreadLabelTv;

    private final Fragment[] fragments = new Fragment[4];
    private RelativeLayout[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabs = new RelativeLayout[]{tabStrategyRl, tabFollowRl, tabGuildRl, tabUserRl};
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = fragmentManager.findFragmentByTag(FRAGMENT_TAG + i);
            if (fragments[i] == null) {
                fragments[i] = createFragment(i);
                transaction.add(R.id.mainContainer, fragments[i], FRAGMENT_TAG + i);
            }
        }
        transaction.commitNow();
        selectTab(0);
        updateUnreadLabel();
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, SplashActivity.class), REQUEST_SPLASH);
            // fetches the splash images the next start shows
            new CSplashContentCatcher(getApplicationContext()).prepareScreenContent();
        }
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case 0:
                return StrategyFragment.newInstance();
            case 1:
                return FollowFragment.newInstance();
            case 2:
                return GuildFragment.newInstance();
            default:
                return UserFragment.newInstance();
        }
    }

    @Event({R.id.tabStrategyRl, R.id.tabFollowRl, R.id.tabGuildRl, R.id.tabUserRl})
    private void onTabClick(View view) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == view) {
                selectTab(i);
            }
        }
    }

    /**
     * Shows the fragment of the tab at index and hides the others.
     */
    public void selectTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            tabs[i].setSelected(i == index);
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Shows the chat's unread message count on the follow tab, hidden when there is none.
     */
    public void updateUnreadLabel() {
        int count = EMClient.getInstance().chatManager().getUnreadMessageCount();
        if (count > 0) {
            unreadLabelTv.setText(String.valueOf(count));
            unreadLabelTv.setVisibility(View.VISIBLE);
        } else {
            unreadLabelTv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPLASH && resultCode == Activity.RESULT_OK && data != null) {
            try {
                int index = Integer.parseInt(data.getStringExtra("defaultTab"));
                if (index >= 0 && index < fragments.length) {
                    selectTab(index);
                }
            } catch (NumberFormatException e) {
                // the splash screen named no tab
            }
        }
    }
}
