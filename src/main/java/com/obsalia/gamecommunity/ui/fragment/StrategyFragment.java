package com.obsalia.gamecommunity.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cy.game.smarttablayout.SmartTabLayout;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.adapter.StrategyRecommendTitleAdapter;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 攻略界面
 */
public class StrategyFragment extends BaseFragment {
    @ViewInject(R.id.errorRl)
    private RelativeLayout errorRl;
    @ViewInject(R.id.strategyViewpager)
    private ViewPager strategyViewpager;
    @ViewInject(R.id.viewpagertab)
    private SmartTabLayout viewPagerTab;
    private StrategyRecommendTitleAdapter titleAdapter;

    public static StrategyFragment newInstance() {
        return new StrategyFragment();
    }

    @Event(R.id.errorRl)
    private void onStateClick(View view){
        showLoadingDialog("获取配置信息中");
        httpRequest(setHttpStrategyConfParams());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_strategy, container, false);
        x.view().inject(this,view);

        httpRequest(setHttpStrategyConfParams());

        return view;
    }

    /**
     * Scrolls with animation to the tab at index; ViewPager clamps values outside the adapter's
     * range.
     */
    public void selectTab(int index) {
        strategyViewpager.setCurrentItem(index, true);
    }

    @Override
    protected void todo(Message msg) {
        super.todo(msg);
        dismissLoadingDialog();
        switch (msg.what) {
            case MSG_WHAT_ERROR:
                // An arg1 of 0 shows only the message; otherwise both parts are shown, so arg1 404
                // gives "errorCode:404", a tab, then "errorMsg:" followed by the text.
                if (msg.arg1 == 0) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("errorCode:" + msg.arg1 + "\terrorMsg:" + msg.obj.toString());
                }
                dismissLoadingDialog();
                // Falls back to the configuration saved by the last successful reply, so the tabs
                // still appear when the server reports an error.
                String spData = SPHelper.readString(getContext(),"strategyConf");
                if(!StringHelper.isEmpty(spData)){
                    titleAdapter = new StrategyRecommendTitleAdapter(
                            getChildFragmentManager(), getContext(),spData);
                    // Keeping every page off-screen alive means switching tabs never recreates a
                    // page's fragment.
                    strategyViewpager.setOffscreenPageLimit(titleAdapter.getCount());
                    strategyViewpager.setAdapter(titleAdapter);
                    viewPagerTab.setViewPager(strategyViewpager);
                }else{
                    errorRl.setVisibility(View.VISIBLE);
                }
                break;
            case MSG_WHAT_DATA:
                dismissLoadingDialog();
                errorRl.setVisibility(View.GONE);
                String data = msg.obj.toString();
                SPHelper.saveString(getContext(),"strategyConf",data);
                titleAdapter = new StrategyRecommendTitleAdapter(
                        getChildFragmentManager(), getContext(),data);
                strategyViewpager.setOffscreenPageLimit(titleAdapter.getCount());
                strategyViewpager.setAdapter(titleAdapter);
                viewPagerTab.setViewPager(strategyViewpager);
                break;
            // A network error only shows a toast: neither the saved configuration nor the error
            // area is used.
            case MSG_WHAT_NETWORK_ERROR:
                showToast(getString(R.string.network_isnot_available));
                break;
        }
    }

    private RequestParams setHttpStrategyConfParams(){
        return new RequestParams(UrlHelper.STRATEGY_CONF_URL);
    }
}
