/*
 * Search screen with one result page per content type. The types come from the strategy
 * configuration saved under "strategyConf", and a follow page is always appended last. It opens in
 * hot-list mode for the type passed in the Intent, with the tab bar hidden and swiping off.
 * Submitting a non-empty key from the keyboard or the button switches it to tab mode and pushes
 * the key to every page. onCreate has to build the tab list first, then the pages with their
 * lookup maps, then the pager, and only then can iniHotPage pick its page from those maps.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.StrategyTabInfo;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.ui.adapter.SearchResultFragmentPagerAdapter;
import com.obsalia.gamecommunity.ui.custom_view.CViewPagerSwipeControl;
import com.obsalia.gamecommunity.ui.fragment.StrategyRaidersFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyRecommendFragment;
import com.obsalia.gamecommunity.ui.fragment.StrategyVideoFragment;
import com.obsalia.gamecommunity.ui.fragment.fragmentFollowSearch;
import com.obsalia.gamecommunity.ui.virtual_adapter.CDataBuilderFollowSearch;
import com.obsalia.gamecommunity.ui.virtual_adapter.CViewDataBuilder;
import com.obsalia.gamecommunity.utils.CEnumInfoType;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_search)
public class SearchActivity extends BaseActivity{
    @ViewInject(R.id.id_tabLayout)	             private TabLayout                       m_tabLayout;
    @ViewInject(R.id.id_viewPager)	             private CViewPagerSwipeControl          m_viewPager;
    @ViewInject(R.id.id_layout_hot_title)	     private LinearLayout                    m_layoutHotTitle;
    @ViewInject(R.id.id_text_hot_search)	       private TextView                        m_textHotTitle;
    @ViewInject(R.id.searchEt)                               private EditText                        m_editKey;
    /**
     * onSearchClick decides what to do by reading this label, so a label other than the two search
     * strings makes a tap do nothing.
     */
    @ViewInject(R.id.otherTv)                            private TextView searchTv;
    @ViewInject(R.id.tabLayoutLl)            private LinearLayout tabLayoutLl;
    @ViewInject(R.id.titleLineIv)            private ImageView titleLineIv;

    /**
     * iniViewPages adds titles and fragments in matching order, and both lists go to the pager
     * adapter together.
     */
    private List<String>                                                       m_listTitles = new ArrayList<>();
    private List<Fragment>                                                     m_listFragments          = new ArrayList<>();
    /**
     * Holds a CEnumInfoType ordinal. It stays -1 when the Intent has no extras, and becomes 0 when
     * extras exist without the key, because Bundle.getInt defaults to 0.
     */
    private int                                                                m_iCurrentType           = -1;
    /**
     * Both maps are keyed by type ordinal and filled in the same step, so a type found in one is
     * found in the other. startSearch and iniHotPage cast the fragment according to that type.
     */
    private Map<Integer, Fragment>                                             m_mapFragment            = new HashMap<>();
    private Map<Integer, Integer>                                              m_mapTabIndex            = new HashMap<>();
    private List<StrategyTabInfo>                                              m_tabInfoList            = new ArrayList<>();
    private static final String ARG_PARAM_CURRENT_TAB     = "currentTab";

    public static Intent newInstance(Context context, int iType){
        Intent intent = new Intent();
        intent.setClass(context, SearchActivity.class);
        intent.putExtra(ARG_PARAM_CURRENT_TAB, iType);
        return intent;
    }
    @Event(R.id.backLl)
    private void onBackClick(View view){
        finish();
    }

    /**
     * 取消或开始搜索
     * @param view
     */
    @Event(R.id.otherTv)
    private void onSearchClick(View view){
        // The button's label selects the action: cancel closes the screen, and search runs only
        // for a non-empty key, after the keyboard is hidden.
        if(searchTv.getText().equals(getString(R.string.search_cancel))){
            finish();
        }else if(searchTv.getText().equals(getString(R.string.search_start))){
            String key = m_editKey.getText().toString();
            if(!StringHelper.isEmpty(key)){
                hideSoftInput();
                startSearch();
            }
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle  bundle  = getIntent().getExtras();
        if(bundle != null){
            m_iCurrentType = bundle.getInt(ARG_PARAM_CURRENT_TAB);
        }
        // Order matters here: the pages are built from the tab list, and iniHotPage looks up the
        // maps that iniViewPager fills.
        iniTabInfo();
        iniEvent();
        iniViewPager();
        iniHotPage();
        showSoftInput(m_editKey);
    }




    private void startSearch(){
        // Leaving hot mode shows the tab bar, hides the title line and turns swiping back on.
        m_layoutHotTitle.setVisibility(View.GONE);
        tabLayoutLl.setVisibility(View.VISIBLE);
        titleLineIv.setVisibility(View.GONE);
        m_viewPager.enableSlide(true);

        String          strUrl = "";
        String          strKey = m_editKey.getText().toString();
        RequestParams   params = null;
        // Every tab type gets the same key, and strUrl and params are overwritten on each
        // iteration.
        for(int  iLoop = 0; iLoop < m_tabInfoList.size(); iLoop++){
            StrategyTabInfo tabInfo = m_tabInfoList.get(iLoop);
            Fragment        frag    = m_mapFragment.get(tabInfo.getType());
            // The stored type is used as an index into CEnumInfoType.values(), so it must be a
            // valid ordinal of that enum.
            CEnumInfoType typeEnum = CEnumInfoType.values()[tabInfo.getType()];
            switch(typeEnum){
                case em_recommend:
                    strUrl = UrlHelper.SEARCH_RECOMMEND_THREAD;
                    // Search pages receive params built from the key and their search URL through
                    // loadUrl, and then autoRefreshing is called.
                    params = CViewDataBuilder.generateSearchUrl(this, strKey, UrlHelper.SEARCH_RECOMMEND_THREAD);
                    ((StrategyRecommendFragment) frag).setSearchKey(strKey);
                    ((StrategyRecommendFragment) frag).loadUrl(strUrl, params);
                    ((StrategyRecommendFragment) frag).autoRefreshing();

                    break;
                case em_strategy:
                    strUrl = UrlHelper.SEARCH_RAIDERS;
                    params = CViewDataBuilder.generateSearchUrl(this, strKey, UrlHelper.SEARCH_RAIDERS);
                    ((StrategyRaidersFragment) frag).setSearchKey(strKey);
                    ((StrategyRaidersFragment) frag).loadUrl(strUrl, params);
                    ((StrategyRaidersFragment) frag).autoRefreshing();
                    break;
                case em_video:
                    strUrl = UrlHelper.SEARCH_VIDEO;
                    params = CViewDataBuilder.generateSearchUrl(this, strKey, UrlHelper.SEARCH_VIDEO);
                    ((StrategyVideoFragment) frag).setSearchKey(strKey);
                    ((StrategyVideoFragment) frag).loadUrl(strUrl, params);
                    ((StrategyVideoFragment) frag).autoRefreshing();
                    break;
                case em_follow:
                    // The follow page does not use RequestParams. The fragment resets its results
                    // and shows its loading view, and its data builder gets the follow search URL
                    // and the key.
                    strUrl = UrlHelper.SEARCH_FOLLOW;
                    ((fragmentFollowSearch)frag).setSearchKey(strKey);
                    ((fragmentFollowSearch)frag).resetResult();
                    ((fragmentFollowSearch)frag).showLoading();
                    CDataBuilderFollowSearch dataBuilder = ((fragmentFollowSearch)frag).getDataBuilder();
                    dataBuilder.setUrl(strUrl);
                    dataBuilder.startBuildSearchData(getBaseContext(), strKey);
                    default:
                        break;
            }
        }
    }


    private void  iniTabInfo(){
        m_tabInfoList.clear();
        // The follow tab is appended after the parsed configuration, so the follow page is always
        // the last tab.
        m_tabInfoList =JsonHelper.jsonStrategyTabInfos(SPHelper.readString(this,"strategyConf"));
        //添加关注页面
        StrategyTabInfo tabInfo = new StrategyTabInfo();
        // Stored as the em_follow ordinal, matching the way every switch here indexes
        // CEnumInfoType by type.
        tabInfo.setType(CEnumInfoType.em_follow.ordinal());
        tabInfo.setName(getString(R.string.user_info_follow));
        m_tabInfoList.add(tabInfo);

    }

    /**
     * true sets the start-search label and false the cancel label, and onSearchClick compares
     * against these two labels.
     */
    private void switchSearchBtn(boolean bSearch){
        if(bSearch){
            searchTv.setText(getString(R.string.search_start));
        }else {
            searchTv.setText(getString(R.string.search_cancel));
        }
    }

    private void iniEvent(){

        m_editKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box turns the button into cancel, and any text turns it into search.
                if(s.toString().isEmpty()){
                    switchSearchBtn(false);
                }else {
                    switchSearchBtn(true);
                }

            }
        });

        m_editKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same check as the button, so an empty key
                // does nothing.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    String key =  m_editKey.getText().toString();
                    if(!StringHelper.isEmpty(key)){
                        hideSoftInput();
                        startSearch();
                    }

                }

                // Returning false leaves the action unconsumed, so the system's default handling
                // still runs.
                return false;
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the MobclickAgent.onResume call so the analytics SDK records sessions on
        // this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    private void    iniViewPager(){
        // The pages have to exist before the adapter is created from m_listFragments and
        // m_listTitles.
        iniViewPages();
        SearchResultFragmentPagerAdapter pagerAdapter = new SearchResultFragmentPagerAdapter(getSupportFragmentManager(),
            m_listFragments, m_listTitles);

        // The limit equals the page count, so with five tabs it is 5 and every page stays attached
        // off screen; this lets startSearch feed all pages at once.
        m_viewPager.setOffscreenPageLimit(m_listTitles.size());
        m_viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter's titles. Those titles follow the
        // same order as the tabs added in iniViewPages, so the indices stored in m_mapTabIndex
        // still match.
        m_tabLayout.setupWithViewPager(m_viewPager);
    }

		/*
         * 检索热门信息
		 */

    private void iniHotPage(){
        // Hot mode for the caller's type selects that type's tab, hides the tab bar and turns
        // swiping off so only that page shows. A type with no page, such as -1, finds no fragment
        // and leaves just the hot header visible.
        m_layoutHotTitle.setVisibility(View.VISIBLE);
        Integer  iIndex    = m_mapTabIndex.get(m_iCurrentType);
        Fragment fragHot   = m_mapFragment.get(m_iCurrentType);
        if(fragHot != null){
            m_tabLayout.getTabAt(iIndex).select();
            tabLayoutLl.setVisibility(View.GONE);
            titleLineIv.setVisibility(View.VISIBLE);
            m_viewPager.enableSlide(false);
            String          strUrl        = "";
            RequestParams   requestParams = null;
            // The hot title and hot URL are chosen per type, and each strategy page hides its
            // search bar before loading.
            CEnumInfoType	eInfoType = CEnumInfoType.values()[m_iCurrentType];
            switch(eInfoType){
                case em_recommend:
                    m_textHotTitle.setText(getString(R.string.search_hot_thread));
                    ((StrategyRecommendFragment)fragHot).showSearchBar(View.GONE);
                    strUrl = UrlHelper.HOT_RECOMMEND_THREAD;
                    // generateNormalUrl builds params without a key, unlike the generateSearchUrl
                    // call in startSearch.
                    requestParams = CViewDataBuilder.generateNormalUrl(this, strUrl);
                    ((StrategyRecommendFragment)fragHot).loadUrl(strUrl, requestParams);
                    break;

                case em_strategy:
                    m_textHotTitle.setText(getString(R.string.search_hot_strategy));
                    ((StrategyRaidersFragment)fragHot).showSearchBar(View.GONE);
                    strUrl = UrlHelper.HOT_RAIDERS;
                    requestParams = CViewDataBuilder.generateNormalUrl(this, strUrl);
                    ((StrategyRaidersFragment)fragHot).loadUrl(strUrl, requestParams);
                    break;
                case em_video:
                    m_textHotTitle.setText(getString(R.string.search_hot_video));
                    ((StrategyVideoFragment)fragHot).showSearchBar(View.GONE);
                    strUrl = UrlHelper.HOT_VIDEO;
                    requestParams = CViewDataBuilder.generateNormalUrl(this, strUrl);
                    ((StrategyVideoFragment)fragHot).loadUrl(strUrl, requestParams);
                    break;
                case em_follow:
                    m_textHotTitle.setText(getString(R.string.search_hot_follow));
                    strUrl = UrlHelper.HOT_FOLLOW;
                    // Declared final so the posted Runnable can capture it.
                    final CDataBuilderFollowSearch dataBuilderFollowSearch
                            = ((fragmentFollowSearch) fragHot).getDataBuilder();
                    dataBuilderFollowSearch.setUrl(strUrl);
                    // The page's list is made at the pager's first layout; the load starts after it.
                    m_viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            dataBuilderFollowSearch.startBuildNormalData(getBaseContext());
                        }
                    });
                default:
                    break;
            }
        }
    }



    private void    iniViewPages(){
        for(int iLoop = 0 ; iLoop < m_tabInfoList.size(); iLoop++){
            StrategyTabInfo tabInfo = m_tabInfoList.get(iLoop);
            Fragment        fragment   = null;
            String          strTitle   = tabInfo.getName();
            int             iType      = tabInfo.getType();
            boolean         bFind      = false;
            // The outer switch passes only the four known types on to the inner switch, which
            // picks the page class; a configured type outside these adds no page and no tab.
            CEnumInfoType	eInfoType = CEnumInfoType.values()[iType];
            switch(eInfoType){
                case em_recommend:
                case em_strategy:
                case em_video:
                case em_follow:
                    switch(eInfoType){
                        case em_recommend:
                            fragment = new StrategyRecommendFragment();
                            ((StrategyRecommendFragment)fragment).showSearchBar(View.GONE);
                            bFind = true;
                            break;
                        case em_strategy:
                            fragment = new StrategyRaidersFragment();
                            ((StrategyRaidersFragment)fragment).showSearchBar(View.GONE);
                            bFind = true;
                            break;
                        case em_video:
                            fragment = new StrategyVideoFragment();
                            ((StrategyVideoFragment)fragment).showSearchBar(View.GONE);
                            bFind = true;
                            break;
                        case em_follow:
                            fragment = new fragmentFollowSearch();
                            bFind = true;
                        default:
                            break;
                    }
                    // The page, its title and its tab are added together, which keeps list
                    // positions, tab indices and map entries in step.
                    if((fragment != null) && (bFind)){
                        m_listFragments.add(fragment);
                        m_listTitles.add(strTitle);
                        TabLayout.Tab tab = m_tabLayout.newTab();
                        tab.setText(strTitle);
                        m_tabLayout.addTab(tab);
                        // The new tab is always the last one, so its index is the count minus one;
                        // for example, the third tab added gets index 2.
                        int iIndex = m_tabLayout.getTabCount();
                        m_mapFragment.put(iType, fragment);
                        m_mapTabIndex.put(iType, iIndex - 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }


}
