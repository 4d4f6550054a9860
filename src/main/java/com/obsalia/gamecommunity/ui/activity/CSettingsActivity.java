/*
 * Builds a settings screen as one list whose rows are plain maps of display values, each tagged
 * with a view type from em_item_type. getDetailsItems fills m_listItems and m_mapItemsType before
 * onCreate hands both to a multi-type adapter. That adapter calls back into generateConvertView to
 * inflate a row layout and into renderView to bind a row's map. Taps are routed by row type and
 * then by the map's "itemId" to clear the cache, check for updates, open feedback or customer
 * service, or toggle a switch. Switch states are written to preferences in onPause under the same
 * keys getDetailsItems reads, and the exit row is enabled only when a saved "userInfo" string
 * exists.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.ApkInfo;
import com.obsalia.gamecommunity.listener.CDownloadTaskInfo;
import com.obsalia.gamecommunity.listener.IDownloadManagerComplete;
import com.obsalia.gamecommunity.listener.user_fragment.CSettingsClickListenerBackWard;
import com.obsalia.gamecommunity.listener.user_fragment.CSettingsClickListenerLogout;
import com.obsalia.gamecommunity.listener.user_fragment.CSettingsTriggerCheckedChangeListener;
import com.obsalia.gamecommunity.ui.custom_view.CListEmbedScrollView;
import com.obsalia.gamecommunity.ui.virtual_adapter.CCheckUpdate;
import com.obsalia.gamecommunity.utils.CListItemSplitSetup;
import com.obsalia.gamecommunity.utils.CMultipleResolution;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewAdapterMultipleItemType;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.FileUtils;
import com.obsalia.gamecommunity.utils.IHolderCall;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.x;

/**
 * Serves as the adapter's row factory and row binder through IHolderCall, so the adapter depends
 * on this activity for every row view it shows.
 */
