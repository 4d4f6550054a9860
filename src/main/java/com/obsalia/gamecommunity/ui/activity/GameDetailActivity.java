package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.CyUtils;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.BaseListActivity;
import com.obsalia.gamecommunity.ui.adapter.StrategyRecommendAdapter;
import com.obsalia.gamecommunity.utils.DialogHelper;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * The layout comes from this annotation, and refreshLv, footerView, swipeRefreshLayout, titleTv,
 * loadFinish and number are inherited from BaseListActivity.
 */
@ContentView(R.layout.activity_game_detail)
public class GameDetailActivity extends BaseListActivity {

    /**
     * Each key is written in newInstance and read back in getIntentData, so a key added to one
     * must be added to the other.
     */
    public static final String FID = "fid";
    public static final String NAME = "name";
    public static final String GAME_URL = "gameUrl";
    public static final String ICON = "icon";
    public static final String GAME_FOLLOW_NUM = "gameFollowNum";
    public static final String GAME_FOLLOW_LABEL = "gameFollowLabel";
    public static final String GAME_ANNOUNCEMENT = "gameAnnouncement";
    public static final String PKG = "pkg";


    /**
     * 0 is the all tab and 1 the digest tab; the value also goes out as the "digest" request
     * parameter and picks which page, total and cache the code uses.
     */
    private int curPost = 0;

    /**
     * Until a reply overwrites them, page 1 below total 2 lets the first scroll to the end ask for
     * page 2.
     */
    private int allPostPage = 1;
    private int allPostTotal = 2;
    private List<PostInfo> allPostInfos = new ArrayList<>();

    private int digestPostPage = 1;
    private int digestPostTotal = 2;
    private List<PostInfo> digestPostInfos = new ArrayList<>();

    /**
     * One adapter serves both tabs; setDatas swaps its rows to the cache of the tab on screen.
     */
    private StrategyRecommendAdapter detailAdapter;

    private View headerView;

    private TextView followTv;
    private TextView announcementTv;

    /**
     * The game being shown, not a post; follow-state replies update its label and announcement
     * fields.
     */
    private PostInfo postInfo;
    /**
     * Adapter index of the post last opened, header excluded, or -1 until one is opened;
     * onActivityResult updates that row.
     */
    private int seePosition = -1;

    private static final int MSG_WHAT_FOLLOWED_STATE_ERROR = 1000;
    private static final int MSG_WHAT_FOLLOWED_STATE_DATA = 1001;
    private static final int MSG_WHAT_FOLLOWED_ERROR = 100;
    private static final int MSG_WHAT_FOLLOWED_DATA = 101;
    // The digest tab's list replies have codes of their own, so each reply reaches the tab that
    // asked for it even when the user has switched tabs while it was on its way.
    private static final int MSG_WHAT_DIGEST_ERROR = 201;
    private static final int MSG_WHAT_DIGEST_DATA = 202;

    /**
     * Flipped by a successful toggle reply and overwritten by each follow-state reply.
     */
    private boolean isFollowed = false;
    // Set after a failed or unsent load: the list's own layout then asks for no page until the user
    // scrolls it, so a failure is not asked for again and again while the list stays at its end.
    private boolean loadFailed = false;
    private TextView followedTv;

    /**
     * postInfo must not be null, since every field is read from it.
     */
    public static Intent newInstance(Context context, PostInfo postInfo) {
        if (x.isDebug()) {
            Log.d("Cy", "newInstance:" + postInfo.toString());
        }
        Intent intent = new Intent(context, GameDetailActivity.class);
        intent.putExtra(FID, postInfo.getFid());
        intent.putExtra(NAME, postInfo.getName());
        intent.putExtra(GAME_URL, postInfo.getGameUrl());
        intent.putExtra(ICON, postInfo.getIcon());
        intent.putExtra(GAME_FOLLOW_NUM, postInfo.getGameFollowNum());
        intent.putExtra(GAME_FOLLOW_LABEL, postInfo.getGameFollowLabel());
        intent.putExtra(GAME_ANNOUNCEMENT, postInfo.getGameAnnouncement());
        intent.putExtra(PKG, postInfo.getPkg());
        return intent;
    }

