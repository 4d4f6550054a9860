/*
 * Builds a floating panel that lists the callable functions of a Lua script and lets the user pick
 * one and start it. The constructor either reuses a function list handed in or loads the script
 * through GameTool and reads its functions, then binds the list to ScriptAdapter. Tapping a row
 * moves the selection index, which the adapter uses to highlight that row. The state button
 * removes the panel, enables the selected function, starts ScriptWindowService with it and
 * launches the game by package if it is not in front. The close button does the same swap only
 * when the game is in front; otherwise it stops the service and unloads the script.
 */
package com.obsalia.gamecommunity.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.service.ScriptWindowService;
import com.obsalia.gamecommunity.utils.FileUtils;
import com.obsalia.gamecommunity.utils.RootUtils;
import com.obsalia.gamecommunity.utils.ScriptWindowManager;
import com.obsalia.gamecommunity.utils.script.GameTool;
import com.obsalia.gamecommunity.utils.script.LuaFuncObj;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 大悬浮窗
 */
public class BigWindowScriptView extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    /**
     * These are static, so every construction overwrites them with this layout's declared width
     * and height. A size set in XML is read in pixels, while match_parent or wrap_content come
     * back as the negative LayoutParams constants.
     */
    public static int viewWidth;
    public static int viewHeight;

    private String mFileName;
    private String mLogFileName;
    private String mPackageName;

    /**
     * Index into mLuaFuncObjs of the chosen function. It starts at 0, and the constructor never
     * returns with the list empty, so get(mSelectScriptPosition) has an element to return.
     */
    private int mSelectScriptPosition = 0;

    private List<LuaFuncObj> mLuaFuncObjs = new ArrayList<>();
    private boolean isFirst = true;

    private ListView scriptLv;
    private ScriptAdapter mScriptAdapter;

    /**
     * A non-null luaFuncs is kept as the same list object. If it is empty the script is still
     * loaded, because the load branch tests only the size.
     */
    public BigWindowScriptView(Context context, final String fileName, final String logFileName, String packageName, List<LuaFuncObj> luaFuncs) {
        super(context);
        mContext = context;
        mFileName = fileName;
        mLogFileName = logFileName;
        mPackageName = packageName;
        if (luaFuncs != null) {
            mLuaFuncObjs = luaFuncs;
            isFirst = false;
        }

        LayoutInflater.from(context).inflate(R.layout.window_bit_script_view, this);
        View view = findViewById(R.id.big_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        ImageView closeIv = (ImageView) findViewById(R.id.closeIv);
        RelativeLayout stateRl = (RelativeLayout) findViewById(R.id.stateRl);
        scriptLv = (ListView) findViewById(R.id.scriptLv);

        closeIv.setOnClickListener(this);
        stateRl.setOnClickListener(this);

        printLog("fileName:" + fileName + "\nlogFileName:" + logFileName);

        if (mLuaFuncObjs.size() <= 0) {
            // 加载lua文件
            boolean isLoad = GameTool.loadLuaFile(mLogFileName, mFileName, 2);
            // On failure the constructor throws: createBigWindow's catch then adds no window.
            if (!isLoad) {
                printLog("加载Lua文件出错");
                Toast.makeText(context, "加载脚本文件出现错误！", Toast.LENGTH_SHORT).show();
                throw new IllegalStateException("加载Lua文件出错");
            }
            // 获取执行函数列表
            mLuaFuncObjs = GameTool.getLuaFuncs();
            // 检测是否有执行方法
            if (mLuaFuncObjs.size() <= 0) {
                // Same exit as a failed load: no window is added.
                printLog("脚本无具体执行方法！");
                Toast.makeText(context, "脚本无具体执行方法！", Toast.LENGTH_SHORT).show();
                throw new IllegalStateException("脚本无具体执行方法！");
            }

            printLog("执行LoadLua完成");
        }

        // The adapter gets the same list object, not a copy, along with the current selection (0
        // on a new panel).
        mScriptAdapter = new ScriptAdapter(mLuaFuncObjs, context, mSelectScriptPosition);
        scriptLv.setAdapter(mScriptAdapter);

        scriptLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored here for the buttons and pushed to the adapter so the
                // list redraws with the new row highlighted.
                mSelectScriptPosition = position;
                mScriptAdapter.setData(mLuaFuncObjs, mSelectScriptPosition);
            }
        });
    }

    private void printLog(String msg) {
        if (x.isDebug()) {
            LogUtil.d(msg);
        }
    }

    /**
     * 开启悬浮窗服务
     */
    private void startWindowService() {
        // Hands the service the package, both file names, the selected function's name and the
        // whole function list.
        Intent intent = ScriptWindowService.newInstance(mContext, mPackageName, mFileName, mLogFileName, mLuaFuncObjs.get(mSelectScriptPosition).luaFuncName, mLuaFuncObjs);
        mContext.startService(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeIv:
                // With the game in front, the panel is swapped for the service. Otherwise the
                // service is stopped, the script unloaded and the panel removed.
                if (isRunGame()) {
                    ScriptWindowManager.removeBigWindow(mContext);
                    startWindowService();
                } else {
                    mContext.stopService(new Intent(mContext, ScriptWindowService.class));
                    GameTool.unloadLuaFile();
                    ScriptWindowManager.removeBigWindow(mContext);
                }

                break;
            case R.id.stateRl:
                // The panel goes first, then the chosen function is switched on before the service
                // starts with it. The game is launched only if another process is in front.
                ScriptWindowManager.removeBigWindow(mContext);
                GameTool.enableLuaFunc(mLuaFuncObjs.get(mSelectScriptPosition).luaFuncName, true);
                startWindowService();

                if (!isRunGame()) {
                    FileUtils.LaunchApp(mContext, mPackageName);
                }

                break;
        }
    }

    private boolean isRunGame() {
        // The process in front must be the game's own, by its package name; an unknown one ("")
        // counts as the game, as before.
        String processName = RootUtils.getCurrentProcessName(mContext);
        return processName.isEmpty() || mPackageName.equals(processName);
    }

    /**
     * Holds its own references to the list and the selected index. setData replaces both and calls
     * notifyDataSetChanged so ListView asks getView again for the visible rows.
     */
    private class ScriptAdapter extends BaseAdapter {
        private List<LuaFuncObj> mLuaFuncObjs = new ArrayList<>();
        private Context mContext;
        private int mSelectPosition = 0;

        ScriptAdapter(List<LuaFuncObj> luaFuncObjs, Context context, int selectPosition) {
            mLuaFuncObjs = luaFuncObjs;
            mContext = context;
            mSelectPosition = selectPosition;
        }

        void setData(List<LuaFuncObj> luaFuncObjs, int selectPosition) {
            mLuaFuncObjs = luaFuncObjs;
            mSelectPosition = selectPosition;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLuaFuncObjs.size();
        }

        @Override
        public LuaFuncObj getItem(int position) {
            return mLuaFuncObjs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LuaFuncObj obj = getItem(position);

            // A new row is inflated only when ListView offers none to reuse. Its looked-up views
            // are kept in the tag so later reuse skips findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_script_for_window, null);
                holder = new ViewHolder();
                holder.selectIv = (ImageView) convertView.findViewById(R.id.selectIv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameTv.setText(obj.luaFuncDesc);
            // Both branches set the colour and background, because a reused row may still carry
            // the selected look from another position.
            if (position == mSelectPosition) {
                holder.nameTv.setTextColor(mContext.getResources().getColor(R.color.main_tab_select));
                holder.selectIv.setBackgroundResource(R.drawable.icon_script_selected_click);
            } else {
                holder.nameTv.setTextColor(mContext.getResources().getColor(R.color.color_gray_252525));
                holder.selectIv.setBackgroundResource(R.drawable.icon_script_selected_normal);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameTv;
            ImageView selectIv;
        }
    }
}
