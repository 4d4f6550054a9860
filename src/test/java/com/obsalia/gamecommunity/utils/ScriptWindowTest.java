/*
 * Robolectric tests of the game-script overlay: ScriptWindowManager.createBigWindow adds a picker
 * window listing a Lua file's functions, the picker's start button enables the chosen function
 * through ShadowGameTool, starts ScriptWindowService and launches the game if it is not in front.
 * The service's timer then adds or removes the small FloatWindowScriptView according to the
 * foreground process and the keyguard state. setUp clears ScriptWindowManager's static window
 * state, writes a two-function Lua file, installs a fake game with a launcher activity and puts
 * the launcher in front. Windows are inspected through the shadow window manager's view list, and
 * tearDown destroys any running service and removes both windows so the next test starts with
 * none.
 */
package com.obsalia.gamecommunity.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.service.ScriptWindowService;
import com.obsalia.gamecommunity.stubs.ShadowGameTool;
import com.obsalia.gamecommunity.ui.view.BigWindowScriptView;
import com.obsalia.gamecommunity.ui.view.FloatWindowScriptView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2-5 of the game scripts: the picker's start and close buttons, the script service that keeps
 * the small window over the game, and the small window's drag and tap. Starts from the picker as
 * ScriptWindowManager.createBigWindow opens it, on a Lua file with two functions.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptWindowTest {

    /**
     * The fake game's package, registered in setUp and matched against the foreground process
     * name.
     */
    private static final String GAME = "com.example.game";

    private Application app;
    private File luaFile;
    /**
     * Set only by runStartedService; tests that destroy the service themselves null it so tearDown
     * does not destroy it twice.
     */
    private ServiceController<ScriptWindowService> service;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // a new process: ScriptWindowManager's statics keep the first test's WindowManager and the
        // small window's dragged position
        for (String name : new String[]{"mWindowManager", "sFloatLayoutParams", "sBigLayoutParams"}) {
            Field field = ScriptWindowManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are private statics, so reflection sets each back to null.
            field.set(null, null);
        }
        // Each function is preceded by a comment line; the tests expect that comment as the row
        // label and autoFight then autoGather as the function order.
        luaFile = writeFile("fight.lua", "-- 自动打怪\nfunction autoFight()\nend\n\n-- 自动采集\nfunction autoGather()\nend\n");
        // the game is installed, with a launcher screen
        ComponentName main = new ComponentName(GAME, GAME + ".MainActivity");
        // The MAIN/LAUNCHER filter lets a launch intent for GAME resolve to its MainActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // The launcher starts in front, so the game is not in front until a test says so.
        setForeground("com.android.launcher");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        ScriptWindowManager.removeBigWindow(app);
        ScriptWindowManager.removeFloatWindow(app);
    }

    private File writeFile(String name, String text) throws IOException {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** The app in front, as RootUtils reads it. */
    private void setForeground(String processName) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = processName;
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // setProcesses replaces the whole list, so exactly one process is reported in the
        // foreground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private void setLocked(boolean locked) {
        // The keyguard shadow reports restricted input mode as set here, which the code reads as a
        // locked screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
    }

    private List<View> windows() {
        // Every view currently added through the window manager, pickers and small windows alike.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private <T extends View> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : windows()) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    private BigWindowScriptView picker() {
        List<BigWindowScriptView> pickers = windows(BigWindowScriptView.class);
        // Exactly one picker must be showing.
        assertEquals(1, pickers.size());
        BigWindowScriptView picker = pickers.get(0);
        // lay the rows out, as the window would
        picker.measure(View.MeasureSpec.makeMeasureSpec(BigWindowScriptView.viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(BigWindowScriptView.viewHeight, View.MeasureSpec.EXACTLY));
        // Without measure and layout to the picker's fixed size, the ListView creates no child
        // rows and getChildAt would find nothing.
        picker.layout(0, 0, BigWindowScriptView.viewWidth, BigWindowScriptView.viewHeight);
        return picker;
    }

    private void openPicker() {
        // The log path is the script path plus ".log"; the tests compare the service extras with
        // both.
        ScriptWindowManager.createBigWindow(app, luaFile.getPath(), luaFile.getPath() + ".log", GAME, null);
    }

    /** Starts the service with the intent the picker started it with. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScriptWindowService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 are passed to onStartCommand.
        service = Robolectric.buildService(ScriptWindowService.class, started).create().startCommand(0, 1);
    }

    /** Lets the service's 500 ms timer tick (a real thread) and runs what it posts, until done. */
    private void waitFor(int floatWindows) throws InterruptedException {
        // A 10-second real-time deadline; each round sleeps 50 ms so the timer thread can tick,
        // then runs what it posted.
        long end = System.currentTimeMillis() + 10000;
        while (windows(FloatWindowScriptView.class).size() != floatWindows && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(floatWindows, windows(FloatWindowScriptView.class).size());
    }

    /** More ticks of the timer, then what they posted. */
    private static void moreTicks() throws InterruptedException {
        // 1200 ms spans at least two ticks of a 500 ms timer.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A freshly obtained event has no offset, so the view coordinates given here are also its
        // raw screen coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void startEnablesTheChosenFunctionStartsTheServiceAndLaunchesTheGame() {
        openPicker();
        BigWindowScriptView picker = picker();
        picker.findViewById(R.id.stateRl).performClick();

        // the first function is the one chosen when no row was tapped
        assertTrue(windows().isEmpty());
        assertEquals("autoFight", ShadowGameTool.getEnabledFunc());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GAME, started.getStringExtra("packageName"));
        assertEquals(luaFile.getPath(), started.getStringExtra("fileName"));
        assertEquals(luaFile.getPath() + ".log", started.getStringExtra("logFileName"));
        assertEquals("autoFight", started.getStringExtra("luaFuncName"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(GAME + ".MainActivity", launched.getComponent().getClassName());
        // NEW_TASK is needed because the game is started from a non-activity context.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // with the game already in front it is not launched again
        setForeground(GAME);
        openPicker();
        picker().findViewById(R.id.stateRl).performClick();
        assertEquals(GAME, shadowOf(app).getNextStartedService().getStringExtra("packageName"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceShowsTheSmallWindowWhileTheGameIsInFrontAndTheScreenUnlocked() throws InterruptedException {
        openPicker();
        picker().findViewById(R.id.stateRl).performClick();
        runStartedService();

        // game not in front: no window
        moreTicks();
        assertTrue(windows().isEmpty());

        setForeground(GAME);
        waitFor(1);
        FloatWindowScriptView small = windows(FloatWindowScriptView.class).get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) small.getLayoutParams();
        // The small window starts at x 0, y equal to the status bar height.
        assertEquals(0, params.x);
        assertTrue(FloatWindowScriptView.statusBarHeight > 0);
        assertEquals(FloatWindowScriptView.statusBarHeight, params.y);
        // touches outside reach the game; the window takes no key focus
        int passThrough = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        assertEquals(passThrough, params.flags & passThrough);
        moreTicks();
        assertEquals(1, windows().size());

        // a locked screen removes both windows; unlocked, the small one comes back
        openPicker();
        assertEquals(2, windows().size());
        setLocked(true);
        waitFor(0);
        assertTrue(windows().isEmpty());
        setLocked(false);
        waitFor(1);

        // stopping the service removes the small window and its timer
        service.destroy();
        service = null;
        assertTrue(windows().isEmpty());
        moreTicks();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void smallWindowDragsAndATapReopensThePickerWithTheSameFunctions() throws InterruptedException {
        openPicker();
        BigWindowScriptView picker = picker();
        ((ListView) picker.findViewById(R.id.scriptLv)).performItemClick(null, 1, 1);
        picker.findViewById(R.id.stateRl).performClick();
        setForeground(GAME);
        runStartedService();
        waitFor(1);
        FloatWindowScriptView small = windows(FloatWindowScriptView.class).get(0);

        // drag by (40, 60)
        touch(small, MotionEvent.ACTION_DOWN, 10, 100);
        // From the touch-down at (10, 100) the window moves to x = 50 - 10 = 40 and y = 160 -
        // status bar height - 100.
        touch(small, MotionEvent.ACTION_MOVE, 50, 160);
        touch(small, MotionEvent.ACTION_UP, 50, 160);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) small.getLayoutParams();
        assertEquals(40, params.x);
        assertEquals(160 - FloatWindowScriptView.statusBarHeight - 100, params.y);
        assertEquals(1, windows().size());

        // the script file is gone: only the list the service holds can fill the picker
        assertTrue(luaFile.delete());
        // A down and up without movement counts as a tap, which stops the service and reopens the
        // picker.
        touch(small, MotionEvent.ACTION_DOWN, 20, 20);
        touch(small, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(ScriptWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records stopService, so the test destroys the service itself.
        service.destroy(); // what the system does on stopService
        service = null;
        assertTrue(windows(FloatWindowScriptView.class).isEmpty());
        picker = picker();
        ListView list = (ListView) picker.findViewById(R.id.scriptLv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("自动采集", ((TextView) list.getChildAt(1).findViewById(R.id.nameTv)).getText().toString());
        // The picker still lists both functions and keeps autoGather enabled.
        assertEquals("autoGather", ShadowGameTool.getEnabledFunc());
    }

    @Test
    public void closeWithTheGameInFrontHandsBackToTheServiceOtherwiseEndsTheScript() {
        setForeground(GAME);
        openPicker();
        // With the game in front, close removes the picker, restarts the service with the default
        // function and loads the file; nothing is stopped.
        picker().findViewById(R.id.closeIv).performClick();
        assertTrue(windows().isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("autoFight", started.getStringExtra("luaFuncName"));
        assertEquals(luaFile.getPath(), ShadowGameTool.getLoadedFile());
        assertNull(shadowOf(app).getNextStoppedService());

        setForeground("com.android.launcher");
        openPicker();
        // With the launcher in front, close stops the service, unloads the file and starts
        // nothing.
        picker().findViewById(R.id.closeIv).performClick();
        assertTrue(windows().isEmpty());
        assertEquals(ScriptWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(ShadowGameTool.getLoadedFile());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aScriptThatDoesNotLoadOrHasNoFunctionsOpensNoPicker() throws IOException {
        // A file that cannot be loaded gives a toast and no window.
        ScriptWindowManager.createBigWindow(app, new File(app.getFilesDir(), "missing.lua").getPath(), "log", GAME, null);
        assertEquals("加载脚本文件出现错误！", ShadowToast.getTextOfLatestToast());
        assertTrue(windows().isEmpty());

        File empty = writeFile("empty.lua", "-- 没有函数\nlocal x = 1\n");
        // A file with no functions also gives a toast and no window.
        ScriptWindowManager.createBigWindow(app, empty.getPath(), "log", GAME, null);
        assertEquals("脚本无具体执行方法！", ShadowToast.getTextOfLatestToast());
        assertTrue(windows().isEmpty());

        // the window manager is free for the next script
        openPicker();
        // Exactly one window, so neither failed attempt left a window behind.
        assertEquals(1, windows().size());
    }

    /** Without the overlay permission the system refuses the windows (allowed false), else adds them. */
    private void setOverlayAllowed(boolean allowed) throws Exception {
        // The real manager is fetched first so the proxy can forward to it.
        final WindowManager real = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Field field = ScriptWindowManager.class.getDeclaredField("mWindowManager");
        field.setAccessible(true);
        // The proxy throws from addView and forwards every other call, such as removeView, to the
        // real manager.
        field.set(null, allowed ? real : Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("addView")) {
                            // BadTokenException is what addView throws when the system refuses a
                            // window.
                            throw new WindowManager.BadTokenException("permission denied for window type 2005");
                        }
                        return method.invoke(real, args);
                    }
                }));
    }

    @Test
    public void refusedWindowsAreNotKeptSoTheyComeOnceAllowed() throws Exception {
        setOverlayAllowed(false);
        File other = writeFile("other.lua", "-- 自动签到\nfunction autoSign()\nend\n");
        ScriptWindowManager.createBigWindow(app, other.getPath(), other.getPath() + ".log", GAME, null);
        // The refused picker leaves no window, and the service is stopped.
        assertTrue(windows().isEmpty());
        assertEquals(ScriptWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the next picker is the script it was opened for
        setOverlayAllowed(true);
        openPicker();
        // The next picker lists fight.lua's two functions, not the one from other.lua.
        assertEquals(2, ((ListView) picker().findViewById(R.id.scriptLv)).getAdapter().getCount());
        picker().findViewById(R.id.stateRl).performClick();

        // the small window refused: the service stops and is not taken as showing a window
        setOverlayAllowed(false);
        setForeground(GAME);
        runStartedService();
        // With the small window refused, the ticks stop the service and the manager does not
        // report a window as showing.
        moreTicks();
        assertEquals(ScriptWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ScriptWindowManager.isWindowShowing());
        service.destroy();
        service = null;

        // allowed, the script started again shows it
        setOverlayAllowed(true);
        openPicker();
        picker().findViewById(R.id.stateRl).performClick();
        runStartedService();
        // Once windows are allowed again, the restarted script shows the small window.
        waitFor(1);
    }
}
