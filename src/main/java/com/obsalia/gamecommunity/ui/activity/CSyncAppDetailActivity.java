/*
 * Runs a screen that pulls game installers from a PC sync client and lets the user download,
 * install and launch them. The flow starts in iniSyncMng, which starts an embedded web server and
 * connects to the IP and port passed in the intent. On connect, onConnect requests the PC game
 * list and uploads this device's own app list. onRcvPcGameInfo then turns the reply into list rows
 * and queues icon downloads, and onFileStatus hands progress and completion to Runnables run on
 * the UI thread. Rows are plain maps shared by the adapter, the file-info table keyed by file id,
 * the package-name table and the waiting queue. A row's Status moves from em_stop through
 * em_syncing or em_pending to em_ready, and then to em_installed when an install broadcast
 * arrives.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.listener.IAppInstallListener;
import com.obsalia.gamecommunity.service.CSyncMonitor;
import com.obsalia.gamecommunity.ui.view.HintDialogFragment;
import com.obsalia.gamecommunity.utils.ApkUtil;
import com.obsalia.gamecommunity.utils.CMultipleResolution;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewAdapterMultipleItemType;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.FileUtils;
import com.obsalia.gamecommunity.utils.IHolderCall;
import com.obsalia.gamecommunity.utils.StatisticsUtil;

import httpServer.obsaliaWebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.xutils.x;

import sync.CConfig;
import sync.CSyncAppDataMng;
import sync.ClientMng;
import sync.STRU_PC_GameInfo;

/**
 * Plays four roles at once: view factory and renderer for the adapter (IHolderCall), receiver of
 * connection and game-list events and of per-file download events from ClientMng, and listener for
 * package-install broadcasts relayed by App.
 */
