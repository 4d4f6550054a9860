/*
 * Runs a post search request over HTTP and hands the parsed list, or an error code and message, to
 * the builder callback inherited from CViewDataBuilder. startBuildData fires the POST only when a
 * URL and request parameters have been set, and the reply arrives later through m_builderCallBack.
 * A successful reply updates m_iTotalPage and is parsed by JsonHelper with the current search key.
 * A reply whose code is not 1 is passed on with its code and msg. Transport failures are mapped to
 * the HTTP status, to a single retry on EOFException, or to code -2.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.io.EOFException;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class CDataBuilderFollowSearch extends CViewDataBuilder {

    /**
     * Passed to JsonHelper with every successful reply, so changing it between request and reply
     * changes how that reply is parsed.
     */
    private String  searchKey;

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public CDataBuilderFollowSearch()
    {
        super();
    }

    /**
     * Returns false in every case; the outcome is reported asynchronously through
     * m_builderCallBack.
     */
    @Override
    protected boolean startBuildData() {

        boolean bret    =   false;
        if (!StringHelper.isEmpty(m_strUrl) && m_requestParams != null) {
            httpGetData(true);
        }

        return bret;
    }

    /**
     * bRetry allows one more attempt after an EOFException; the retry passes false, so it cannot
     * repeat.
     */
    private void    httpGetData(final boolean bRetry)
    {
        x.http().post(m_requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try
                {
                    LogUtil.d(result);
                    JSONObject  resultObject    =   new JSONObject(result);

                    if (m_builderCallBack != null)
                    {
                        // If code is present but not 1, the callback gets that code and msg. If
                        // code is missing, getInt throws and the outer catch reports -1 with json
                        // error.
                        if (!resultObject.has("code") || resultObject.getInt("code") != 1) {
                            m_builderCallBack.OnDataReady(resultObject.getInt("code"), resultObject.getString("msg"), null);
                            return;
                        }
                        else
                        {
                            try
                            {
                                JSONObject  contentObject   =   resultObject.getJSONObject("content");
                                if (contentObject.has("page"))
                                {
                                    contentObject.getInt("page");
                                }
                                if (contentObject.has("total"))
                                {
                                    // total is stored in m_iTotalPage; a failure in this block is
                                    // only logged, and parsing continues.
                                    m_iTotalPage   =   contentObject.getInt("total");
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Parsing happens even without a callback; with one, the list goes out under
                    // code 1 and an empty message.
                    List<PostInfo>  postInfos   =   JsonHelper.jsonPostInfos(result,getSearchKey());
                    if (m_builderCallBack != null)
                    {
                        m_builderCallBack.OnDataReady(1,"",postInfos);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    if (m_builderCallBack != null)
                    {
                        // Any parse failure reaches the callback as code -1.
                        m_builderCallBack.OnDataReady(-1,"json error",null);
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) {
                    HttpException   httpException   =   (HttpException)ex;
                    if (m_builderCallBack != null) {
                        // HTTP errors carry the response status code, e.g. 404, and its message.
                        m_builderCallBack.OnDataReady(httpException.getCode(),httpException.getMessage(),null);
                    }

                }
                else if (ex instanceof EOFException && bRetry)
                {
                    // An early close is retried once; a second one is reported below.
                    httpGetData(false);
                }else
                {
                    if (m_builderCallBack != null) {
                        // Other failures, including a second EOFException, are reported as -2 with
                        // the exception's message.
                        m_builderCallBack.OnDataReady(-2,ex.getMessage(),null);
                    }
                }
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
