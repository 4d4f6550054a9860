package com.obsalia.gamecommunity.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.service.ScriptWindowService;
import com.obsalia.gamecommunity.utils.ScriptWindowManager;
import com.obsalia.gamecommunity.utils.script.LuaFuncObj;

import java.util.List;

/**
 * 小悬浮窗：可拖动，点一下（没有拖动）关掉悬浮窗服务并打开大悬浮窗选择脚本功能。
 */
public class FloatWindowScriptView extends LinearLayout {

    /**
     * 状态栏高度，以及小悬浮窗的宽高（取自布局里的固定尺寸），构造时设置。
     */
    public static int statusBarHeight;
    public static int viewWidth;
    public static int viewHeight;

    private Context mContext;
    private String mFileName;
    private String mLogFileName;
    private String mPackageName;
    private List<LuaFuncObj> mLuaFuncObjs;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private int mTouchSlop;

    // 手指按下时在悬浮窗内的坐标
    private float xInView;
    private float yInView;
    // 手指按下时在屏幕上的坐标
    private float xDownInScreen;
    private float yDownInScreen;
    private boolean isDragging;

    public FloatWindowScriptView(Context context, String fileName, String logFileName, String packageName, String luaFuncName, List<LuaFuncObj> luaFuncObjs) {
        super(context);
        mContext = context;
        mFileName = fileName;
        mLogFileName = logFileName;
        mPackageName = packageName;
        mLuaFuncObjs = luaFuncObjs;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        LayoutInflater.from(context).inflate(R.layout.window_float_script_view, this);
        View view = findViewById(R.id.float_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && (Math.abs(event.getRawX() - xDownInScreen) > mTouchSlop
                        || Math.abs(event.getRawY() - yDownInScreen) > mTouchSlop)) {
                    isDragging = true;
                }
                if (isDragging) {
                    updateViewPosition(event.getRawX(), event.getRawY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isDragging) {
                    openBigWindow();
                }
                break;
        }
        return true;
    }

    /**
     * 按手指在屏幕上的位置移动悬浮窗（y值从状态栏下方算起）。
     */
    private void updateViewPosition(float xInScreen, float yInScreen) {
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - statusBarHeight - yInView);
        mWindowManager.updateViewLayout(this, mParams);
    }

    /**
     * 停掉悬浮窗服务（不再轮询显示小悬浮窗），移除小悬浮窗，用同一份函数列表打开大悬浮窗。
     */
    private void openBigWindow() {
        mContext.stopService(new Intent(mContext, ScriptWindowService.class));
        ScriptWindowManager.removeFloatWindow(mContext);
        ScriptWindowManager.createBigWindow(mContext, mFileName, mLogFileName, mPackageName, mLuaFuncObjs);
    }
}
