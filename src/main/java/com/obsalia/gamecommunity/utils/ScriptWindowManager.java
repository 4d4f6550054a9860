/*
 * Shows and hides two overlay windows for running a script: a small floating view and a larger
 * centred one. Each view is held in a static field along with its own layout params. The create
 * methods build the view only when its field is null and build the params only on first use. They
 * then add the view through a WindowManager cached from the first context passed in. The remove
 * methods take the view off screen and clear the field, so the next create builds a new view that
 * reuses the kept params. Any exception while creating clears the view field and stops
 * ScriptWindowService.
 */
package com.obsalia.gamecommunity.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.service.ScriptWindowService;
import com.obsalia.gamecommunity.ui.view.BigWindowScriptView;
import com.obsalia.gamecommunity.ui.view.FloatWindowScriptView;
import com.obsalia.gamecommunity.utils.script.LuaFuncObj;

import java.util.List;

public class ScriptWindowManager {

	private static FloatWindowScriptView sFloatWindowScriptView;

	private static BigWindowScriptView sBigWindowScriptView;

	/**
	 * Filled on the first call to getWindowManager and reused for every later add and remove,
	 * whatever context those later calls pass.
	 */
	private static WindowManager mWindowManager;

	private static WindowManager.LayoutParams sFloatLayoutParams;

	private static WindowManager.LayoutParams sBigLayoutParams;

	/**
	 * 获取WindowManager，首次调用时创建。
	 * 
	 * @param context
	 *            必须为应用程序的Context.
	 */
	private static WindowManager getWindowManager(Context context) {
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}
		return mWindowManager;
	}

	/**
	 * Reports only whether the small window's view field is set; the big window is not consulted.
	 */
	public static boolean isWindowShowing() {
		return sFloatWindowScriptView != null;
	}

	/**
	 * 创建一个小悬浮窗。初始位置为屏幕左上角状态栏下方
	 * 
	 * @param context
	 *            必须为应用程序的Context.
	 */
	@SuppressLint("NewApi")
	public static void createFloatScriptWindow(Context context,String fileName,String logFileName,String packageName,String luaFuncName,List<LuaFuncObj> luaFuncObjs) {
        try{
		WindowManager windowManager = getWindowManager(context);
		// Pairs with removeFloatWindow. A second create with no remove in between reaches addView
		// with a view that is already attached; WindowManager rejects that with an exception,
		// which lands in the catch below.
		if (sFloatWindowScriptView == null) {
			sFloatWindowScriptView = new FloatWindowScriptView(context,fileName,logFileName,packageName,luaFuncName,luaFuncObjs);
			// Built once per process and kept after the view is removed, so a recreated small
			// window gets the same params object, with any changes made to it carrying over.
			if (sFloatLayoutParams == null) {
				sFloatLayoutParams = new WindowManager.LayoutParams();
				sFloatLayoutParams.x = 0;
				sFloatLayoutParams.y = FloatWindowScriptView.statusBarHeight;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					sFloatLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				} else {
					sFloatLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				}
				sFloatLayoutParams.format = PixelFormat.RGBA_8888;
				sFloatLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				sFloatLayoutParams.width = FloatWindowScriptView.viewWidth;
				sFloatLayoutParams.height = FloatWindowScriptView.viewHeight;
				// Not touch-modal and not focusable, so touches outside the small window and key
				// events go to whatever is behind it.
				sFloatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			}
		}
		// The view gets the same shared params object that is passed to addView on the next line.
		sFloatWindowScriptView.setParams(sFloatLayoutParams);
		windowManager.addView(sFloatWindowScriptView, sFloatLayoutParams);
        }catch (Exception e){
             e.printStackTrace();
             // Clearing the field makes the next call build a new view instead of reusing one that
             // never got attached.
             sFloatWindowScriptView = null;
             Intent intent = new Intent(context,ScriptWindowService.class);
             context.stopService(intent);
        }

	}

	/**
	 * 将小悬浮窗从屏幕上移除。
	 * 
	 * @param context
	 *            必须为应用程序的Context.
	 */
	public static void removeFloatWindow(Context context) {
		if (sFloatWindowScriptView != null) {
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(sFloatWindowScriptView);
			sFloatWindowScriptView = null;
		}
	}

	/**
	 * 创建一个大悬浮窗。位置为屏幕正中间
	 * 
	 * @param context
	 *            必须为应用程序的Context.
	 */
	@SuppressLint("NewApi")
	public static void createBigWindow(Context context,String fileName,String logFileName,String packageName,List<LuaFuncObj> luaFuncObjs) {
		try{
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		if (sBigWindowScriptView == null) {
			sBigWindowScriptView = new BigWindowScriptView(context,fileName,logFileName,packageName,luaFuncObjs);
			if (sBigLayoutParams == null) {
				sBigLayoutParams = new WindowManager.LayoutParams();
				// Centred using the screen size at first creation only. For example, a 1080x1920
				// screen and a 600x800 view give x = 540 - 300 = 240 and y = 960 - 400 = 560, and
				// later big windows reuse these values.
				sBigLayoutParams.x = screenWidth / 2
						- BigWindowScriptView.viewWidth / 2;
				sBigLayoutParams.y = screenHeight / 2
						- BigWindowScriptView.viewHeight / 2;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					sBigLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				} else {
					sBigLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				}
				sBigLayoutParams.format = PixelFormat.RGBA_8888;
				sBigLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				sBigLayoutParams.width = BigWindowScriptView.viewWidth;
				// No flags are set here, unlike the small window, so the big window keeps the
				// default focus and touch handling.
				sBigLayoutParams.height = BigWindowScriptView.viewHeight;
			}
		}
		windowManager.addView(sBigWindowScriptView, sBigLayoutParams);
		}catch (Exception e){
			e.printStackTrace();
			sBigWindowScriptView = null;
			stopScriptService();
		}
	}

	/**
	 * Stops the service through the application instance rather than a caller's context, so
	 * callers need not pass one.
	 */
	private static void stopScriptService(){
		Intent intent = new Intent(App.getInstance(), ScriptWindowService.class);
		App.getInstance().stopService(intent);
	}

	/**
	 * 将大悬浮窗从屏幕上移除。
	 * 
	 * @param context
	 *            必须为应用程序的Context.
	 */
	public static void removeBigWindow(Context context) {
		if (sBigWindowScriptView != null) {
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(sBigWindowScriptView);
			sBigWindowScriptView = null;
		}
	}

}
