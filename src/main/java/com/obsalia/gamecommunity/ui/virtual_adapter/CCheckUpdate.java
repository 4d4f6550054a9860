/*
 * Asks the server whether a newer build of the running app exists as soon as the object is
 * constructed, and leads the user from the answer to a download. The constructor posts the package
 * name and version code. Its callback picks the first entry's apk_url and app_des out of a
 * successful reply; any other reply, including malformed JSON, ends in the already-up-to-date
 * toast. showUpdateDialog then skips the prompt when a download for this package is already
 * running, asks first when not on Wi-Fi, and otherwise offers the description in a
 * HintDialogFragment. Agreeing in either dialog hands the URL to CCommunityApkCatcher.
 */
package com.obsalia.gamecommunity.ui.virtual_adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.ui.view.HintDialogFragment;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;
import com.obsalia.gamecommunity.utils.Connectivities;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CCheckUpdate {

    /**
     * Supplies the context for toasts, strings, package info and the fragment manager; it is kept
     * for the asynchronous callbacks.
     */
    private Activity m_associatedContext    =   null;
    /**
     * Constructing the object starts the check; callers have nothing more to call.
     */
    public CCheckUpdate(Activity associatedContext)
    {
        m_associatedContext     =   associatedContext;
        RequestParams       requestParams   =   setHttpUpdateParams();
        StringHelper.addHttpHeader(m_associatedContext,requestParams);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try
                {
                    LogUtil.d(result);
                    JSONObject   resultObject =  new JSONObject(result);
                    // Success needs code equal to 1. A missing code, another value or an empty
                    // data array all give the same toast as a real up-to-date answer.
                    if (resultObject.has("code") && resultObject.getInt("code") == 1)
                    {
                        JSONObject contentObject    =   resultObject.getJSONObject("content");
                        JSONArray   dataArray   =   contentObject   .   getJSONArray("data");
                        if (dataArray.length() > 0)
                        {
                            // Only the first element is read; e.g. data [{apk_url: u, app_des: d},
                            // ...] prompts with d and downloads u.
                            String  apkUrl  =   dataArray.getJSONObject(0).getString("apk_url");
                            String  appDes  =   dataArray.getJSONObject(0).getString("app_des");
                            showUpdateDialog(apkUrl, appDes);
                        }
                        else {
                            Toast.makeText(m_associatedContext,"当前已是最新版本!",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(m_associatedContext,"当前已是最新版本!",Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception ex)
                {
                    // Any JSON error, such as a missing content, data, apk_url or app_des field,
                    // is also reported as up to date.
                    Toast.makeText(m_associatedContext,"当前已是最新版本!",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // Network failures show a try-again toast and are not retried here.
                Toast.makeText(m_associatedContext,x.app().getString(R.string.error_network_try_again),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Builds the body field list as a JSON array with one object holding pkg and version, e.g.
     * [{"pkg":"...","version":12}].
     */
    private RequestParams setHttpUpdateParams()
    {
        RequestParams   params  =   new RequestParams(UrlHelper.CHECK_UPDATE_URL);
        JSONArray   jsonArray   =   new JSONArray();
        try
        {
            ApkInfo apkInfo =   FileHelper.getAppInfoByPackageName(m_associatedContext,m_associatedContext.getPackageName());
            if (apkInfo == null) {
                return null;
            }

            JSONObject  jsonObject  =   new JSONObject();
            jsonObject.put("pkg",apkInfo.getPackageName());
            jsonObject.put("version",apkInfo.getVersionCode());
            jsonArray.put(jsonObject);
        }
        catch (Exception ex)
        {
            // If a put fails, the array is sent as it stands, which can be empty.
            ex.printStackTrace();
        }
        params.addBodyParameter("list",jsonArray.toString());
        return params;
    }

    /**
     * Returns false only when a task id is recorded for this package and DownloadManager reports
     * it running. -1 means no recorded task, and any other status still lets the prompt appear.
     */
    private  boolean    needUpdateNotice()
    {
        boolean bRet    =   true;
        long    taskId  =   CCommunityApkCatcher.getDownloadTaskId(m_associatedContext,m_associatedContext.getPackageName());
        if (taskId != -1L)
        {
            int iStatus =   CCommunityApkCatcher.queryStatus(m_associatedContext,taskId);
            switch (iStatus)
            {
                case DownloadManager.STATUS_RUNNING:
                    bRet    =   false;
                    break;
                default:
                    break;
            }
        }
        return  bRet;
    }
    private void    showUpdateDialog(final String apkUrl, String appDes)
    {
        // An empty URL ends the flow silently.
        if (StringHelper.isEmpty(apkUrl))
            return;

        //检查当前下载服务是否已存在
        if (!needUpdateNotice())
        {
            Toast.makeText(m_associatedContext,"升级任务已在后台运行，请耐心等待！",Toast.LENGTH_SHORT).show();
            return;
        }

        // Off Wi-Fi, the user sees the Wi-Fi hint dialog instead of the description.
        if (!Connectivities.isWifiConnected(m_associatedContext))
        {
            showDownloadHintDialog(apkUrl);
            return;
        }

        // The description is shown left and top aligned through the five-argument factory; the
        // labels are download_update and dialog_no_update.
        HintDialogFragment dialogFragment = HintDialogFragment.newInstance(x.app().getString(R.string.dialog_title_hint),appDes, x.app().getString(R.string.download_update), x.app().getString(R.string.dialog_no_update),Gravity.LEFT|Gravity.TOP);
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            // On Yes, the dialog is dismissed first and the download then starts under the app's
            // own name and package.
            @Override
            public void onFragmentYesInteraction(HintDialogFragment dialogInstance) {
                dialogInstance.dismiss();
                downloadApk(m_associatedContext.getString(R.string.app_name),m_associatedContext.getPackageName(),apkUrl);
            }

            @Override
            public void onFragmentNoInteraction(HintDialogFragment dialogInstance) {
                dialogInstance.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Not cancelable, so back press or an outside touch cannot close it; only the buttons can.
        dialogFragment.setCancelable(false);
        dialogFragment.show(m_associatedContext.getFragmentManager(), dialogFragment.getClass().getSimpleName());
    }

    private void    showDownloadHintDialog(final String apkUrl) {
        // The title joins dialog_title_hint and download_update. No gravity is given, so the body
        // keeps the layout's alignment.
        HintDialogFragment dialogFragment = HintDialogFragment.newInstance(x.app().getString(R.string.dialog_title_hint) + x.app().getString(R.string.download_update), x.app().getString(R.string.dialog_hint_wifi_content), x.app().getString(R.string.dialog_yes), x.app().getString(R.string.dialog_no));
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentYesInteraction(HintDialogFragment dialogInstance) {
                dialogInstance.dismiss();
                downloadApk(m_associatedContext.getString(R.string.app_name), m_associatedContext.getPackageName(), apkUrl);
            }

            @Override
            public void onFragmentNoInteraction(HintDialogFragment dialogInstance) {
                dialogInstance.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Same rule as the update dialog: only the buttons close it.
        dialogFragment.setCancelable(false);
        dialogFragment.show(m_associatedContext.getFragmentManager(), dialogFragment.getClass().getSimpleName());
    }

    /**
     * Hands apkUrl to CCommunityApkCatcher under the given app name and package.
     */
    private void    downloadApk(String appName,String packageName,String apkUrl)
    {
        CCommunityApkCatcher.startApkCatcher(m_associatedContext,appName,packageName,apkUrl);
    }
}