public class CSyncAppDetailActivity extends Activity
        implements IHolderCall, CConfig.ClientIoEvent, CConfig.FileDownEvent, IAppInstallListener {

    /**
     * Intent extra keys; the port is read as a string and parsed with Integer.parseInt in
     * iniSyncMng, so a missing or non-numeric value throws there.
     */
    public static final String STR_ARG_PARAM_IP = "ip";
    public static final String STR_ARG_PARAM_PORT = "port";
    /**
     * Backing data for the adapter. Each row is a map with the keys AppName, ApkPath, IconBitmap,
     * Percent, Status and ApkId, plus PackageName once its APK finishes downloading.
     */
    private List<Map<String, Object>> m_listSyncApps;
    private ListView m_listViewSyncApp;
    private CViewAdapterMultipleItemType m_adapterListSyncApp;
    private RelativeLayout m_layoutSyncDetail;
    private LinearLayout m_layoutNoData;
    /**
     * Maps each row map to an em_item_type ordinal; the adapter reads it to pick a layout and is
     * refreshed through updateItemTypeMap.
     */
    private Map<Map<String, Object>, Integer> m_mapListViewItemType;
    private ClientMng m_syncMng;
    /**
     * Absolute icon and APK folders set in iniSyncFolder; file names from the PC are appended to
     * them directly.
     */
    private String m_strPcPngFolder;
    private String m_strPcApkFolder;
    private TextView m_textTitle;

    /**
     * Adapter callback that fills a recycled view. The view type ordinal is turned back into
     * em_item_type, and each type is drawn from the keys its row map carries.
     */
    @Override
    public void renderView(View convertView, CViewAdapter cViewAdapter, int iPosition) {

        CViewHolder cViewHolder = CViewHolder.get(convertView);
        if (cViewHolder != null) {
            Map<String, Object> map = (Map<String, Object>) cViewAdapter.getItem(iPosition);
            int iItemType = cViewAdapter.getItemViewType(iPosition);
            // The adapter's view type is an ordinal, so the order of em_item_type constants must
            // match the values stored in m_mapListViewItemType.
            em_item_type emItemType = em_item_type.values()[iItemType];
            switch (emItemType) {
                case em_split: {
                    View viewSplit = cViewHolder.getView(convertView, R.id.id_view_divider_list_item);
                    // Split rows must carry an Integer splitHeight in dp; unboxing a missing value
                    // throws. It is converted to pixels before it is applied to the divider.
                    Integer integerSplitHeight = (Integer) map.get("splitHeight");
                    int iHeightPixel = CMultipleResolution.dip2px(getBaseContext(), integerSplitHeight.floatValue());
                    ViewGroup.LayoutParams layoutParams = viewSplit.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.height = iHeightPixel;
                        viewSplit.setLayoutParams(layoutParams);
                    }
                }
                break;
                case em_sync: {
                    // Sync rows draw name, status and percent, and icon. The icon is only set when
                    // IconBitmap is non-null, which stays true until the icon download for that
                    // row succeeds.
                    String strAppName = (String) map.get("AppName");
                    renderAppName(convertView, cViewHolder, strAppName);
                    renderStatus(convertView, cViewHolder, map);
                    Bitmap bitmapIcon = (Bitmap) map.get("IconBitmap");
                    renderSyncIcon(convertView, cViewHolder, bitmapIcon);
                }
                break;
                case em_exit: {
                    final RelativeLayout view = (RelativeLayout)cViewHolder.getView( convertView, R.id.id_layout_btn_image_text );
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        String strClassName = this.getClass().getSimpleName();
        // Page-end and page-start calls are paired under the class's simple name so the analytics
        // agent can time this screen.
        MobclickAgent.onPageEnd(strClassName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String strClassName = this.getClass().getSimpleName();
        MobclickAgent.onPageStart(strClassName);
        MobclickAgent.onResume(this);
    }

    /**
     * Only package additions are handled. The row is found through m_mapPackagenameSyncinfo, which
     * is filled when an APK download completes, so packages whose APK never finished here are
     * ignored.
     */
    @Override
    public void onAppInstalled(String strAction, String strPackageName) {
        if (strAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Map<String, Object> mapItem = m_mapPackagenameSyncinfo.get(strPackageName);
            // Packages not synced from this screen are ignored
            if (mapItem != null) {
                mapItem.put("Status", em_item_status.em_installed);
                m_adapterListSyncApp.notifyDataSetChanged();
                // Removing the entry after marking em_installed means a later add of the same
                // package does not touch the row again.
                m_mapPackagenameSyncinfo.remove(strPackageName);
            }
        } else if (strAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {

        } else if (strAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {

        }
    }

    /**
     * Handler message kinds; msg.what is read as an ordinal of this enum.
     */
    enum em_sync_msg {
        em_update_list_view
    }

    /**
     * Row states. Rows start at em_stop; startDownload moves them to em_syncing, or to em_pending
     * if the request is refused. An APK success sets em_ready, and an install broadcast sets
     * em_installed.
     */
    enum em_item_status {
        em_pause,
        em_stop,
        em_syncing,
        em_ready,
        em_installed,
        em_pending
    }

    /**
     * Adapter callback that inflates a fresh view for the row's type. Inflating with a null parent
     * means layout params come from the ListView later; an unmatched type returns null.
     */
    @Override
    public View generateConvertView(int position) {
        View viewGenerated = null;
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int iType = m_adapterListSyncApp.getItemViewType(position);
        em_item_type emItemType = em_item_type.values()[iType];
        switch (emItemType) {
            case em_split:
                viewGenerated = layoutInflater
                        .inflate(R.layout.list_item_settings_split_small,
                                null, false);
                break;
            case em_sync:
                viewGenerated = layoutInflater
                        .inflate(R.layout.list_item_sync_detail, null, false);
                break;
            case em_exit:
                viewGenerated = layoutInflater
                        .inflate(R.layout.list_item_settings_exit, null, false);
                break;
            default:
                break;
        }
        return viewGenerated;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is attached before the init calls, so rows added later by callbacks only
        // need notifyDataSetChanged.
        setContentView(R.layout.activity_sync_detail);
        //统计
        PushAgent.getInstance(this).onAppStart();
        m_listSyncApps = new ArrayList<Map<String, Object>>();
        m_mapListViewItemType = new HashMap<>();
        m_listViewSyncApp = (ListView) findViewById(R.id.id_list_view_sync_app);
        // The adapter shares the same row list and type map objects and is told how many view
        // types exist.
        m_adapterListSyncApp = new CViewAdapterMultipleItemType(
                m_listSyncApps, this, m_mapListViewItemType, em_item_type.values().length );
        m_listViewSyncApp.setAdapter(m_adapterListSyncApp);
        iniView();
        // The folders must be set before iniSyncMng, because the game-list callback that follows
        // the connection builds paths from them.
        iniSyncFolder();
        iniSyncMng();
        iniSyncAppItemEvent();
        iniTitle();
        iniCancelSync();
        iniMonitorService();

        StatisticsUtil.staticsMapInfo(this, StatisticsUtil.EVENT_ID_SYNCAPP, new HashMap<String, String>());
    }

    private void iniView() {
        m_layoutSyncDetail = (RelativeLayout)findViewById(R.id.id_layout_sync_detail);
        m_layoutNoData = (LinearLayout)findViewById(R.id.id_layout_empty);
    }

    /**
     * Binds the monitor service with BIND_AUTO_CREATE; the binding is released in onDestroy. The
     * Handler is created on the calling main thread, so its messages are handled there.
     */
    private void iniMonitorService() {
        Intent intent = new Intent( CSyncAppDetailActivity.this, CSyncMonitor.class );
        bindService(intent, m_syncMonitorConn, BIND_AUTO_CREATE);
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A msg.what outside the enum's range would throw ArrayIndexOutOfBoundsException
                // here.
                em_sync_msg emSyncMsg = em_sync_msg.values()[msg.what];
                switch (emSyncMsg) {
                }
            }
        };
    }

    private void clearSyncTemp() {
    }
    /**
     * Both callbacks are empty; the binding only keeps the monitor service alive while this
     * activity exists.
     */
    ServiceConnection m_syncMonitorConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private Handler m_handler;
    private ImageButton m_btnBackWard;
    private RelativeLayout m_layoutCancelSync;

    /**
     * The cancel control opens a yes/no dialog. Yes ends the session the same way a back press
     * does when nothing was listed.
     */
    private void iniCancelSync(){
        m_layoutCancelSync = (RelativeLayout)findViewById( R.id.id_layout_btn_image_text );
        m_layoutCancelSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog texts are read through the application context from x.app().
                final HintDialogFragment hintDialogFragment = HintDialogFragment.newInstance(
                        x.app().getString( R.string.sync_app_cancel_notice_title ),
                        x.app().getString( R.string.sync_app_cancel_notice_content ),
                        x.app().getString( R.string.sync_app_cancel_notice_yes ),
                        x.app().getString( R.string.sync_app_cancel_notice_no )
                );
                hintDialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
                    @Override
                    public void onFragmentYesInteraction(HintDialogFragment hintDialogFragment) {
                        // The client is disconnected before FileUtils.deleteFolderFile is called
                        // on the sync folder, then the activity finishes.
                        m_syncMng.disConnect();
                        FileUtils.deleteFolderFile(CSyncAppDataMng.getSyncFolder(), true);
                        CSyncAppDetailActivity.this.finish();
                        hintDialogFragment.dismiss();
                    }

                    @Override
                    public void onFragmentNoInteraction(HintDialogFragment hintDialogFragment) {
                        hintDialogFragment.dismiss();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                hintDialogFragment.show(CSyncAppDetailActivity.this.getFragmentManager(), hintDialogFragment.getClass().getSimpleName());
            }
        });
    }

    /**
     * The on-screen back button goes through onBackPressed, so both back paths share one rule.
     */
    private void iniTitle() {
        m_btnBackWard = (ImageButton)findViewById( R.id.id_btn_backward );
        m_textTitle = (TextView)findViewById( R.id.id_text_title );
        m_btnBackWard.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        m_textTitle.setText( R.string.sync_app_title );
    }

    /**
     * Reads the package name stored inside an APK file with getPackageArchiveInfo and reports
     * whether that package is already installed.
     */
    private boolean detectApkInstallation( Context context, String strApkPath ) {

        PackageManager pmManager = context.getPackageManager();
        // 检测应用是否安装 android.content.pm.PackageManager#GET_ACTIVITIES
        PackageInfo pInfo = pmManager.getPackageArchiveInfo(strApkPath, PackageManager.GET_ACTIVITIES);
        // 获取应用的详细信息
        ApplicationInfo aInfo = pInfo.applicationInfo;
        String sName = pInfo.packageName;
        return ApkUtil.checkAppInstalled(this, sName);
    }

    /**
     * When the last game list added rows, the task is only moved to the background so the
     * connection and any downloads continue. Otherwise the client is disconnected, the sync folder
     * deleted and the activity finished.
     */
    @Override
    public void onBackPressed(){
        if( m_bDataChanged ){
            moveTaskToBack(true);
        }else{
            m_syncMng.disConnect();
            FileUtils.deleteFolderFile(CSyncAppDataMng.getSyncFolder(), true);
            finish();
        }
    }

    /**
     * Registers for install events (removed in onDestroy) and handles taps on sync rows by their
     * current Status. Taps on rows that are syncing or pending do nothing.
     */
    private void iniSyncAppItemEvent() {
        App.getInstance().addAppInstallListener(this);
        m_listViewSyncApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int iType = m_adapterListSyncApp.getItemViewType(position);
                em_item_type emItemType = em_item_type.values()[iType];
                switch (emItemType) {
                    case em_exit:
                        break;
                    case em_sync: {
                        Map<String, Object> mapItem = (Map<String, Object>) m_adapterListSyncApp.getItem(position);
                        em_item_status emItemStatus = (em_item_status) mapItem.get("Status");
                        boolean bStatusChanged = false;
                        switch (emItemStatus) {
                            // em_stop: ask for the APK; the row becomes em_syncing or em_pending
                            // depending on whether ClientMng accepted.
                            case em_stop:
                                startDownload(mapItem);
                                bStatusChanged = true;
                                break;
                            // em_installed: launch the app by the PackageName stored when the APK
                            // finished downloading.
                            case em_installed: {
                                String strPackageName = (String) mapItem.get("PackageName");
                                ApkUtil.startAPP(CSyncAppDetailActivity.this.getBaseContext(), strPackageName);
                            }
                            break;
                            // em_ready: the package name is read from the downloaded APK. If it is
                            // already installed it is launched; otherwise the system installer is
                            // opened with the APK MIME type.
                            case em_ready: {
                                String strApkPackName =
                                        ApkUtil.getPackageName( CSyncAppDetailActivity.this, (String)mapItem.get("ApkPath") );
                                if ( ApkUtil.checkAppInstalled( CSyncAppDetailActivity.this, strApkPackName ) ) {
                                    ApkUtil.startAPP( CSyncAppDetailActivity.this, strApkPackName );
                                } else {
                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    it.setDataAndType(Uri.fromFile(new File((String) mapItem.get("ApkPath"))), "application/vnd.android.package-archive");
                                    // The request code is the ordinal of em_installation, i.e. 0,
                                    // which onActivityResult checks.
                                    startActivityForResult(it, em_activity_type.em_installation.ordinal());
                                }
                            }
                            break;
                            case em_syncing:
                                break;
                            default:
                                break;
                        }
                        // Only the em_stop branch changes Status synchronously, so just the tapped
                        // view is redrawn instead of notifying the whole adapter.
                        if (bStatusChanged) {
                            CViewHolder cViewHolder = CViewHolder.get(view);
                            renderStatus(view, cViewHolder, mapItem);
                        }
                    }
                    break;
                }
            }
        });
    }

    /**
     * Undoes what onCreate set up: the service binding, the install listener and the embedded web
     * server.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(m_syncMonitorConn);
        App.getInstance().removeAppInstallListener(this);
        m_obsaliaWebServer.stopWebServer();
    }

    enum em_activity_type {
        em_installation
    }
    /**
     * Matches the installer request by its ordinal request code before passing the result to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if( requestCode == em_activity_type.em_installation.ordinal() ) {
            switch (requestCode) {

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Tells the icon entry and the APK entry of the same row apart in m_mapDownfilesInfo.
     */
    enum em_sync_file_type {
        em_png,
        em_apk
    }

    /**
     * Bookkeeping for one file to pull from the PC. iFileSize is filled from the fdsFileSize event
     * for APKs only, and iDownloadFileSize is summed from step events. strFileName is relative to
     * its folder, and mapItemData is the row to update.
     */
    private class CDownloadFileInfo {
        long             iFileSize;
        long             iDownloadFileSize;
        String           strFileName;
        Map<String, Object> mapItemData;
        em_sync_file_type  emSyncFileType;
    }

    /**
     * Row kinds stored as ordinals: em_sync is 0, em_exit is 1, em_split is 2. In this screen only
     * em_sync rows are ever added.
     */
    enum em_item_type {
        em_sync,
        em_exit,
        em_split
    }

    /**
     * Paths are built by plain string concatenation of the external storage root and the
     * CSyncAppDataMng folder constants, so any separators come from those constants.
     */
    private void iniSyncFolder() {
        m_strPcPngFolder = new String();
        m_strPcApkFolder = new String();
        m_strPcPngFolder = Environment.getExternalStorageDirectory() + CSyncAppDataMng.m_strSyncFolder + CSyncAppDataMng.m_strSyncPcPngFolder;
        m_strPcApkFolder = Environment.getExternalStorageDirectory() + CSyncAppDataMng.m_strSyncFolder + CSyncAppDataMng.m_strSyncPcApkFolder;
    }

    /**
     * Started in iniSyncMng and stopped in onDestroy; onConnect asks it for the domain used in the
     * URLs uploaded to the PC.
     */
    private obsaliaWebServer m_obsaliaWebServer;
    /**
     * Starts the web server before connecting, so its domain is available once onConnect fires.
     * Then it creates the client, registers this activity for I/O and file events and connects
     * with 3000 as the third argument.
     */
    private void iniSyncMng() {
        final String strIp   = getIntent().getStringExtra( STR_ARG_PARAM_IP );
        final String strPort = getIntent().getStringExtra( STR_ARG_PARAM_PORT );
        final int iPort      = Integer.parseInt(strPort);
        m_obsaliaWebServer = new obsaliaWebServer(this);
        m_obsaliaWebServer.startWebServer();
        try {
            m_syncMng = new ClientMng();
            m_syncMng.setEvent( this, this );
            m_syncMng.connect( strIp, iPort, 3000 );
        } catch (IOException e) {
            // On IOException only the trace is printed; if ClientMng construction failed,
            // m_syncMng stays null, which startDownload, onConnect and the game-list Runnable test
            // for.
            e.printStackTrace();
        }
    }


    /**
     * Leaves the current image in place when bitmap is null.
     */
    public void renderSyncIcon( View convertView, CViewHolder cViewHolder, Bitmap bitmap ){
        if (cViewHolder != null) {
            ImageView imageView = (ImageView) cViewHolder.getView(convertView, R.id.id_image_list_item_sync_app_icon);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Percent must be an Integer in the row map; it is set to 0 when the row is created. A value
     * of 42 sets the bar to 42 and the text to "42%". Status selects the string resource.
     */
    public void renderStatus(View convertView, CViewHolder cViewHolder, Map<String, Object> mapItemData) {
        if(cViewHolder != null) {
            ProgressBar progressBar = (ProgressBar) cViewHolder.getView(convertView, R.id.id_progress_list_item_sync_app);
            TextView textViewStatus = (TextView) cViewHolder.getView(convertView, R.id.id_text_list_item_sync_app_status);
            TextView textViewPercent = (TextView) cViewHolder.getView(convertView, R.id.id_text_list_item_sync_app_percent);
            progressBar.setProgress((Integer) mapItemData.get("Percent"));
            String strTextPercent = ((Integer) mapItemData.get("Percent")).toString();
            strTextPercent = strTextPercent + "%";
            textViewPercent.setText(strTextPercent);
            em_item_status emItemStatus = (em_item_status) mapItemData.get("Status");
            switch (emItemStatus) {
                case em_ready:
                    textViewStatus.setText(getString(R.string.sync_app_ready));
                    break;
                case em_installed:
                    textViewStatus.setText(getString(R.string.sync_app_installed));
                    break;
                case em_pause:
                    textViewStatus.setText(getString(R.string.sync_app_pause));
                    break;
                case em_stop:
                    textViewStatus.setText(getString(R.string.sync_app_stop));
                    break;
                case em_syncing:
                    textViewStatus.setText(getString(R.string.sync_app_syncing));
                    break;
                case em_pending:
                    textViewStatus.setText(getString(R.string.sync_app_pending));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing when the holder, the view or the name TextView is missing.
     */
    public void renderAppName( View convertView, CViewHolder cViewHolder, String strAppName ){
        if (cViewHolder != null && convertView != null ) {
            TextView textViewAppName = (TextView) cViewHolder.getView(convertView, R.id.id_text_list_item_sync_app_name);
            if( textViewAppName != null ) {
                textViewAppName.setText(strAppName);
            }
        }
    }

    /**
     * Redraws one row's icon only if it is on screen. The child index is the adapter index plus
     * header count minus the first visible position, e.g. index 5, no headers, first visible 3
     * gives child 2. Off-screen rows get null and are skipped. The bitmap stays in the row map for
     * renderView to use later.
     */
    public void updateSyncIcon(Map<String, Object> mapItemData, ListView listView, CViewAdapter cViewAdapter) {
        int iIndex = cViewAdapter.getItemIndex(mapItemData);
        iIndex += m_listViewSyncApp.getHeaderViewsCount();
        int visiblePosition = listView.getFirstVisiblePosition();
        View convertView = listView.getChildAt(iIndex - visiblePosition);
        if (convertView != null) {
            CViewHolder cViewHolder = CViewHolder.get(convertView);
            Bitmap bitmap = (Bitmap)mapItemData.get("IconBitmap");
            renderSyncIcon( convertView, cViewHolder, bitmap );
        }
    }

    /**
     * Same visible-child lookup as updateSyncIcon, but redraws the status, percent and progress
     * bar.
     */
    public void updateProgress(Map<String, Object> mapItemData, ListView listView, CViewAdapter cViewAdapter) {
        int iIndex = cViewAdapter.getItemIndex(mapItemData);
        iIndex += m_listViewSyncApp.getHeaderViewsCount();
        int visiblePosition = listView.getFirstVisiblePosition();
        View convertView = listView.getChildAt(iIndex - visiblePosition);
        if (convertView != null) {
            CViewHolder cViewHolder = CViewHolder.get( convertView );
            renderStatus( convertView, cViewHolder, mapItemData );
        }
    }

    /**
     * File ids come from the map's size at insertion, so each listed game takes two consecutive
     * ids: icon n, then APK n+1. The first game gets 0 and 1, the second 2 and 3. These ids travel
     * to ClientMng and come back in onFileStatus.
     */
    private Map<Integer, CDownloadFileInfo> m_mapDownfilesInfo = new HashMap<>();
    // <PackageName, SyncItemInfo>
    private Map<String, Map<String, Object>> m_mapPackagenameSyncinfo = new HashMap<>();
    /**
     * Icon ids to icon names for the current game list only; cleared at the start of each
     * onRcvPcGameInfo.
     */
    private HashMap<Integer, String> m_mapPng = new HashMap<>();

    /**
     * Rows whose download request was refused; one is taken and retried each time an APK download
     * succeeds.
     */
    private Queue<Map<String, Object>> m_queueWaiting = new LinkedBlockingQueue<>();

    /**
     * Looks up the row's APK entry by ApkId and asks ClientMng to download it to the row's
     * ApkPath. Success marks em_syncing. Refusal, or a null client, queues the row and marks it
     * em_pending. Returns whether the request was accepted.
     */
    private boolean startDownload(Map<String, Object> mapItemData) {
        boolean bret = false;
        int iApkId = (Integer) mapItemData.get("ApkId");
        CDownloadFileInfo downloadFileInfo = m_mapDownfilesInfo.get( iApkId );
        if (m_syncMng != null) {
            bret = m_syncMng.DownPcFile(iApkId, downloadFileInfo.strFileName, (String)mapItemData.get("ApkPath") );
        }
        if( bret ){
            mapItemData.put( "Status", em_item_status.em_syncing );
        } else {
            // The queue is created without a capacity, so offer returns true.
            boolean bOffer = m_queueWaiting.offer(mapItemData);
            assert( bOffer );
            mapItemData.put("Status", em_item_status.em_pending);
        }
        return bret;
    }

    /**
     * On connOk this requests the PC game list, whose answer arrives in onRcvPcGameInfo, then
     * builds this device's app list with URLs on the embedded web server and uploads it. On
     * connErr a toast is posted to the UI thread.
     */
    @Override
    public void onConnect(CConfig.ConnStatus status) {
        switch (status) {
            case connOk: {
                if (m_syncMng != null) {
                    m_syncMng.DownPcGameInfoList();

                    CSyncAppDataMng syncAppDataMng = new CSyncAppDataMng(this);
                    ArrayList<CConfig.AppInfo> arrayListAppInfo = syncAppDataMng.generateSyncUrlList( syncAppDataMng.generateSyncAppDataList(), obsaliaWebServer.getDomain("") );
                    m_syncMng.UpAndrGameInfoList( arrayListAppInfo );
                }
            }
            break;
            case connErr: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.sync_app_connect_err), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * True when the last game list produced at least one row; read by onBackPressed and by the
     * Runnable that shows the list.
     */
    boolean m_bDataChanged;
    @Override
    public void onRcvPcGameInfo(ArrayList<STRU_PC_GameInfo> gameInfoList) {
        m_bDataChanged = false;
        m_mapPng.clear();
        // 列表的数据只在界面线程里加入
        final List<Map<String, Object>> listNewApps = new ArrayList<Map<String, Object>>();
        for( int i = 0; i < gameInfoList.size(); ++i ){
            STRU_PC_GameInfo gameInfo = gameInfoList.get( i );

            // A game is kept only if it is not installed here and both its APK and icon names
            // resolve inside their sync folders.
            if( gameInfo != null && !ApkUtil.checkAppInstalled(CSyncAppDetailActivity.this, gameInfo.sPackageName)
                    && isInsideFolder(m_strPcApkFolder, gameInfo.sApkName)
                    && isInsideFolder(m_strPcPngFolder, gameInfo.sPngName)){
                m_bDataChanged = true;
                {
                    Map<String, Object> mapItem = new HashMap<>();
                    mapItem.put("AppName", gameInfo.sLabel );
                    mapItem.put("ApkPath", m_strPcApkFolder + gameInfo.sApkName );
                    mapItem.put("IconBitmap", null );
                    mapItem.put("Percent", 0);
                    mapItem.put("Status", em_item_status.em_stop);
                    listNewApps.add(mapItem);

                    // The icon entry takes the next free id, then the APK entry takes the one
                    // after it, so ApkId minus 1 is the row's icon id.
                    int iSize = m_mapDownfilesInfo.size();
                    CDownloadFileInfo downloadPngInfo = new CDownloadFileInfo();
                    downloadPngInfo.iFileSize = 0L;
                    downloadPngInfo.iDownloadFileSize = 0L;
                    downloadPngInfo.mapItemData = mapItem;
                    downloadPngInfo.emSyncFileType = em_sync_file_type.em_png;
                    downloadPngInfo.strFileName = gameInfo.sPngName;
                    m_mapDownfilesInfo.put(iSize, downloadPngInfo);
                    m_mapPng.put(iSize, gameInfo.sPngName);

                    iSize = m_mapDownfilesInfo.size();
                    CDownloadFileInfo downloadApkInfo = new CDownloadFileInfo();
                    downloadApkInfo.iFileSize = 0L;
                    downloadApkInfo.iDownloadFileSize = 0L;
                    downloadApkInfo.mapItemData = mapItem;
                    downloadApkInfo.emSyncFileType = em_sync_file_type.em_apk;
                    downloadApkInfo.strFileName = gameInfo.sApkName;
                    m_mapDownfilesInfo.put(iSize, downloadApkInfo);
                    // ApkId is the key startDownload uses to find the APK entry.
                    mapItem.put("ApkId", iSize);
                }
            }
        }

        // Row list and type map are only changed here on the UI thread, in line with the adapter
        // reading them there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Map<String, Object> mapItem : listNewApps) {
                    m_listSyncApps.add(mapItem);
                    m_mapListViewItemType.put(mapItem, em_item_type.em_sync.ordinal());
                }
                // The empty-state layout is swapped for the list only when rows were added.
                if( m_bDataChanged ) {
                    m_layoutSyncDetail.setVisibility(View.VISIBLE);
                    m_layoutNoData.setVisibility(View.GONE);
                    m_adapterListSyncApp.updateItemTypeMap(m_mapListViewItemType);
                    m_adapterListSyncApp.notifyDataSetChanged();
                }
                if (m_syncMng != null) {
                    // 	顺序下载Png文件
                    m_syncMng.DownPcPngFile(m_mapPng, m_strPcPngFolder);
                }
            }
        });
    }

    /**
     * Routes a ClientMng file event by id; ids not in m_mapDownfilesInfo are ignored. Each call
     * builds its own CDownloadStatus, so every posted Runnable keeps its own value.
     */
    @Override
    public void onFileStatus(int fileId, CConfig.FileDownStatus status, int value) {
        CDownloadStatus downloadStatus = new CDownloadStatus();
        CDownloadFileInfo downloadInfo = m_mapDownfilesInfo.get( fileId );
        if( downloadInfo == null ) {
        } else {
            downloadStatus.cDownloadFileInfo = downloadInfo;
            downloadStatus.iStepValue = value;
            switch( status ) {
                // For fdsFileSize, value is the total size; only APK entries record it, as it is
                // the divisor for their progress.
                case fdsFileSize:
                {
                    switch( downloadInfo.emSyncFileType )
                    {
                        case em_png:
                        {

                        }
                        break;
                        case em_apk:
                        {
                            downloadInfo.iFileSize = value;
                        }
                        break;
                    }
                }
                break;
                // For fdsFileStep, value is the number of bytes just received; only APK steps
                // update the view.
                case fdsFileStep:
                {
                    switch( downloadInfo.emSyncFileType )
                    {
                        case em_png:
                        {
                        }
                        break;
                        case em_apk:
                        {
                            runOnUiThread(new CUpdateListItemApk( downloadStatus ));
                        }
                        break;
                    }
                }
                break;
                // For fdsFileDownSucc, icon completion loads the bitmap, and APK completion makes
                // the row ready and starts the next queued row.
                case fdsFileDownSucc: {
                    switch( downloadInfo.emSyncFileType )
                    {
                        case em_png:
                        {
                            runOnUiThread(new CUpdateListItemPngSuccess( downloadStatus ));
                        }
                        break;
                        case em_apk:
                        {
                            runOnUiThread(new CUpdateListItemApkSuccess( downloadStatus ));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the target must start with the base plus a
     * separator. With base "/base/apk/", "game.apk" passes, while "../png/x.apk" resolves to
     * "/base/png/x.apk" and fails. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String strFolder, String strFileName) {
        try {
            String strBase = new File(strFolder).getCanonicalPath();
            String strTarget = new File(strFolder + strFileName).getCanonicalPath();
            return strTarget.startsWith(strBase + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes an image file into a Bitmap; the result is null if the file cannot be opened or its
     * bytes are not a decodable image.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Base Runnable holding one event's status; the subclasses are posted with runOnUiThread, so
     * they touch rows and views only on the main thread.
     */
    class CUpdateListViewItem implements Runnable
    {
        CDownloadStatus m_downloadStatus;
        public CUpdateListViewItem( CDownloadStatus cDownloadStatus ){
            m_downloadStatus = cDownloadStatus;
        }
        @Override
        public void run() {}
    }

    /**
     * Holds an icon event's status but draws nothing.
     */
    class CUpdateListItemPng extends  CUpdateListViewItem{
        public CUpdateListItemPng( CDownloadStatus cDownloadStatus ) {
            super(cDownloadStatus);
        }

        @Override
        public void run() {
        }
    }
    /**
     * Loads the finished icon from the icon folder into the row map, then redraws it if the row is
     * visible.
     */
    class CUpdateListItemPngSuccess extends  CUpdateListViewItem {
        public CUpdateListItemPngSuccess( CDownloadStatus cDownloadStatus ) {
            super(cDownloadStatus);
        }

        @Override
        public void run() {
            String strIconPath = m_strPcPngFolder + m_downloadStatus.cDownloadFileInfo.strFileName;
            Bitmap bitmap = getLoacalBitmap(strIconPath);
            m_downloadStatus.cDownloadFileInfo.mapItemData.put("IconBitmap", bitmap);
            updateSyncIcon( m_downloadStatus.cDownloadFileInfo.mapItemData, m_listViewSyncApp, m_adapterListSyncApp );
        }
    }
    /**
     * Reads the package name from the downloaded APK, sets Percent 100 and em_ready, and registers
     * the row under that package so onAppInstalled can find it.
     */
    class CUpdateListItemApkSuccess extends  CUpdateListViewItem {
        public CUpdateListItemApkSuccess( CDownloadStatus cDownloadStatus ) {
            super(cDownloadStatus);
        }

        @Override
        public void run() {
            String strPkgName = ApkUtil.getUnInstallApkPackageName(CSyncAppDetailActivity.this, (String)m_downloadStatus.cDownloadFileInfo.mapItemData.get("ApkPath") );
            m_downloadStatus.cDownloadFileInfo.mapItemData.put("PackageName", strPkgName);
            m_downloadStatus.cDownloadFileInfo.mapItemData.put("Percent", 100);
            m_downloadStatus.cDownloadFileInfo.mapItemData.put("Status", em_item_status.em_ready);
            m_mapPackagenameSyncinfo.put( strPkgName, m_downloadStatus.cDownloadFileInfo.mapItemData );

            // Each finished APK releases at most one queued row.
            Map<String, Object> waitingInfo = m_queueWaiting.poll();
            if( waitingInfo != null ){
                startDownload( waitingInfo );
            }
            updateProgress( m_downloadStatus.cDownloadFileInfo.mapItemData, m_listViewSyncApp, m_adapterListSyncApp );
        }
    }
    /**
     * Adds this step to the downloaded total and converts it to a truncated percent: 2,500,000 of
     * 10,000,000 bytes gives 0.25, stored as 25. The sum is only changed on the UI thread.
     */
    class CUpdateListItemApk extends  CUpdateListViewItem{
        public CUpdateListItemApk( CDownloadStatus cDownloadStatus ) {
            super(cDownloadStatus);
        }

        @Override
        public void run() {
            m_downloadStatus.cDownloadFileInfo.iDownloadFileSize += m_downloadStatus.iStepValue;
            float fDownProgress = Float.valueOf(m_downloadStatus.cDownloadFileInfo.iDownloadFileSize);
            float fFileSize = Float.valueOf(m_downloadStatus.cDownloadFileInfo.iFileSize);
            float fPercent = fDownProgress / fFileSize;
            int iPercent = (int) ( 100 * fPercent );
            m_downloadStatus.cDownloadFileInfo.mapItemData.put("Percent", iPercent );
            updateProgress( m_downloadStatus.cDownloadFileInfo.mapItemData, m_listViewSyncApp, m_adapterListSyncApp );
        }
    }

    /**
     * One event's file entry paired with its value: a step size for progress events.
     */
    private class CDownloadStatus{
        CDownloadFileInfo cDownloadFileInfo;
        int iStepValue;
    }

}
