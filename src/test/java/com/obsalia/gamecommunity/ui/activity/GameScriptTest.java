/*
 * Robolectric tests of a game's script list and the flow from "使用" to the floating function
 * picker. setUp clears the static screen-capture grant and the kept window state, and tearDown
 * removes any picker window, so each test starts with capture not yet granted. openScriptList goes
 * from the game detail page to the script list the way a tap does; tapping "使用" downloads the
 * script file, then requests capture, and only a granted result adds a BigWindowScriptView to the
 * window manager. waitUntil runs the main looper between short real sleeps because downloads
 * finish on other threads.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.entity.ScriptInfo;
import com.obsalia.gamecommunity.utils.ScriptWindowManager;
import com.obsalia.gamecommunity.utils.script.CaptureImage;
import com.obsalia.gamecommunity.ui.view.BigWindowScriptView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1 of the game scripts: a game's script list, "使用" fetches the script file from the backend
 * replacement and, once screen capture is granted, opens the picker with the file's functions.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptTest {

    private String host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The returned host builds the game and script URLs below.
        host = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // a new process: no screen capture granted yet, no window manager kept
        Field projection = CaptureImage.class.getDeclaredField("_projection");
        projection.setAccessible(true);
        projection.set(null, null);
        for (String name : new String[]{"mWindowManager", "sBigLayoutParams"}) {
            Field field = ScriptWindowManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        // Removes any picker window the test opened, so pickers() in the next test starts from
        // none.
        ScriptWindowManager.removeBigWindow(app);
    }

    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper while xUtils works on its own threads, until the condition holds. */
    private static void waitUntil(Condition condition) throws InterruptedException {
        // Ten-second deadline. Each pass advances the main looper by 100 ms and sleeps 20 ms of
        // real time so background threads progress. The condition is checked once more at the end
        // so a timeout fails as an assertion.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    /** Measures and lays out a view tree as its window would. */
    private static void layOut(View view, int width, int height) {
        // Exact specs force the size, and layout creates the visible row views; until then a
        // ListView has no children and getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The pickers on screen (the other windows are the activities and dialogs). */
    private List<BigWindowScriptView> pickers() {
        List<BigWindowScriptView> pickers = new ArrayList<>();
        // The shadow window manager lists every view added to windows; only picker views are kept.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof BigWindowScriptView) {
                pickers.add((BigWindowScriptView) view);
            }
        }
        return pickers;
    }

    private static int rowColor(ListView list, int row) {
        // Reads the name text color that marks a function row as selected or not.
        return ((TextView) list.getChildAt(row).findViewById(R.id.nameTv)).getCurrentTextColor();
    }

    /** What the system's capture dialog hands back when the user allows it: a projection grant. */
    private static Intent captureGrant() {
        // Attaching a default IMediaProjection under its descriptor lets the binder stand as a
        // projection grant; it travels under EXTRA_MEDIA_PROJECTION, as the system dialog's result
        // does.
        Binder grant = new Binder();
        grant.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant);
        return new Intent().putExtras(extras);
    }

    /** The game's script list, opened from the game's page as a user does. */
    private GameScriptActivity openScriptList() throws InterruptedException {
        // Game fid 3 with its package and a threads URL on the local host, enough for the detail
        // page to start.
        PostInfo game = new PostInfo();
        game.setFid("3");
        game.setName("萌宠消消乐");
        game.setPkg("com.obsalia.game.mengchong");
        game.setGameUrl(host + "/game/threads?fid=3");
        final GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class,
                GameDetailActivity.newInstance(app, game)).setup().get();
        // Runs the work posted during setup before the script entry is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.scriptLl).performClick();
        // The script list is started for result; taking it here also consumes it from the detail
        // page.
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(GameScriptActivity.class.getName(), intent.getComponent().getClassName());

        final GameScriptActivity activity = Robolectric.buildActivity(GameScriptActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.refreshLv);
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return list.getCount() > 0;
            }
        });
        // The title is the game name followed by a suffix.
        assertEquals("萌宠消消乐脚本", ((TextView) activity.findViewById(R.id.titleTv)).getText().toString());
        // 320 by 400 is enough to lay out row 0 for getChildAt.
        layOut(list, 320, 400);
        return activity;
    }

    private static ShadowActivity.IntentForResult waitForCaptureRequest(final Activity activity) throws InterruptedException {
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                // peek only looks, so the request is still there for the get below to consume and
                // return.
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void useFetchesTheScriptAndOpensThePickerWithItsFunctions() throws InterruptedException {
        GameScriptActivity activity = openScriptList();
        ListView list = (ListView) activity.findViewById(R.id.refreshLv);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("自动消除", ((TextView) row.findViewById(R.id.scriptNameTv)).getText().toString());
        assertEquals("自动寻找可消除的组合。", ((TextView) row.findViewById(R.id.scriptExplainTv)).getText().toString());

        // The tap must save the file under its save name in filesDir and request capture with
        // CaptureImage.RESULT_CODE, while no picker opens before the grant.
        row.findViewById(R.id.receiveTv).performClick();
        ShadowActivity.IntentForResult capture = waitForCaptureRequest(activity);
        assertEquals(CaptureImage.RESULT_CODE, capture.requestCode);
        assertTrue(new File(activity.getFilesDir(), "mengchong_match.lua").isFile());
        assertTrue(pickers().isEmpty());

        // A granted result opens exactly one picker, whose window width is
        // BigWindowScriptView.viewWidth.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, captureGrant());
        assertEquals(1, pickers().size());
        BigWindowScriptView picker = pickers().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) picker.getLayoutParams();
        assertEquals(BigWindowScriptView.viewWidth, params.width);
        layOut(picker, params.width, params.height);
        ListView functions = (ListView) picker.findViewById(R.id.scriptLv);
        // The script file yields two functions; the first is selected by default and shows the
        // selected color.
        assertEquals(2, functions.getCount());
        assertEquals("自动消除", ((TextView) functions.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
        assertEquals("使用道具", ((TextView) functions.getChildAt(1).findViewById(R.id.nameTv)).getText().toString());
        int selected = app.getResources().getColor(R.color.main_tab_select);
        int normal = app.getResources().getColor(R.color.color_gray_252525);
        assertEquals(selected, rowColor(functions, 0));
        assertEquals(normal, rowColor(functions, 1));

        // Clicking row 1 moves the selection; a new layout rebinds the rows so their colors can be
        // read again.
        functions.performItemClick(functions.getChildAt(1), 1, 1);
        layOut(picker, params.width, params.height);
        assertEquals(normal, rowColor(functions, 0));
        assertEquals(selected, rowColor(functions, 1));
    }

    @Test
    public void aRefusedCaptureIsAskedAgainAndAFailedDownloadOpensNothing() throws InterruptedException {
        GameScriptActivity activity = openScriptList();
        ListView list = (ListView) activity.findViewById(R.id.refreshLv);
        list.getChildAt(0).findViewById(R.id.receiveTv).performClick();
        ShadowActivity.IntentForResult capture = waitForCaptureRequest(activity);

        // A cancelled capture is asked for again right away with the same request code, and no
        // picker opens.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(CaptureImage.RESULT_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(pickers().isEmpty());

        // A script whose file the server lacks, passed straight to useScript.
        ScriptInfo gone = new ScriptInfo();
        gone.setSave_name("gone.lua");
        gone.setDetail_url(host + "/files/script/gone.lua");
        activity.useScript(gone);
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return "下载脚本失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A failed download ends with a toast; null here means no capture request was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(pickers().isEmpty());
    }
}
