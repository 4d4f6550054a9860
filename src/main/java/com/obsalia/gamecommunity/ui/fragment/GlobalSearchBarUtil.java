/*
 * Keeps the request URL, the xUtils RequestParams and the paging counters for fragments that page
 * through results under a search bar. A subclass hands over its URL and params with loadUrl, which
 * also calls setLazyLoad, or with setHttpParams, which does not; both reset page and pageTotal to
 * 1. firstPage, nextPage and jumpPage then rewrite the single "page" entry of the stored params.
 * initHeaderView reads m_iSearchBarShowStatus, so showSearchBar must be called before it to take
 * effect.
 */
package com.obsalia.gamecommunity.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseFragment;
import com.obsalia.gamecommunity.ui.activity.SearchActivity;

import org.xutils.http.RequestParams;

/**
 * 带搜索栏和分页参数的公共基类
 */
public class GlobalSearchBarUtil extends BaseFragment{
	protected static final String ARG_PARAM1 = "param1";
	protected static final String ARG_PARAM2 = "param2";

	protected LinearLayout m_layoutSearchBar;
	protected String m_strUrl;
	protected RequestParams m_requestParams;
	protected int m_iSearchBarShowStatus = View.VISIBLE;
	protected int m_iFragmentType = -1;
	protected int page = 1;//初始化参数
	protected int pageTotal = 1;//初始化参数
	protected String searchKey = "";
	
	/**
	 * 是否显示搜索框，需在initHeaderView之前赋值
	 * @param iStatus 搜索框的可见性
	 */
	public void showSearchBar(int iStatus){
		m_iSearchBarShowStatus = iStatus;
	}

	public String getSearchKey(){
		return searchKey;
	}

	public void setSearchKey(String searchKey){
		this.searchKey = searchKey;
	}
	
	/**
	 * Needs a "page" entry already in m_requestParams, for example from firstPage, because
	 * Integer.valueOf throws on a missing or non-numeric value. With page "2" and pageTotal 3 it
	 * writes "3" and returns true; at "3" it changes nothing and returns false. The old entry is
	 * removed first so only one page value is sent.
	 */
	protected boolean nextPage(){
		boolean bret = false;
		int iCurrentPage = Integer.valueOf(m_requestParams.getStringParameter("page"));
		if ( iCurrentPage != pageTotal ){
			m_requestParams.removeParameter("page");
			iCurrentPage++;
			m_requestParams.addBodyParameter("page",String.valueOf(iCurrentPage));
			bret = true;
		}
		return bret;
	}
	
	protected void jumpPage(int iPageNo){
		m_requestParams.removeParameter("page");
		m_requestParams.addBodyParameter("page",String.valueOf(iPageNo));
	}
	
	protected void firstPage(){
		m_requestParams.removeParameter("page");
		m_requestParams.addBodyParameter("page",String.valueOf(1));
	}
	
	protected void initHeaderView(View view)  {
		m_layoutSearchBar = (LinearLayout) view
				.findViewById(R.id.id_strategy_search_bar);

		LinearLayout searchLl  = (LinearLayout) view.findViewById(R.id.searchLl);
		searchLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(SearchActivity.newInstance(getContext(), m_iFragmentType));
			}
		});

		m_layoutSearchBar.setVisibility(m_iSearchBarShowStatus);
	}
	
	protected void loadUrl(String strUrl,RequestParams requestParams){
		m_strUrl = strUrl;
		m_requestParams = requestParams;
		page = 1;//初始化参数
		pageTotal = 1;//初始化参数
		setLazyLoad();
	}

	protected void setHttpParams(String url,RequestParams requestParams){
		m_strUrl = url;
		m_requestParams = requestParams;
		page = 1;//初始化参数
		pageTotal = 1;//初始化参数
	}
}
