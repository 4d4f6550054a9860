/*
 * Base class for paged list requests: it builds an xUtils RequestParams with "page", "pagenum"
 * and, for searches, "keyword" body parameters plus the app's HTTP headers. Subclasses override
 * startBuildData to send m_requestParams, fill m_iTotalPage and report through m_builderCallBack.
 * setUrl must come before startBuildNormalData or startBuildSearchData, and those must run before
 * any paging call, because the paging methods read and rewrite the "page" parameter of
 * m_requestParams. The current page lives in that parameter, not in m_iCurrentPage.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import android.content.Context;

import com.obsalia.gamecommunity.utils.IViewDataBuilderCallBack;
import com.obsalia.gamecommunity.utils.StringHelper;

import org.xutils.http.RequestParams;

public class CViewDataBuilder {
    protected String m_strUrl;
    protected IViewDataBuilderCallBack m_builderCallBack;

    protected RequestParams m_requestParams;
    /**
     * Never set in this class, so it stays 0 and nextPage refuses to advance until a subclass
     * stores the server's page count.
     */
    protected int m_iTotalPage;
    /**
     * Starting page for m_generateNormalUrl and m_generateSearchUrl; after the first request,
     * paging uses the "page" parameter.
     */
    protected int m_iCurrentPage = 1;
    /**
     * Page size sent as "pagenum"; subclasses may change it before building.
     */
    protected int m_iPageNo = 20;


    public int getCurrentPage(){
        return Integer.valueOf(m_requestParams.getStringParameter("page"));
    }

    public int getCurrentTotalPage(){
        return (m_iTotalPage);
    }

    /**
     * Moves forward only while 1 <= page < m_iTotalPage. With page 3 of 5 it sends page 4 and
     * returns true; on page 5, or while the total is still 0, it sends nothing and returns false.
     */
    public boolean nextPage(){
        boolean bret = false;
        int iCurrentPage = Integer.valueOf(m_requestParams.getStringParameter("page"));
        if ((iCurrentPage >= 1) && (iCurrentPage < m_iTotalPage)){
            // Removing before adding keeps a single "page" value in the body parameters, which
            // addBodyParameter would otherwise duplicate.
            m_requestParams.removeParameter("page");
            iCurrentPage = iCurrentPage + 1;
            m_requestParams.addBodyParameter("page", String.valueOf(iCurrentPage));
            startBuildData();
            bret = true;
        }
        return (bret);
    }

    /**
     * The page number is not checked against m_iTotalPage or against 1.
     */
    public void jumpPage(int iPageNo){
        m_requestParams.removeParameter("page");
        m_requestParams.addBodyParameter("page", String.valueOf(iPageNo));
        startBuildData();
    }

    public void firstPage(){
        m_requestParams.removeParameter("page");
        m_requestParams.addBodyParameter("page", String.valueOf(1));
        startBuildData();
    }

    /**
     * Reapplies the app headers to the current request, for example after login data changes; it
     * does nothing before the first build.
     */
    public void updateHeader(Context context){
        if (m_requestParams != null){
            StringHelper.addHttpHeader(context, m_requestParams);
        }
    }

    /**
     * Hook for subclasses; the base version sends nothing.
     */
    protected boolean startBuildData() {
        return false;
    }

    public boolean startBuildNormalData(Context context) {
        boolean bret = false;
        m_requestParams = m_generateNormalUrl(context, m_strUrl);
        startBuildData();
        return bret;
    }

    public boolean startBuildSearchData(Context context, String strKey) {
        boolean bret = false;
        m_requestParams = m_generateSearchUrl(context, strKey, m_strUrl);
        startBuildData();
        return bret;
    }

    public void setUrl(String strUrl){
        m_strUrl = strUrl;
    }

    protected void setRequestParams(RequestParams requestParams){
        m_requestParams = requestParams;
    }

    public void setDataCallBack(IViewDataBuilderCallBack iViewDataBuilderCallBack){
        m_builderCallBack = iViewDataBuilderCallBack;
    }

    /**
     * Static form with a fixed first page and page size 20, for callers without a builder
     * instance; the instance methods use m_iCurrentPage and m_iPageNo instead.
     */
    public static RequestParams generateSearchUrl(Context context, String strKey, String strSearchUrl) {
        RequestParams params = new RequestParams(strSearchUrl);
        params.addBodyParameter("page", String.valueOf(1));
        params.addBodyParameter("pagenum", String.valueOf(20));
        params.addBodyParameter("keyword", strKey);
        StringHelper.addHttpHeader(context, params);
        return params;
    }

    public static RequestParams generateNormalUrl(Context context, String url) {
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("page", String.valueOf(1));
        params.addBodyParameter("pagenum", String.valueOf(20));
        StringHelper.addHttpHeader(context, params);
        return params;
    }

    protected RequestParams m_generateSearchUrl(Context context, String strKey, String strSearchUrl) {
        RequestParams params = new RequestParams(strSearchUrl);
        params.addBodyParameter("page", String.valueOf(m_iCurrentPage));
        params.addBodyParameter("pagenum", String.valueOf(m_iPageNo));
        params.addBodyParameter("keyword", strKey);
        StringHelper.addHttpHeader(context, params);
        return params;
    }

    protected RequestParams m_generateNormalUrl(Context context, String url) {
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("page", String.valueOf(m_iCurrentPage));
        params.addBodyParameter("pagenum", String.valueOf(m_iPageNo));
        StringHelper.addHttpHeader(context, params);
        return params;
    }
}
