package com.obsalia.gamecommunity.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.GiftInfo;
import com.obsalia.gamecommunity.entity.UserInfo;
import com.obsalia.gamecommunity.listener.OnChangeGiftDataListener;
import com.obsalia.gamecommunity.listener.OnLoginStateChangeListener;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.activity.GiftDetailActivity;
import com.obsalia.gamecommunity.ui.adapter.StrategyGiftAdapter;
import com.obsalia.gamecommunity.ui.view.VpSwipeRefreshLayout;
import com.obsalia.gamecommunity.utils.DialogHelper;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class StrategyGiftFragment extends BaseFragment implements OnChangeGiftDataListener, OnLoginStateChangeListener {
    private static final String ARG_PARAM1 = "param1";
    private String mUrl;
    @ViewInject(R.id.refreshLv)
    private ListView refreshLv;
    @ViewInject(R.id.refresh_layout)
    private VpSwipeRefreshLayout swipeRefreshLayout;
    private View footerView;
    private TextView allGiftTv,myGiftTv;
    /**
     * Set true only at the end of onCreateView, so a setLazyLoad call made before the views exist
     * loads nothing.
     */
    private boolean isPrepared;
    /**
     * 0 selects the all-gifts page counters, cache, URL and adapter mode; 1 selects the my-gifts
     * ones.
     */
    private int curGift = 0;//当前礼包页面
    /**
     * Totals start at 2, so after page 1 (1 < 2) a scroll to the bottom may ask for page 2 until
     * setCurPage reads the real total from a reply.
     */
    private int allGiftPage = 1,allGiftTotal = 2 ;//所有礼包（当前页，总共页）
    private List<GiftInfo> allGiftInfos = new ArrayList<>();//所有礼包
    private int myGiftPage = 1,myGiftTotal = 2;//我的礼包（当前页，总共页）
    private List<GiftInfo> myGiftInfos = new ArrayList<>();//我的礼包
    private StrategyGiftAdapter giftAdapter;//礼包适配器
    /**
     * Tab the last request was built for. MSG_WHAT_DATA compares it with curGift, and giveBackPage
     * uses it to pick the counter to roll back.
     */
    private int giftData = 0;//1:获取我的礼包数据 0：获取所有礼包数据
    @ViewInject(R.id.errorRl)
    protected RelativeLayout errorRl;
    @ViewInject(R.id.stateIv)
    protected ImageView stateIv;
    @ViewInject(R.id.stateTv)
    protected TextView stateTv;
    /**
     * False while a refresh or next page is loading. onScroll asks only when it is true, so at
     * most one next-page request is queued; refreshCompleteView sets it back.
     */
    private boolean loadFinish = true;//加载完成
    private boolean loadFailed = false;//下一页失败，等用户再次滑动

    /**
     * Puts the url into the arguments under ARG_PARAM1; onCreate reads it back into mUrl.
     */
    public static StrategyGiftFragment newInstance(String url) {
        StrategyGiftFragment fragment = new StrategyGiftFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @Title:
     * @Description: (重新加载数据)
     * @Param: [v]
     * @return: void
     * @Throws
     * @Precondition
     */
    @Event(value = R.id.stateRl)
    private void onStateClick(View v){
        // Asks again for the shown tab's current page without changing any page counter.
        showLoadingDialog("加载礼包数据中...");
        httpRequest(setHttpGiftParams());
    }

    public StrategyGiftFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_strategy_gift, container, false);
        // Injection fills the @ViewInject fields and binds onStateClick, so it must run before
        // refreshLv or swipeRefreshLayout is used.
        x.view().inject(this,view);
        // Inflated once and reused; it is added while a page loads and removed in
        // refreshCompleteView.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer_view,null);
        giftAdapter = new StrategyGiftAdapter(getActivity(),new ArrayList<GiftInfo>());
        // The header and footer are added before setAdapter because older Android versions refuse
        // them after an adapter is set.
        initHeaderView();
        refreshLv.addFooterView(footerView,null,false);
        refreshLv.setAdapter(giftAdapter);
        refreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows in the my-gifts tab open nothing. The tap position counts the header, so
                // with one header the first gift arrives as 1 and becomes 0, and a tap on the
                // header gives -1 and is skipped.
                if(curGift != 1) {
                    position -= refreshLv.getHeaderViewsCount();
                    if (position >= 0) {
                        try {
                            GiftInfo giftInfo = giftAdapter.getItem(position);
                            startActivity(GiftDetailActivity.newInstance(getContext(), String.valueOf(giftInfo.getId()), giftInfo.getName(), giftInfo.getTitle(), giftInfo.getIcon(), giftInfo.getDetail_url(), giftInfo.getUsage(),position,giftInfo.getCode()));
                        } catch (Exception e) {
                            // Any failure from getItem or from starting the activity is printed,
                            // and the tap does nothing.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Blocks scroll-driven loading while the refresh runs.
                loadFinish = false;
                sendEmptyMessageDelayed(MSG_WHAT_REFRESH,0);
            }
        });
        isPrepared = true;
        // Called here as well because the fragment may already be visible when its view is first
        // built.
        setLazyLoad();
        // Paired with the removals in onDestroy, so App holds this fragment only while it exists.
        App.getInstance().addGiftDataChangeListener(this);
        App.getInstance().addLoginStateChangeListener(this);
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().removeGiftDataChangeListener(this);
        App.getInstance().removeLoginStateChangeListener(this);
    }

    @Override
    protected void setLazyLoad() {
        super.setLazyLoad();
        if(isPrepared && isVisible) {
            // Loads only while the adapter is empty, so showing the tab again keeps rows already
            // loaded.
            if(giftAdapter != null && giftAdapter.getCount() <= 0) {
                showLoadingDialog("加载礼包数据中...");
                httpRequest(setHttpGiftParams());
            }
        }
    }

    /**
     * @Title:
     * @Description: (初始化头部View)
     * @Param: []
     * @return: void
     * @Throws
     * @Precondition
     */
    private void initHeaderView() {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.list_head_strategy_gift, null);
        allGiftTv = (TextView) headerView.findViewById(R.id.allGiftTv);
        myGiftTv = (TextView) headerView.findViewById(R.id.myGiftTv);
        allGiftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a switch away from my gifts does anything. It puts the cached all-gift rows
                // back, asks the server only if that cache is empty, and hides the my-gifts empty
                // panel.
                if(curGift == 1) {
                    curGift = 0;
                    allGiftTv.setTextColor(x.app().getResources().getColor(R.color.main_tab_select));
                    myGiftTv.setTextColor(x.app().getResources().getColor(R.color.color_gray_535353));
                    giftAdapter.setDatas(allGiftInfos,false);
                    giftAdapter.notifyDataSetChanged();
                    if(allGiftInfos.size() == 0)
                        httpRequest(setHttpGiftParams());
                    errorRl.setVisibility(View.GONE);
                }
            }
        });
        myGiftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(curGift == 0) {
                    // No stored "userInfo" counts as logged out: the login dialog opens and the
                    // tab stays on all gifts.
                    if(StringHelper.isEmpty(SPHelper.readString(getContext(),"userInfo"))) {
                        DialogHelper.showLoginDialog(getActivity());//显示登陆对话框
                    }else{
                        curGift = 1;
                        myGiftTv.setTextColor(x.app().getResources().getColor(R.color.main_tab_select));
                        allGiftTv.setTextColor(x.app().getResources().getColor(R.color.color_gray_535353));
                        giftAdapter.setDatas(myGiftInfos,true);
                        giftAdapter.notifyDataSetChanged();
                        // An empty cache shows the no-gifts panel at once while page myGiftPage is
                        // requested; MSG_WHAT_DATA hides the panel if rows arrive.
                        if(myGiftInfos.size() == 0) {
                            errorRl.setVisibility(View.VISIBLE);
                            stateIv.setBackgroundResource(R.mipmap.error_no_data_for_gift);
                            stateTv.setText(getString(R.string.gift_no_data_for_me));
                            httpRequest(setHttpGiftParams());
                        }else{
                            errorRl.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        refreshLv.addHeaderView(headerView);
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        switch (msg.what){
            case MSG_WHAT_NETWORK_ERROR://请求失败
                // Only a failed later page gives back its page number; the footer and spinner are
                // cleared either way.
                giveBackPage();
                refreshCompleteView();
                showToast(getString(R.string.network_isnot_available));
                break;
            // Refresh falls through into MSG_WHAT_ADD on purpose. The page is set to 0 here and
            // the shared increment below raises it to 1, so a refresh always asks for page 1.
            case MSG_WHAT_REFRESH://刷新
                // Example: refreshing the all tab at page 3 sets 0 here, the increment below makes
                // it 1, and page 1 is requested.
                if(curGift == 0){
                    allGiftPage = 0;
                }else{
                    myGiftPage = 0;
                 }
            case MSG_WHAT_ADD://加载下一页
                if(curGift == 0){
                    allGiftPage++;
                }else{
                    myGiftPage++;
                }
                // setHttpGiftParams reads the counter just incremented, so the request carries the
                // new page.
                httpRequest(setHttpGiftParams());
                break;
            case MSG_WHAT_ERROR:
                giveBackPage();
                refreshCompleteView();
                // arg1 0 shows the server message, arg1 2 opens the login dialog, and any other
                // value shows the code with the message.
                if(msg.arg1 == 0){
                    showToast(msg.obj.toString());
                }else if(msg.arg1 == 2){
                    DialogHelper.showLoginDialog(getActivity());//显示登陆对话框
                }else{
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                break;
            case MSG_WHAT_DATA://获取数据
                // The reply belongs to the tab that was shown when it was requested. If the user
                // has switched since, only the loading state is cleared and the rows are dropped.
                if(giftData != curGift){
                    refreshCompleteView();
                    break;
                }
                String data = msg.obj.toString();
                List<GiftInfo> giftInfos = JsonHelper.jsonGiftInfos(data);
                if(curGift == 0) {
                    // Page 1 replaces both the adapter rows and the cache; later pages are
                    // appended to both, keeping the cache in step with what the tab shows.
                    if(allGiftPage == 1) {
                        giftAdapter.setDatas(giftInfos,false);
                        allGiftInfos.clear();
                    }else {
                        giftAdapter.addDatas(giftInfos,false);
                    }
                    allGiftInfos.addAll(giftInfos);
                }else {
                    if(myGiftPage == 1) {
                        giftAdapter.setDatas(giftInfos,true);
                        myGiftInfos.clear();
                    }else {
                        giftAdapter.addDatas(giftInfos,true);
                    }
                    myGiftInfos.addAll(giftInfos);
                    // The empty panel follows the whole my-gifts cache, not just this page.
                    if(myGiftInfos.size()==0){
                        errorRl.setVisibility(View.VISIBLE);
                        stateIv.setBackgroundResource(R.mipmap.error_no_data_for_gift);
                        stateTv.setText(x.app().getString(R.string.gift_no_data_for_me));
                    }else{
                        errorRl.setVisibility(View.GONE);
                    }
                }
                giftAdapter.notifyDataSetChanged();
                // Runs after the rows are added. The page and total sent by the server overwrite
                // the local counters that onScroll compares.
                setCurPage(data);
                refreshCompleteView();
                break;
        }
    }

    /**
     * A failed next page gives back the page it took; the list then waits for the user's next
     * scroll to ask for it again. Page 1 (a first load or a refresh) stays.
     */
    private void giveBackPage() {
        // Uses giftData rather than curGift, so a tab switch during the request still rolls back
        // the counter of the tab that asked. Example: all tab page 3 fails, the page goes back to
        // 2 and loadFailed is set.
        if(giftData == 0 && allGiftPage > 1) {
            allGiftPage--;
            loadFailed = true;
        } else if(giftData == 1 && myGiftPage > 1) {
            myGiftPage--;
            loadFailed = true;
        }
    }

    /**
     * @Title:
     * @Description: (刷新结束)
     * @Param: []
     * @return: void
     * @Throws
     * @Precondition
     */
    private void refreshCompleteView() {
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(false);
        }
        dismissLoadingDialog();
        // Removes the loading footer only if one is attached; headers are not counted here.
        if(refreshLv.getFooterViewsCount() > 0){
            refreshLv.removeFooterView(footerView);
        }
        loadFinish = true;
        // The scroll listener is installed only after the first load completes, so scrolling
        // cannot ask for page 2 before page 1 has arrived.
        refreshLv.setOnScrollListener(new ScrollListener());
    }

    /**
     * @Title:
     * @Description: (设置当前页)
     * @Param: [data]
     * @return: void
     * @Throws
     * @Precondition
     */
    private void setCurPage(String data){
        try{
            // Expects a reply shaped like {"content":{"page":n,"total":m}}. A missing key leaves
            // that counter as it was, and a parse failure is printed and changes nothing.
            JSONObject postListObj = new JSONObject(data).getJSONObject("content");
            if(postListObj.has("page")) {
                if (curGift == 0)
                    allGiftPage = postListObj.getInt("page");
                else
                    myGiftPage = postListObj.getInt("page");
            }
            if(postListObj.has("total")){
                if(curGift == 0)
                    allGiftTotal = postListObj.getInt("total");
                else
                    myGiftTotal = postListObj.getInt("total");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onChangeGiftData(int curGift,int position,int giftId) {
        if (curGift == 0 && position < allGiftInfos.size()){
            GiftInfo giftInfo = allGiftInfos.get(position);
            // The size and id checks skip the change if the list at that index no longer holds the
            // claimed gift.
            if (giftId == giftInfo.getId()){
                // The claimed gift moves to the front of my gifts only if that cache is already
                // loaded. An empty cache stays empty so that opening the tab fetches the list from
                // the server.
                if(myGiftInfos.size() != 0){
                    myGiftInfos.add(0,giftInfo);
                }
                // Removed by object from the cache; the adapter gets the shortened list only while
                // the all tab is shown.
                allGiftInfos.remove(giftInfo);
                if(this.curGift == 0){
                    giftAdapter.setDatas(allGiftInfos,false);
                }
            }
        }
        // Runs even when nothing changed, for example when the id did not match.
        giftAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoginStateChanger(boolean isLogin, UserInfo userInfo) {
        try{
            // On any login change, both caches and pages are dropped and the view returns to the
            // all-gifts tab (without my gifts' empty panel) before reloading page 1.
            allGiftInfos.clear();
            myGiftInfos.clear();
            curGift = 0 ;
            allGiftPage = myGiftPage = 1;
            errorRl.setVisibility(View.GONE);
            allGiftTv.setTextColor(x.app().getResources().getColor(R.color.main_tab_select));
            myGiftTv.setTextColor(x.app().getResources().getColor(R.color.color_gray_535353));
            httpRequest(setHttpGiftParams());
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * @Title:
     * @Description: (设置礼包请求参数)
     * @Param: []
     * @return: org.xutils.http.RequestParams
     * @Throws
     * @Precondition
     */
    private RequestParams setHttpGiftParams(){
        RequestParams requestParams ;
        if(curGift == 0) {
            requestParams = new RequestParams(UrlHelper.STRATEGY_GIFT_ALL_URL);
            requestParams.addBodyParameter("page",String.valueOf(allGiftPage));
        }else{
            requestParams = new RequestParams(UrlHelper.STRATEGY_GIFT_MY_URL);
            requestParams.addBodyParameter("page",String.valueOf(myGiftPage));
        }
        // Every request records its tab here, which MSG_WHAT_DATA and giveBackPage rely on.
        giftData = curGift;
        requestParams.addBodyParameter("pagenum",String.valueOf(number));
        return requestParams;
    }

    /**
     * @Description:定义ListView滑动监听器，来判断是否做加载下一页操作
     */
    private final class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The user's own scroll asks again for a page that failed, at the list's end too.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL && loadFailed) {
                loadFailed = false;
                // Runs the bottom check once with the list's current item count, so a failed page
                // is asked for again even if the list does not move.
                onScroll(view, 0, 0, view.getCount());
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // 判断是否滚动到底部
            int lastItemId = refreshLv.getLastVisiblePosition();

            // The last visible position plus one equals the total count, which includes the header
            // and the footer, only when the list is scrolled to the bottom. A list without rows
            // (a failed first load) asks for no next page, nor does a failed page before the user
            // scrolls again (loadFailed).
            if (!loadFailed && giftAdapter.getCount() > 0 && (lastItemId + 1) == totalItemCount) {
                if(curGift == 0) {
                    // Example: at page 2 of total 2 nothing is requested; at page 1 of 2 page 2 is
                    // queued.
                    if (loadFinish && allGiftPage < allGiftTotal) {
                        loadFinish = false;
                        // The footer shows progress, and setSelection keeps the list at the last
                        // item after the footer is added.
                        refreshLv.addFooterView(footerView,null,false);
                        refreshLv.setSelection(lastItemId);
                        // Any pending next-page message is dropped before a new one is posted with
                        // a 500 ms delay, so at most one waits at a time.
                        removeMessages(MSG_WHAT_ADD);
                        sendEmptyMessageDelayed(MSG_WHAT_ADD, 500L);
                    }
                }else{
                    if(loadFinish && myGiftPage < myGiftTotal) {
                        loadFinish = false;
                        refreshLv.addFooterView(footerView,null,false);
                        refreshLv.setSelection(lastItemId);
                        removeMessages(MSG_WHAT_ADD);
                        sendEmptyMessageDelayed(MSG_WHAT_ADD, 500L);
                    }
                }
            }
        }
    }

}