    /**
     * Login is judged by a non-empty "userInfo" preference; request code 1 makes onActivityResult
     * refresh the list once the post is sent.
     */
    @Event(value = {R.id.sendPostLl})
    private void onSendPostClick(View v) {
        String userinfo = SPHelper.readString(this, "userInfo");
        if (!StringHelper.isEmpty(userinfo)) {
            startActivityForResult(SendPostActivity.newInstance(this,
                    UrlHelper.SEND_POST_URL + postInfo.getFid(), postInfo.getFid()), 1);
        } else {
            DialogHelper.showLoginDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (postInfo == null) {
            postInfo = getIntentData();
            Log.d("Cy", "getIntentData:" + postInfo.toString());
        }

        if (postInfo == null && savedInstanceState != null) {
            LogUtil.d(getLocalClassName() + "：应用进程被回收后，状态恢复");
            postInfo = savedInstanceState.getParcelable("postInfo");
        }

        if (postInfo == null) {
            finish();

        } else {
            Log.d("Cy", postInfo.toString());
            // A missing or empty name closes the screen before any view is built or request sent.
            if (StringHelper.isEmpty(postInfo.getName())) {
                finish();
            } else {
                titleTv.setText(postInfo.getName());

                detailAdapter = new StrategyRecommendAdapter(this, new ArrayList<PostInfo>(), false);

                // The header and footer are added before setAdapter, which ListView requires on
                // older Android versions.
                initHeaderView();

                // The footer serves as the loading row for the first page; refreshCompleteView
                // removes it, and it is added with isSelectable false so it takes no clicks.
                refreshLv.addFooterView(footerView, null, false);
                refreshLv.setAdapter(detailAdapter);
                refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position counts the header row, so with one header a click at
                        // position 3 opens adapter item 2; a click on the header gives -1 and is
                        // ignored.
                        int tempPos = position - refreshLv.getHeaderViewsCount();
                        if (tempPos >= 0) {
                            PostInfo postInfo = detailAdapter.getItem(tempPos);
                            seePosition = tempPos;
                            goPostDetailActivity(postInfo);
                        }
                    }
                });
                swipeRefreshLayout.setOnRefreshListener(refreshListener);

                // curPost is 0 and allPostPage 1 here, so this asks for the all tab's first page.
                httpRequest(setHttpGameDetailParams(postInfo.getGameUrl()));
            }
        }
    }

    private PostInfo getIntentData() {
        PostInfo postInfo = new PostInfo();
        Intent intent = getIntent();
        postInfo.setFid(intent.getStringExtra(FID));
        postInfo.setName(intent.getStringExtra(NAME));
        postInfo.setGameUrl(intent.getStringExtra(GAME_URL));
        postInfo.setIcon(intent.getStringExtra(ICON));
        postInfo.setGameFollowNum(intent.getStringExtra(GAME_FOLLOW_NUM));
        postInfo.setGameFollowLabel(intent.getStringExtra(GAME_FOLLOW_LABEL));
        postInfo.setGameAnnouncement(intent.getStringExtra(GAME_ANNOUNCEMENT));
        postInfo.setPkg(intent.getStringExtra(PKG));
        return postInfo;
    }

    /**
     * videoType 0 opens the plain detail screen and 1 the video one; any other value opens
     * nothing. Request code 100 lets the return update the row's counts.
     */
    private void goPostDetailActivity(PostInfo postInfo) {
        LogUtil.d(postInfo.toString());
        if (postInfo.getVideoType() == 0) {
            startActivityForResult(PostDetailActivity.newInstance(this, postInfo.getSubject(), postInfo.getIcon(), postInfo.getPostUrl(), postInfo.getTid(), postInfo.getPreview()), 100);
        } else if (postInfo.getVideoType() == 1) {
            startActivityForResult(PostDetailToVideoActivity.newInstance(this, postInfo.getSubject(), postInfo.getIcon(), postInfo.getPostUrl(), postInfo.getTid(), postInfo.getPreview(), postInfo.getVideoUrl()), 100);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (postInfo != null) {
            // Saved under the same key onCreate reads when the state is restored.
            outState.putParcelable("postInfo", postInfo);
        }
        if (x.isDebug()) {
            LogUtil.d("：当Activity被销毁的时候" + postInfo.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Posting to the refresh layout runs this after it is laid out, so the spinner shows.
            // The refresh then applies to whichever tab is on screen.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("autoRefresh=========");
                    swipeRefreshLayout.setRefreshing(true);
                    refreshListener.onRefresh();
                }
            });
        } else if (requestCode == 100 && data != null) {
            // Example: read count 10 and message count 4, with "messageNumber" 2 in the result,
            // become 11 and 6; a result without that extra adds 0 messages.
            if (seePosition != -1 && seePosition >= 0) {
                PostInfo tempInfo = detailAdapter.getItem(seePosition);
                tempInfo.setReadNumber(tempInfo.getReadNumber() + 1);
                tempInfo.setMessageNumber(tempInfo.getMessageNumber() + data.getIntExtra("messageNumber", 0));
                // The change is written both into the shown tab's cache and into the adapter's
                // row, so the cache stays in step when the tabs are switched.
                if (curPost == 0) {
                    allPostInfos.set(seePosition, tempInfo);
                } else {
                    digestPostInfos.set(seePosition, tempInfo);
                }
                detailAdapter.changeItem(tempInfo, seePosition);
            }
        }
    }

    private void initHeaderView() {
        headerView = LayoutInflater.from(this).inflate(R.layout.list_head_game_detail, null);
        ImageView iconIv = (ImageView) headerView.findViewById(R.id.iconIv);
        // The icon is loaded as a bitmap with every disk cache on, and the placeholder shows until
        // it arrives.
        Glide.with(this).load(postInfo.getIcon())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_icon)
                .into(iconIv);
        followTv = (TextView) headerView.findViewById(R.id.followTv);
        announcementTv = (TextView) headerView.findViewById(R.id.announcementTv);
        followTv.setText(postInfo.getGameFollowLabel());
        announcementTv.setText(postInfo.getGameAnnouncement());
        LinearLayout giftLl = (LinearLayout) headerView.findViewById(R.id.giftLl);

        giftLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GameGiftActivity.newInstance(GameDetailActivity.this,
                        postInfo.getPkg(),
                        postInfo.getName()));
            }
        });

        LinearLayout scriptLl = (LinearLayout) headerView.findViewById(R.id.scriptLl);

        scriptLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GameScriptActivity.newInstance(GameDetailActivity.this, postInfo.getPkg(), postInfo.getName()));
            }
        });

        final TextView allPostTv = (TextView) headerView.findViewById(R.id.allPostTv);
        final TextView digestPostTv = (TextView) headerView.findViewById(R.id.digestPostTv);

        allPostTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a switch from the other tab acts. The cached list is shown again, and a
                // request goes out only when that cache is empty, so the tab keeps its loaded
                // pages and counters.
                if (curPost == 1) {
                    curPost = 0;
                    allPostTv.setTextColor(x.app().getResources().getColor(R.color.color_blue_44a4f3));
                    digestPostTv.setTextColor(x.app().getResources().getColor(R.color.color_gray_8e8e8e));
                    detailAdapter.setDatas(allPostInfos);
                    detailAdapter.notifyDataSetChanged();
                    if (allPostInfos.size() == 0) {
                        // The empty list must not start a next-page load alongside page 1.
                        loadFinish = false;
                        httpRequest(setHttpGameDetailParams(postInfo.getGameUrl()));
                    }
                }
            }
        });

        digestPostTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curPost == 0) {
                    curPost = 1;
                    digestPostTv.setTextColor(x.app().getResources().getColor(R.color.color_blue_44a4f3));
                    allPostTv.setTextColor(x.app().getResources().getColor(R.color.color_gray_8e8e8e));
                    detailAdapter.setDatas(digestPostInfos);
                    detailAdapter.notifyDataSetChanged();
                    if (digestPostInfos.size() == 0) {
                        loadFinish = false;
                        httpRequest(setHttpGameDetailParams(postInfo.getGameUrl()), MSG_WHAT_DIGEST_DATA, MSG_WHAT_DIGEST_ERROR);
                    }
                }
            }
        });

        followedTv = (TextView) headerView.findViewById(R.id.followedTv);

        followedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userinfo = SPHelper.readString(GameDetailActivity.this, "userInfo");
                if (!StringHelper.isEmpty(userinfo)) {
                    // Flag 0 unfollows and 1 follows; both replies dismiss the loading dialog
                    // shown here.
                    if (isFollowed) {
                        showLoadingDialog("取消关注中");
                        httpRequest(setHttpFollowedParams(false), MSG_WHAT_FOLLOWED_DATA, MSG_WHAT_FOLLOWED_ERROR);
                    } else {
                        showLoadingDialog("添加关注中");
                        httpRequest(setHttpFollowedParams(true), MSG_WHAT_FOLLOWED_DATA, MSG_WHAT_FOLLOWED_ERROR);
                    }
                } else {
                    DialogHelper.showLoginDialog(GameDetailActivity.this);
                }
            }
        });

        refreshLv.addHeaderView(headerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The follow state is asked for again on each resume, so returning from the login screen
        // shows the current state; when logged out the button shows not-followed without a
        // request.
        String userinfo = SPHelper.readString(this, "userInfo");
        if (StringHelper.isEmpty(userinfo)) {
            isFollowed = false;
            initFollowed();
        } else {
            httpRequest(setHttpFollowedStateParams(), MSG_WHAT_FOLLOWED_STATE_DATA, MSG_WHAT_FOLLOWED_STATE_ERROR);
        }
    }

    /**
     * Also rewrites the follow label and announcement from postInfo, which a follow-state reply
     * may have just updated.
     */
    private void initFollowed() {
        if (isFollowed) {
            followedTv.setText(x.app().getResources().getString(R.string.followed_1));
            followedTv.setBackgroundResource(R.drawable.tag_gray_box_round_fill);
            followedTv.setTextColor(getResources().getColor(R.color.color_gray_8e8e8e));
        } else {
            followedTv.setText(x.app().getResources().getString(R.string.followed_0));
            followedTv.setBackgroundResource(R.drawable.tag_yellow_box_fill);
            followedTv.setTextColor(getResources().getColor(R.color.color_gray_252525));
        }
        followTv.setText(postInfo.getGameFollowLabel());
        announcementTv.setText(postInfo.getGameAnnouncement());
    }

    @Override
    protected void todo(Message msg) {
        // Every list reply, error and scheduled load arrives here. MSG_WHAT_REFRESH falls through
        // into MSG_WHAT_ADD, and each error and data pair shares one body.
        super.todo(msg);
        switch (msg.what) {
            // The base class's codes serve the "all" tab; MSG_WHAT_DIGEST_* are the digest tab's
            // list replies. The follow codes are kept apart from them.
            case MSG_WHAT_NETWORK_ERROR:
                // Nothing was sent, so the shown tab's page is again the last one it holds.
                resetPage(curPost);
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            /****************** 点击刷新替换数据 ******************/
            case MSG_WHAT_REFRESH:
                // A refresh sets the page to 0 and then falls through to MSG_WHAT_ADD, which
                // increments it. The request therefore asks for page 1, and the data case treats
                // page 1 as "replace the list" rather than "append".
                if (curPost == 0) {
                    allPostPage = 0;
                } else {
                    digestPostPage = 0;
                }
            /****************** 滚动到底部加载数据 ******************/
            case MSG_WHAT_ADD:
                if (curPost == 0) {
                    allPostPage++;
                } else {
                    digestPostPage++;
                }
                // setHttpGameDetailParams reads the same curPost, so the page sent and the reply
                // codes belong to the same tab.
                httpRequest(setHttpGameDetailParams(postInfo.getGameUrl()), curPost == 0 ? MSG_WHAT_DATA : MSG_WHAT_DIGEST_DATA,
                        curPost == 0 ? MSG_WHAT_ERROR : MSG_WHAT_DIGEST_ERROR);
                break;
            case MSG_WHAT_ERROR:
            case MSG_WHAT_DIGEST_ERROR:
                resetPage(msg.what == MSG_WHAT_DIGEST_ERROR ? 1 : 0);
                refreshCompleteView();
                // arg1 0 shows the message alone; any other value shows it with its error code.
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
            case MSG_WHAT_DATA:
            case MSG_WHAT_DIGEST_DATA:
                String re = msg.obj.toString();
                // The reply goes to the cache of the tab that asked for it. Page 1 replaces that
                // cache and later pages append to it; the adapter shows the cache of the tab on
                // screen.
                int tab = msg.what == MSG_WHAT_DIGEST_DATA ? 1 : 0;
                // Example: a reply to page 1 empties the tab's cache first, and a reply to page 3
                // is appended after the rows already held.
                List<PostInfo> postInfos = JsonHelper.jsonPostInfos(re);
                if (tab == 0) {
                    if (allPostPage == 1) {
                        allPostInfos.clear();
                    }
                    allPostInfos.addAll(postInfos);
                } else {
                    if (digestPostPage == 1) {
                        digestPostInfos.clear();
                    }
                    digestPostInfos.addAll(postInfos);
                }
                detailAdapter.setDatas(curPost == 0 ? allPostInfos : digestPostInfos);

                detailAdapter.notifyDataSetChanged();
                // The server's page and total overwrite that tab's counters. Together they decide
                // whether scrolling to the bottom loads more.
                setCurPage(re, tab);
                refreshCompleteView();
                break;
            case MSG_WHAT_FOLLOWED_STATE_ERROR:
                // A failed state query shows the button as not followed.
                isFollowed = false;
                initFollowed();
                break;
            case MSG_WHAT_FOLLOWED_STATE_DATA:

                HashMap<String, String> map = JsonHelper.jsonFolGame(msg.obj.toString());
                // An empty map leaves the game's fields as they were, but the header is still
                // redrawn; "fol" equal to "1" means followed.
                if (!map.isEmpty()) {
                    isFollowed = map.get("fol").equals("1");
                    postInfo.setGameFollowNum(map.get("num"));
                    postInfo.setGameFollowLabel(map.get("label"));
                    postInfo.setGameAnnouncement(map.get("announcement"));
                }
                initFollowed();
                break;
            case MSG_WHAT_FOLLOWED_ERROR:
                dismissLoadingDialog();
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
            case MSG_WHAT_FOLLOWED_DATA:
                dismissLoadingDialog();
                // Any parse failure here skips the rest and shows the generic error toast;
                // isFollowed flips only once the reply's "msg" has been read.
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    showToast(jsonObject.getString("msg"));
                    isFollowed = !isFollowed;

                    if (!isFollowed) {
                        final String groupId = jsonObject.getJSONObject("content").getString("group_id");
                        // On unfollow the chat group named by "group_id" is left on a background
                        // thread, keeping the client call off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    EMClient.getInstance().groupManager().leaveGroup(groupId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    initFollowed();
                    // The game's name and icon from "content" are saved through CyUtils; a reply
                    // without them only prints the error.
                    try {
                        String icon = jsonObject.getJSONObject("content").getString("icon");
                        String name = jsonObject.getJSONObject("content").getString("name");
                        CyUtils.saveString(GameDetailActivity.this, name, icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("请求出错，请稍后重试");
                }
                break;
        }
    }

    @Override
    protected void refreshCompleteView() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        dismissLoadingDialog();
        if (refreshLv.getFooterViewsCount() > 0) {
            refreshLv.removeFooterView(footerView);
        }
        loadFinish = true;
        // A new listener replaces the old one after each load, which is also how the list first
        // gets a scroll listener.
        refreshLv.setOnScrollListener(new ScrollListener());
    }

    /**
     * After a failed or unsent load the tab's page is the last page its list holds, so the user's
     * next scroll asks again for the page that failed.
     */
    private void resetPage(int tab) {
        loadFailed = true;
        if (tab == 0) {
            // Example with number 10: 20 cached rows give page 2, so the next scroll asks for page
            // 3; an empty cache gives 0, so the next load asks for page 1 and replaces the list.
            // number must be positive here.
            allPostPage = (allPostInfos.size() + number - 1) / number;
        } else {
            digestPostPage = (digestPostInfos.size() + number - 1) / number;
        }
    }

    /**
     * A reply without "page" or "total" keeps the tab's current counters, and a parse failure is
     * only printed.
     */
    private void setCurPage(String re, int tab) {
        try {
            JSONObject jsonObject = new JSONObject(re);
            // The counters sit under "content"; a reply without it throws and leaves both counters
            // as they were. Example: page 2 with total 5 lets scrolling load pages until page
            // reaches 5.
            JSONObject pageObj = jsonObject.getJSONObject("content");
            if (pageObj.has("page")) {
                if (tab == 0) {
                    allPostPage = pageObj.getInt("page");
                } else {
                    digestPostPage = pageObj.getInt("page");
                }
            }
            if (pageObj.has("total")) {
                if (tab == 0) {
                    allPostTotal = pageObj.getInt("total");
                } else {
                    digestPostTotal = pageObj.getInt("total");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The tab is read from curPost when the request is built; "pagenum" asks for number rows per
     * page.
     */
    private RequestParams setHttpGameDetailParams(String path) {
        RequestParams params = new RequestParams(path);
        if (curPost == 0) {
            params.addBodyParameter("page", String.valueOf(allPostPage));
        } else {
            params.addBodyParameter("page", String.valueOf(digestPostPage));
        }
        params.addBodyParameter("digest", String.valueOf(curPost));
        params.addBodyParameter("pagenum", String.valueOf(number));
        return params;
    }

    private RequestParams setHttpFollowedStateParams() {
        // Asks whether the logged-in user follows this game, by its fid.
        RequestParams params = new RequestParams(UrlHelper.GET_FOLLOWED_STATE_URL);
        params.addBodyParameter("fid", postInfo.getFid());
        return params;
    }

    private RequestParams setHttpFollowedParams(boolean isAdd) {
        // The same address both adds and removes the follow; "flag" picks which.
        RequestParams params = new RequestParams(UrlHelper.ADD_FOLLOWED_URL);
        params.addBodyParameter("fid", postInfo.getFid());
        params.addBodyParameter("name", postInfo.getName());
        params.addBodyParameter("flag", String.valueOf(isAdd ? 1 : 0));
        return params;
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // loadFinish false keeps ScrollListener from starting a page load during the
            // one-second wait before the refresh.
            loadFinish = false;
            sendEmptyMessageDelayed(MSG_WHAT_REFRESH, 1000);
        }
    };

    /**
     * Asks for the next page of the shown tab when the list is scrolled to its end.
     */
    private final class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // The user's own scroll asks again for a page that failed, at the list's end too.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL && loadFailed) {
                // loadFailed is cleared first, since onScroll ignores the end while it is set.
                // Passing getCount as the total makes the end check hold when the last row is
                // visible.
                loadFailed = false;
                onScroll(absListView, 0, 0, absListView.getCount());
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The counts include the header and footer rows, so this fires when the last row,
            // header included, becomes visible. loadFinish stays false until refreshCompleteView,
            // so one load runs at a time. removeMessages drops a pending load so only one is
            // queued. After a failed load it waits for the user's next scroll (loadFailed).
            int lastItemId = refreshLv.getLastVisiblePosition();
            if (lastItemId + 1 == totalItemCount && !loadFailed) {
                if (curPost == 0) {
                    if (loadFinish && allPostPage < allPostTotal) {
                        loadFinish = false;
                        refreshLv.addFooterView(footerView, null, false);
                        // Keeps the last row in view as the footer appears below it.
                        refreshLv.setSelection(lastItemId);
                        removeMessages(MSG_WHAT_ADD);
                        sendEmptyMessageDelayed(MSG_WHAT_ADD, 500);
                    }
                } else {
                    if (loadFinish && digestPostPage < digestPostTotal) {
                        loadFinish = false;
                        refreshLv.addFooterView(footerView, null, false);
                        refreshLv.setSelection(lastItemId);
                        removeMessages(MSG_WHAT_ADD);
                        sendEmptyMessageDelayed(MSG_WHAT_ADD, 500);
                    }
                }
            }
        }
    }

}
