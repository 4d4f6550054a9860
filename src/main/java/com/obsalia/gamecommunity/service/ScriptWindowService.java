/*
 * Keeps a floating script window in step with a game. A caller builds the start intent with
 * newInstance, onStartCommand stores the game package, file names and Lua function name, and a
 * timer polls every 500 ms. On each poll, a locked screen removes both windows, and a running game
 * with no window showing posts creation of the float window. Window changes are posted through a
 * handler created with the service, so they run on the main thread rather than the timer thread.
 */
package com.obsalia.gamecommunity.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.utils.RootUtils;
import com.obsalia.gamecommunity.utils.ScriptWindowManager;
import com.obsalia.gamecommunity.utils.script.LuaFuncObj;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.util.LogUtil;

public class ScriptWindowService extends Service {
	/**
	 * Set by newInstance because the list travels outside the intent; it is static, so a later
	 * newInstance call also replaces the list the running timer uses.
	 */
	private static List<LuaFuncObj> mLuaFuncObjs;
	private Timer timer;
	private Handler handler = new Handler();
	private String packageName;
	private String fileName;
	private String logFileName;
	private String luaFuncName;

	public static Intent newInstance(Context context, String packageName, String fileName, String logFileName, String luaFuncName, List<LuaFuncObj> luaFuncObjs) {
		ScriptWindowService.mLuaFuncObjs = luaFuncObjs;
		Intent intent = new Intent(context, ScriptWindowService.class);
		intent.putExtra("packageName", packageName);
		intent.putExtra("fileName", fileName);
		intent.putExtra("logFileName", logFileName);
		intent.putExtra("luaFuncName", luaFuncName);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			//取得传递过来的参数
			packageName = intent.getStringExtra("packageName");
			fileName = intent.getStringExtra("fileName");
			logFileName = intent.getStringExtra("logFileName");
			luaFuncName = intent.getStringExtra("luaFuncName");
			printLog("packageName:" + packageName + "\n" + "fileName:" +
					fileName + "\nlogFileName:" + logFileName + "\nluaFuncName:" + luaFuncName);
			// Only the first start creates the timer; later starts just overwrite the stored
			// extras, which the running task reads on its next tick.
			if (timer == null) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);//500毫秒执行一次
			}
		} catch (Exception e) {
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void printLog(String str) {
		LogUtil.d(str);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		printLog("service被终止的同时也停止定时器");
		try {
			timer.cancel();
			timer = null;
			ScriptWindowManager.removeFloatWindow(this);
		} catch (Exception e) {
		}
	}

	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// The lock check comes first, so a locked screen removes the windows even while the
			// game is running.
			if (isLock()) {
				handler.post(new Runnable() {
					public void run() {
						printLog("锁屏");
						ScriptWindowManager.removeBigWindow(App.getInstance());
						ScriptWindowManager.removeFloatWindow(App.getInstance());
					}
				});
			} else if (isRunGame() && !ScriptWindowManager.isWindowShowing()) {
				handler.post(new Runnable() {
					public void run() {
						printLog("游戏在运行，并且，没有悬浮窗");
						ScriptWindowManager.createFloatScriptWindow(App.getInstance(), fileName, logFileName, packageName, luaFuncName, mLuaFuncObjs);
					}
				});
			} else {
				printLog("其他情况");
			}
		}
	}

	/**
	 * 是否运行游戏
	 */
	private boolean isRunGame() {
		boolean flag = false;
		try {
			String runningProcess = RootUtils.getCurrentProcessName(App.getInstance());
			// True when the current process is the game's own, or is unknown ("").
			if (runningProcess.isEmpty() || packageName.equals(runningProcess)) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed process lookup counts as the game running, in the same way as an unknown
			// process.
			flag = true;
		}
		return flag;
	}

	/**
	 * 锁屏状态
	 */
	private boolean isLock() {
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

}