public class CSettingsActivity extends Activity
        implements IHolderCall,IDownloadManagerComplete{

    private ImageButton m_btnBackWard;
    private CListEmbedScrollView m_listViewSettingsDetail;
    //adapter for multi-item-ListView
    private CViewAdapterMultipleItemType m_adapterSettingsDetail;
    /**
     * Row data in display order; each map holds only the keys its row type reads, such as
     * "splitHeight" for split rows or "triggerStatus" for switch rows.
     */
    private List<Map<String,Object>> m_listItems;
    /**
     * Maps each row map to its em_item_type ordinal. As a HashMap keyed by maps, it compares keys
     * by content, so the two identical 20-dip split maps collapse into one entry; that works only
     * because both carry the same type.
     */
    private Map<Map<String,Object>,Integer> m_mapItemsType;

    /**
     * View types travel as ordinals, so the constant order here is the int contract with the
     * adapter. Reordering or inserting constants changes which layout an ordinal selects, and the
     * adapter is sized with values().length.
     */
    enum em_item_type{
        em_item_clear_cache,
        em_item_des,
        em_item_split_small,
        em_item_trigger,
        em_item_exit
    };

    /**
     * Identifies the action behind a row; several rows share one view type, so handlers switch on
     * this value rather than on the layout.
     */
    enum em_item_id{
        em_item_push,
        em_item_exit,
        em_item_clean_cache,
        em_item_auto_install,
        em_item_auto_clean,
        em_item_feed_back,
        em_item_service,
        em_item_check_update
    }

    /**
     * Called by the adapter when a row needs a new view. It maps the position's type ordinal back
     * to em_item_type and inflates the matching layout without a parent; all five types have a
     * case, so a valid ordinal always yields a view.
     */
    @Override
    public View generateConvertView(int position) {
        View viewGenerated = null;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        int iType = m_adapterSettingsDetail.getItemViewType(position);
        em_item_type item_type = em_item_type.values()[iType];
        switch (item_type){
            case em_item_clear_cache:
                //generated view
                viewGenerated = layoutInflater.inflate(R.layout.list_item_settings_clear_cache,null,false);
                break;
            case em_item_des:
                viewGenerated = layoutInflater.inflate(R.layout.list_item_settings_des,null,false);
                break;
            case em_item_split_small:
                viewGenerated = layoutInflater.inflate(R.layout.list_item_settings_split_small,null,false);
                break;
            case em_item_trigger:
                viewGenerated = layoutInflater.inflate(R.layout.list_item_settings_trigger,null,false);
                break;
            case em_item_exit:
                viewGenerated = layoutInflater.inflate(R.layout.list_item_settings_exit,null,false);
                break;
        }
        return viewGenerated;
    }

    @Override
    public void renderView(View convertView, CViewAdapter cViewAdapter,int iPosition) {
        CViewHolder cViewHolder = CViewHolder.get(convertView);
        int iType = m_adapterSettingsDetail.getItemViewType(iPosition);
        em_item_type item_type = em_item_type.values()[iType];

        //set head and bottom split params
        Map<String,Object> map = (Map<String,Object>)cViewAdapter.getItem(iPosition);
        // Divider visibility and left margins are read from the row map before the type switch, so
        // they apply to every row type alike.
        View viewHeadDivider = cViewHolder.getView(convertView,R.id.id_view_divider_list_item_head);
        View viewBottomDivider = cViewHolder.getView(convertView,R.id.id_view_divider_list_item_bottom);
        CListItemSplitSetup.setListItemSplitVisible(viewHeadDivider,(Boolean)map.get("headDividerVisible"));
        CListItemSplitSetup.setListItemSplitVisible(viewBottomDivider,(Boolean)map.get("bottomDividerVisible"));
        CListItemSplitSetup.setListItemSplitMargin(this,viewHeadDivider,(Integer)map.get("headDividerMarginLeft"));
        CListItemSplitSetup.setListItemSplitMargin(this,viewBottomDivider,(Integer)map.get("bottomDividerMarginLeft"));

        switch (item_type){
            // The check-update row also uses this layout, so "desValue" holds either the formatted
            // cache size or the version label built by iniVersionNum.
            case em_item_clear_cache:
                String strDes = (String)map.get("detailDes");
                TextView textViewDes = (TextView)cViewHolder.getView(convertView,R.id.id_text_des);
                textViewDes.setText(strDes);

                String strDesValue = (String)map.get("desValue");
                TextView textViewCacheSize = (TextView)cViewHolder.getView(convertView,R.id.id_text_list_item_settings_cache_size);
                textViewCacheSize.setText(strDesValue);
                break;
            case em_item_des:
                strDes = (String)map.get("detailDes");
                TextView textDes = (TextView)cViewHolder.getView(convertView,R.id.id_list_item_text_des);
                textDes.setText(strDes);
                break;
            case em_item_split_small:

                View viewSplit = cViewHolder.getView(convertView,R.id.id_view_divider_list_item);
                Integer integerSplitHeight = (Integer)map.get("splitHeight");
                // Split height is stored in dip (20 or 50 in getDetailsItems) and converted to
                // pixels for this device before the divider is resized.
                int iHeightPixel = CMultipleResolution.dip2px(getBaseContext(),integerSplitHeight.floatValue());
                ViewGroup.LayoutParams layoutParams = viewSplit.getLayoutParams();
                // When the divider has no layout params, the resize is skipped and the height from
                // the layout file stays.
                if(layoutParams != null){
                    layoutParams.height = iHeightPixel;
                    viewSplit.setLayoutParams(layoutParams);
                }
                break;
            case em_item_trigger:
                TextView textDetailDes =  (TextView)cViewHolder.getView(convertView,R.id.id_text_list_item_settings_detail_des);
                SwitchButton switchButton = (SwitchButton) cViewHolder.getView(convertView,R.id.id_switch_list_item_settings_detail_switch);
                textDetailDes.setText((String)map.get("triggerDes"));
                //set iniatial status
                Boolean bChecked = (Boolean)map.get("triggerStatus");
                // The switch starts from the value in the row map, which getDetailsItems loaded
                // from preferences. The state is set before the fresh listener is attached, so
                // this initial set does not reach the new listener.
                switchButton.setChecked(bChecked);
                switchButton.setOnCheckedChangeListener(
                        new CSettingsTriggerCheckedChangeListener(getBaseContext()));
                break;
            case em_item_exit:
                //set click listener
                RelativeLayout layout = (RelativeLayout)cViewHolder.getView(convertView,R.id.id_layout_btn_image_text);
                layout.setOnClickListener(new CSettingsClickListenerLogout(this));

                // set  enable/disable status according to settings value
                Boolean  bEnable = (Boolean)map.get("enable");
                // The container and its text are enabled or disabled together, so a disabled exit
                // row neither performs clicks nor shows active text; "enable" is decided once in
                // getDetailsItems.
                layout.setEnabled(bEnable);
                TextView textView = (TextView)cViewHolder.getView(convertView,R.id.id_text_image_text_btn_content);
                textView.setEnabled(bEnable);
                break;
        }

    }

    @Override
    public void onDownloadComplete(CDownloadTaskInfo downloadTaskInfo) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        String strClassName = getClass().getSimpleName();
        // Reports the page under the runtime class's simple name, so the start event here and the
        // end event in onPause pair by the same string.
        MobclickAgent.onPageStart(strClassName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String strClassName = getClass().getSimpleName();
        MobclickAgent.onPageEnd(strClassName);
        MobclickAgent.onPause(this);

        //save the trigger states
        SwitchButton switchButton;
        // Saves each switch from the live row views rather than from the row maps, because
        // "triggerStatus" in the maps is never updated in this class after the list is built.
        int iItemCount = m_adapterSettingsDetail.getCount();
        String strKey = new String();
        for(int iLoop = 0;iLoop < iItemCount;iLoop++){
            Map<String,Object> map = (Map<String,Object>)m_adapterSettingsDetail.getItem(iLoop);
            em_item_id emItemId = (em_item_id)map.get("itemId");
            int iType = m_adapterSettingsDetail.getItemViewType(iLoop);
            em_item_type item_type = em_item_type.values()[iType];
            // Rows with no child view at this index are skipped, and their stored preference stays
            // as it was.
            View convertView = m_listViewSettingsDetail.getChildAt(iLoop);
            if(convertView == null)
                continue;
            switch (item_type){
                case em_item_trigger:
                    switchButton = (SwitchButton) convertView.findViewById(R.id.id_switch_list_item_settings_detail_switch);
                    boolean bChecked = switchButton.isChecked();
                    // These keys match the ones read in getDetailsItems, so a saved value becomes
                    // the switch's initial state next time the screen opens.
                    switch (emItemId){
                        case em_item_push:
                            strKey = "settingPush";
                            break;
                        case em_item_auto_clean:
                            strKey = "settingAutoClean";
                            break;
                        case em_item_auto_install:
                            strKey = "settingAutoInstall";
                            break;
                    }
                    SPHelper.saveBoolean(getBaseContext(),strKey,bChecked);
                    break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        //enable push
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

        m_btnBackWard = (ImageButton) findViewById(R.id.id_btn_backward);
        m_listViewSettingsDetail = (CListEmbedScrollView) findViewById(R.id.id_list_settings_details);
        // The item list and type map must exist before the adapter is created, because the adapter
        // receives both along with the number of view types.
        getDetailsItems();
        m_adapterSettingsDetail =
                new CViewAdapterMultipleItemType(m_listItems,this,m_mapItemsType,em_item_type.values().length);
        m_listViewSettingsDetail.setAdapter(m_adapterSettingsDetail);
        //set event listener
        m_btnBackWard.setOnClickListener(new CSettingsClickListenerBackWard(this));
        // Routes taps first by view type and then by "itemId". The clear-cache layout serves both
        // cache clearing and update checking, and the des layout serves both feedback and customer
        // service.
        m_listViewSettingsDetail.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int iType = m_adapterSettingsDetail.getItemViewType(position);
                em_item_type item_type = em_item_type.values()[iType];
                Map<String,Object> map = (Map<String,Object>)m_adapterSettingsDetail.getItem(position);
                // Rows of clear-cache or des type must carry an "itemId", since a switch on a null
                // enum throws NullPointerException. Split and exit rows have none, and their types
                // match no case of the outer switch.
                em_item_id emItemId = (em_item_id)map.get("itemId");
                switch (item_type){
                    case em_item_clear_cache:
                        switch (emItemId){
                            // Deletes the external cache, internal cache and APK download folders,
                            // then recomputes the total into "desValue". Only the tapped row view
                            // is re-bound, so the new size shows without refreshing the whole
                            // list.
                            case em_item_clean_cache:
                                //clean cache
                                FileUtils.deleteFolderFile(getExternalCacheDir().getPath(),true);
                                FileUtils.deleteFolderFile(getCacheDir().getPath(),true);
                                //clean download
                                FileUtils.deleteFolderFile(FileHelper.DOWNLOAD_APK_PATH,true);
                                //update cache size
                                map.put("desValue",initCacheSize());
                                //update view
                                renderView(view,m_adapterSettingsDetail,position);
                                break;
                            // In xUtils debug mode a toast announces it before a CCheckUpdate is
                            // created for this activity.
                            case em_item_check_update:
                                if(x.isDebug()){
                                    Toast.makeText(CSettingsActivity.this,"debug mode",Toast.LENGTH_SHORT).show();
                                }
                                CCheckUpdate checkUpdate = new CCheckUpdate(CSettingsActivity.this);
                                break;
                        }
                        break;
                    case em_item_des:
                        switch (emItemId){
                            case em_item_feed_back:
                                startActivity(WebViewActivity.newInstance(
                                        CSettingsActivity.this,getString(R.string.title_feed_back), UrlHelper.FEED_BACK_URL));
                                break;
                            // Opens the customer-service page with an ACTION_VIEW intent, so the
                            // system picks the app that displays it.
                            case em_item_service:
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse("https://static.meiqia.com/dist/standalone.html?eid=YOUR_MEIQIA_EID");
                                intent.setData(content_url);
                                startActivity(intent);
                                break;
                        }
                        break;
                    // Tapping anywhere on a switch row flips its switch; the new state reaches
                    // preferences in onPause.
                    case em_item_trigger:
                        CViewHolder holder = CViewHolder.get(view);
                        SwitchButton switchButton = (SwitchButton)holder.getView(view,R.id.id_switch_list_item_settings_detail_switch);
                        switchButton.toggle();
                        break;
                }

            }
        });
    }

    /**
     * Returns the combined size of the external cache, internal cache and APK download folders as
     * formatted text. Any exception while sizing or formatting yields "0.00B" instead. Both
     * getDetailsItems and the clear-cache tap use this value.
     */
    private String initCacheSize(){
        String strRet = new String();
        try{
            long lExternalCacheFileSize = FileUtils.getFolderSize(getExternalCacheDir());
            long lCacheDirFileSize = FileUtils.getFolderSize(getCacheDir());
            
            File file = new File(FileHelper.DOWNLOAD_APK_PATH);
            long lDownloadFolderSize = FileUtils.getFolderSize(file);
            strRet = FileUtils.formatFileSize(lExternalCacheFileSize + lCacheDirFileSize + lDownloadFolderSize);
        }
        catch (Exception e){
            e.printStackTrace();
            strRet = "0.00B";
        }
        return strRet;
    }

    /**
     * Builds the label for the check-update row from a fixed prefix followed by the installed
     * version name, or the prefix alone when the package lookup returns null.
     */
    private String iniVersionNum(){
        String strVersion = new String("当前版本号：");
        ApkInfo apkInfo = FileHelper.getAppInfoByPackageName(this,getPackageName());
        if(apkInfo != null)
            strVersion += apkInfo.getVersionName();
        return strVersion;
    }

    /**
     * Builds eleven rows in display order: split, clear cache, three switches, split, check
     * update, customer service, feedback, a 50-dip split and exit. Each map is appended to
     * m_listItems and tagged in m_mapItemsType, and its list position alone sets where it appears
     * on screen.
     */
    private void getDetailsItems(){
        //create items
        m_listItems = new ArrayList<>();
        //create item-type manager
        m_mapItemsType = new HashMap<>();

        //item 1 split 20dip
        Map<String,Object> mapItemMap = new HashMap<>();
        mapItemMap.put("splitHeight",20);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_split_small.ordinal());


        //item 2 clear_cache
        mapItemMap = new HashMap<>();
        mapItemMap.put("detailDes",getString(R.string.setting_clear_cache_des));//detail des
        mapItemMap.put("desValue",initCacheSize());
        mapItemMap.put("headDividerVisible",true);
        mapItemMap.put("bottomDividerVisible",true);
        mapItemMap.put("headDividerMarginLeft",0);
        mapItemMap.put("bottomDividerMarginLeft",0);
        mapItemMap.put("itemId",em_item_id.em_item_clean_cache);

        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_clear_cache.ordinal());

        //item 3 auto install
        mapItemMap = new HashMap<>();
        mapItemMap.put("triggerDes",getString(R.string.setting_auto_install_trigger));
        // The default is on when the key has never been saved, as in CDownloadManagerCompleteReceiver.
        mapItemMap.put("triggerStatus",SPHelper.readBoolean(getBaseContext(),"settingAutoInstall",true));
        mapItemMap.put("headDividerVisible",false);
        mapItemMap.put("bottomDividerVisible",true);
        mapItemMap.put("bottomDividerMarginLeft",0);
        mapItemMap.put("itemId",em_item_id.em_item_auto_install);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap, em_item_type.em_item_trigger.ordinal());

        //item 4 delete after install auto
        mapItemMap = new HashMap<>();
        mapItemMap.put("triggerDes",getString(R.string.setting_delete_apk_automatic_trigger));
        // Auto-clean also defaults to on when never saved, while push, below, defaults to off.
        mapItemMap.put("triggerStatus",SPHelper.readBoolean(getBaseContext(),"settingAutoClean",true));
        mapItemMap.put("headDividerVisible",false);
        mapItemMap.put("bottomDividerVisible",true);
        mapItemMap.put("bottomDividerMarginLeft",0);
        mapItemMap.put("itemId",em_item_id.em_item_auto_clean);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap, em_item_type.em_item_trigger.ordinal());

        //item 5 push message switcher
        mapItemMap = new HashMap<>();
        mapItemMap.put("triggerDes",getString(R.string.setting_push_msg_trigger));
        mapItemMap.put("triggerStatus",SPHelper.readBoolean(getBaseContext(),"settingPush",false));
        mapItemMap.put("headDividerVisible",false);
        mapItemMap.put("bottomDividerVisible",true);
        mapItemMap.put("bottomDividerMarginLeft",0);
        mapItemMap.put("itemId",em_item_id.em_item_push);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap, em_item_type.em_item_trigger.ordinal());

        //item-n split 20dip
        mapItemMap = new HashMap<>();
        mapItemMap.put("splitHeight",20);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_split_small.ordinal());

        //item check version update
        mapItemMap = new HashMap<>();
        mapItemMap.put("detailDes",getString(R.string.setting_check_update));
        mapItemMap.put("desValue",iniVersionNum());
        mapItemMap.put("headDividerVisible",true);
        mapItemMap.put("bottomDividerVisible",true);
        mapItemMap.put("headDividerMarginLeft",0);
        mapItemMap.put("bottomDividerMarginLeft",0);
        mapItemMap.put("itemId",em_item_id.em_item_check_update);

        m_listItems.add(mapItemMap);
        // Reuses the clear-cache layout so the version label shows in the value slot; the click
        // handler tells this row apart by em_item_check_update.
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_clear_cache.ordinal());

        //contact with the customer-service staff
        mapItemMap = new HashMap<>();
        mapItemMap.put("detailDes",getString(R.string.setting_customer_service_staff));//detail des
        mapItemMap.put("headDividerVisible",false);
        mapItemMap.put("bottomDividerVisible",true);
        mapItemMap.put("headDividerMarginLeft",0);
        mapItemMap.put("bottomDividerMarginLeft",0);
        mapItemMap.put("itemId",em_item_id.em_item_service);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_des.ordinal());

        //settings-feedback item
        mapItemMap = new HashMap<>();
        mapItemMap.put("detailDes",getString(R.string.setting_feedback));
        mapItemMap.put("headDividerVisible",false);
        mapItemMap.put("bottomDividerVisible",true);
        mapItemMap.put("headDividerMarginLeft",0);
        mapItemMap.put("bottomDividerMarginLeft",0);
        mapItemMap.put("itemId",em_item_id.em_item_feed_back);

        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_des.ordinal());



        //split 50dip
        mapItemMap = new HashMap<>();
        mapItemMap.put("splitHeight",50);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_split_small.ordinal());

        //exit item, enabled when logged in
        Boolean  bEnable = false;
        // The exit row is enabled only when a non-empty "userInfo" string is stored; otherwise
        // renderView disables both the row and its text.
        String strUserInfo = SPHelper.readString(this,"userInfo");
        if(!StringHelper.isEmpty(strUserInfo)){
            bEnable = true;
        }
        mapItemMap = new HashMap<>();
        mapItemMap.put("enable",bEnable);
        m_listItems.add(mapItemMap);
        m_mapItemsType.put(mapItemMap,em_item_type.em_item_exit.ordinal());
    }
}
