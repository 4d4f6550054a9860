/*
 * The host for README's start command: Robolectric plays the Android device. It starts the real App
 * and the launcher MainActivity, lets the splash screen that MainActivity starts run and hands its
 * result back as the platform would, lets the first tab load, then prints the texts on screen and
 * writes target/screenshot.png.
 *
 * Like a device it also starts the activities and services the app asks for, hands results back
 * when an activity finishes, and takes a user's steps from the system property gamecommunity.steps
 * (separated by ';'), printing the screen after each:
 *   tap:ID or tap:=TEXT    taps the first view on screen, in reading order, with that id name (or
 *                          that text; a list row taps its item)
 *   hold:ID or hold:=TEXT  long-presses it
 *   scroll:ID              swipes the list or scroll view with that id name about one screen on
 *   type:ID=TEXT           types TEXT into the field with that id name
 *   back                   presses back (a dialog over the screen takes it first)
 *   key:NAME               presses a key, e.g. key:back goes to the focused view (a WebView's
 *                          history) before the screen
 *   wait:MS                waits
 *   shot:NAME              writes target/NAME.png
 *   login:USER/PASSWORD    on the login page: sends the form to the backend and does the result
 *                          page's part (its script hands the user JSON to control.setUidAndName)
 *   js:NAME=ARG|ARG        does a page's part: calls the page's control.NAME with those arguments
 *   allow / deny           answers the system's request the app is waiting on (e.g. screen capture)
 *   install:PKG            the device installs that app (with a launcher screen) and tells the
 *                          apps (PACKAGE_ADDED)
 *   download               the device's download manager fetches what was asked of it, then
 *                          tells the apps (DOWNLOAD_COMPLETE)
 *   wifi / mobile / offline  the network the device is on
 *   front:PKG              the user switches to that app (its process is in front)
 *   lock / unlock          locks or unlocks the screen
 *   pc                     starts the PC sync stand-in on a loopback port with the sample games
 *                          (stubs/pcsync/sample) and prints its QR text
 *   scan:TEXT              the camera sees a QR code of TEXT ("scan:pc": the PC stand-in's)
 *   start:CLASS?K=V&K=V    starts one of the app's screens with those extras, as a tester's
 *                          command line would ("{pc}" in a value: the PC stand-in's port)
 * Under Robolectric a WebView runs no page script, so the last two stand in for it; the URL a
 * WebView last loaded (javascript: calls included) is printed with the screen.
 * With -Dgamecommunity.channel=CH/ID the app was installed from a PC channel's package: its APK
 * carries META-INF/apk_url.json {"ch":CH,"id":ID}.
 * Run it with: mvn test -Dtest=AppHost [-Dgamecommunity.steps="tap:tabUserRl;tap:=设置"]
 */
package com.obsalia.gamecommunity.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalia.gamecommunity.App;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obsalia.gamecommunity.backend.BackendServer;
import com.obsalia.gamecommunity.pcsync.PcSyncServer;
import com.obsalia.gamecommunity.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {
    /** An activity on the back stack, with who started it for a result. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity requester;
        Intent intent;
        int requestCode = -1;
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Requests for a result that went outside the app (a system dialog), waiting for allow/deny. */
    private final List<Entry> outside = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private PcSyncServer pc;
    private Toast lastToast;

    /**
     * Runs the main looper for the given time, letting background work post back to it, and draws
     * the windows on screen as a display does, so that scrolls and page moves go on.
     */
    static void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            for (View window : windows()) {
                if (window.getWidth() > 0 && window.getHeight() > 0) {
                    draw(window);
                }
            }
            Thread.sleep(20);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).activity;
    }

    /** Starts what the app asked for and closes what finished, as the platform would. */
    private void sync() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent started = shadowOf(App.getInstance()).getNextStartedActivity();
            if (started != null) {
                changed = true;
                ComponentName component = started.resolveActivity(App.getInstance().getPackageManager());
                Entry entry = new Entry();
                entry.intent = started;
                // what is started for a result is started by the screen in front
                ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == started) {
                    shadowOf(top()).getNextStartedActivityForResult();
                    entry.requester = top();
                    entry.requestCode = forResult.requestCode;
                }
                if (component == null || !component.getPackageName().equals(App.getInstance().getPackageName())) {
                    System.out.println("-> outside the app: " + started);
                    if (entry.requester != null) {
                        outside.add(entry);
                    }
                    continue;
                }
                Entry below = stack.get(stack.size() - 1);
                below.controller.pause();
                entry.controller = Robolectric.buildActivity(Class.forName(component.getClassName())
                        .asSubclass(Activity.class), started).setup();
                entry.activity = entry.controller.get();
                below.controller.stop();
                stack.add(entry);
                System.out.println("-> " + component.getShortClassName());
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (entry.activity.isFinishing()) {
                    changed = true;
                    stack.remove(i);
                    System.out.println("<- " + entry.activity.getClass().getSimpleName());
                    entry.controller.pause().stop().destroy();
                    if (entry.requester != null && !entry.requester.isFinishing()) {
                        ShadowActivity shadow = shadowOf(entry.activity);
                        shadowOf(entry.requester).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    if (i == stack.size() && i > 0 && !stack.get(i - 1).activity.isFinishing()) {
                        stack.get(i - 1).controller.restart().resume();
                    }
                }
            }
            Intent service = shadowOf(App.getInstance()).getNextStartedService();
            if (service != null) {
                changed = true;
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service)
                            .create().get());
                }
                services.get(name).onStartCommand(service, 0, 1);
                System.out.println("-> service " + name);
            }
            Intent stopped = shadowOf(App.getInstance()).getNextStoppedService();
            if (stopped != null) {
                changed = true;
                Service running = services.remove(stopped.getComponent().getClassName());
                if (running != null) {
                    running.onDestroy();
                    System.out.println("<- service " + stopped.getComponent().getClassName());
                }
            }
            run(300);
        }
    }

    /** The app's windows, the top one last: activities and the dialogs and floating windows over them. */
    @SuppressWarnings("unchecked")
    static List<View> windows() throws Exception {
        Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
        Object global = globalClass.getMethod("getInstance").invoke(null);
        Field rootsField = globalClass.getDeclaredField("mViews");
        rootsField.setAccessible(true);
        List<View> views = new ArrayList<>();
        List<View> all = new ArrayList<>((List<View>) rootsField.get(global));
        // windows added straight to the window manager, such as floating windows
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(App.getInstance().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (!all.contains(view)) {
                all.add(view);
            }
        }
        for (View view : all) {
            if (view.isShown()) {
                views.add(view);
            }
        }
        return views;
    }

    /** Whether some of the view is on screen. */
    static boolean shown(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    static void printTexts(View view, String indent) {
        if (!shown(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof Checkable) {
            System.out.println(indent + (((Checkable) view).isChecked() ? "[开]" : "[关]"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private void printScreen() throws Exception {
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("== " + top().getClass().getSimpleName());
        for (View window : onScreen()) {
            System.out.println("  [" + window.getClass().getSimpleName() + "]");
            printTexts(window, "    ");
        }
        WebView webView = findWebView(top().getWindow().getDecorView());
        if (webView != null) {
            System.out.println("  page: " + shadowOf(webView).getLastLoadedUrl());
        }
    }

    /** The first view in reading order, with some of it on screen, that has that id name (or "=" text). */
    static View find(View view, String what) {
        if (!shown(view)) {
            return null;
        }
        if (what.startsWith("=")) {
            if (view instanceof TextView && what.substring(1).equals(((TextView) view).getText().toString())) {
                return view;
            }
        } else if (view.getId() > 0 && what.equals(view.getResources().getResourceEntryName(view.getId()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The top activity's window and the dialogs and floating windows over it. */
    private List<View> onScreen() throws Exception {
        List<View> windows = windows();
        return windows.subList(Math.max(0, windows.indexOf(top().getWindow().getDecorView())), windows.size());
    }

    private View find(String what) throws Exception {
        List<View> windows = onScreen();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), what);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("nothing on screen is " + what);
    }

    /** The window that takes keys: the top one on screen that can take focus. */
    private View focused() throws Exception {
        List<View> windows = onScreen();
        for (int i = windows.size() - 1; i > 0; i--) {
            if ((((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return windows.get(i);
            }
        }
        return windows.get(0);
    }

    static boolean handles(View view, boolean hold) {
        return hold ? view.isLongClickable() : view.hasOnClickListeners() || view.isClickable();
    }

    /** Taps (or long-presses) a view; a view inside a list row that handles no tap itself taps the row. */
    static void press(View view, boolean hold) {
        View target = view;
        while (!handles(target, hold) && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        if (!target.isEnabled()) {
            System.out.println("(not enabled: nothing happens)");
        } else if (target.getParent() instanceof AdapterView && !handles(target, hold)) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            if (hold) {
                list.getOnItemLongClickListener().onItemLongClick(list, target, position, list.getItemIdAtPosition(position));
            } else {
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
            }
        } else if (!handles(target, hold)) {
            // a view that reads the touch itself, such as a floating window telling a tap from a drag
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        } else if (hold) {
            target.performLongClick();
        } else {
            target.performClick();
        }
    }

    /** A user's slow swipe up over the view: its content moves about its shown height toward its end. */
    static void swipe(View view) throws Exception {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.centerX(), shown.bottom - 1, 0));
        // the finger stops before it lifts, so the list does not fling on
        for (int i = 1; i <= 11; i++) {
            run(100);
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    shown.centerX(), shown.bottom - 1 - (shown.height() - 1) * Math.min(i, 10) / 10, 0));
        }
        run(100);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                shown.centerX(), shown.top, 0));
    }

    /** The camera of the screen in front sees a QR code: its preview hands on one frame of it. */
    static void scan(Activity activity, String text) throws Exception {
        SurfaceView preview = (SurfaceView) findType(activity.getWindow().getDecorView(), SurfaceView.class);
        // the device makes the preview's surface
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = null;
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                camera = (Camera) field.get(activity);
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    static View findType(View view, Class<?> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a window as the display would. */
    static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void screenshot(View root, String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + path);
    }

    /** Delivers a broadcast to the receivers the manifest names for it, as the platform does. */
    static void broadcast(Intent intent) throws Exception {
        for (ResolveInfo receiver : App.getInstance().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(App.getInstance(), intent);
        }
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return body;
    }

    static WebView findWebView(View view) {
        return (WebView) findType(view, WebView.class);
    }

    /** Calls a method of the object the top screen's WebView hands its page as "control". */
    private void callPage(String name, String... args) throws Exception {
        Object control = shadowOf(findWebView(top().getWindow().getDecorView())).getJavascriptInterface("control");
        for (Method method : control.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = type == int.class ? Integer.valueOf(args[i])
                            : type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                method.invoke(control, values);
                return;
            }
        }
        throw new IllegalArgumentException("the page's control has no " + name + " taking " + args.length);
    }

    private void step(String step) throws Exception {
        System.out.println(">> " + step);
        // xUtils drops a tap that comes within 300 ms of the last one, as a person's would not
        Thread.sleep(350);
        if (step.startsWith("tap:")) {
            press(find(step.substring(4)), false);
        } else if (step.startsWith("hold:")) {
            press(find(step.substring(5)), true);
        } else if (step.startsWith("scroll:")) {
            swipe(find(step.substring(7)));
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            ((EditText) find(parts[0])).setText(parts[1]);
        } else if (step.equals("back")) {
            View window = focused();
            if (window == top().getWindow().getDecorView()) {
                top().onBackPressed();
            } else {
                // a dialog over the screen takes the key first
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.startsWith("key:")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4).toUpperCase());
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (step.startsWith("wait:")) {
            run(Long.parseLong(step.substring(5)));
        } else if (step.startsWith("login:")) {
            String[] user = step.substring(6).split("/", 2);
            String page = post(App.getInstance().getHostUrl() + "/user/login", "username="
                    + URLEncoder.encode(user[0], "UTF-8") + "&password=" + URLEncoder.encode(user[1], "UTF-8"));
            Matcher matcher = Pattern.compile("control\\.setUidAndName\\(JSON\\.stringify\\((\\{.*\\})\\)\\);",
                    Pattern.DOTALL).matcher(page);
            if (!matcher.find()) {
                throw new IllegalStateException("login refused: " + page);
            }
            callPage("setUidAndName", matcher.group(1).replace("<\\/", "</"));
        } else if (step.startsWith("js:")) {
            String[] call = step.substring(3).split("=", 2);
            callPage(call[0], call.length > 1 ? call[1].split("\\|", -1) : new String[0]);
        } else if (step.equals("allow") || step.equals("deny")) {
            Entry request = outside.remove(outside.size() - 1);
            Intent answer = new Intent();
            if (step.equals("allow")) {
                // what the screen capture dialog hands back: a projection grant
                Binder grant = new Binder();
                grant.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
                answer.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant);
            }
            shadowOf(request.requester).receiveResult(request.intent,
                    step.equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        } else if (step.startsWith("install:")) {
            String pkg = step.substring(8);
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            shadowOf(App.getInstance().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(App.getInstance().getPackageManager()).addIntentFilterForActivity(main, filter);
            broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        } else if (step.equals("download")) {
            DownloadManager manager = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
            for (long id = 0; id < shadowOf(manager).getRequestCount(); id++) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
                if (request.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                    File file = new File(request.getDestination().getPath());
                    file.getParentFile().mkdirs();
                    InputStream in = new URL(request.getUri().toString()).openStream();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    System.out.println("downloaded " + request.getUri() + " to " + file);
                    broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                }
            }
        } else if (step.equals("wifi") || step.equals("mobile") || step.equals("offline")) {
            NetworkInfo info = step.equals("offline") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    step.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                    NetworkInfo.State.CONNECTED);
            shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        } else if (step.startsWith("front:")) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = step.substring(6);
            info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(info));
        } else if (step.equals("lock") || step.equals("unlock")) {
            shadowOf((KeyguardManager) App.getInstance().getSystemService(Context.KEYGUARD_SERVICE))
                    .setinRestrictedInputMode(step.equals("lock"));
        } else if (step.equals("pc")) {
            File folder = new File("target/pcsync");
            folder.mkdirs();
            Files.copy(new File("stubs/pcsync/sample", PcSyncServer.INDEX_FILE).toPath(),
                    new File(folder, PcSyncServer.INDEX_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
            pc = new PcSyncServer(folder, 0).start();
            System.out.println("PC sync stand-in on port " + pc.getPort() + ", QR: " + pc.getQrText());
        } else if (step.startsWith("scan:")) {
            String text = step.equals("scan:pc") ? pc.getQrText() : step.substring(5);
            scan(top(), text);
        } else if (step.startsWith("start:")) {
            String[] target = step.substring(6).split("\\?", 2);
            Intent intent = new Intent().setClassName(App.getInstance(), target[0].startsWith(".")
                    ? App.getInstance().getPackageName() + target[0] : target[0]);
            if (target.length > 1) {
                for (String pair : target[1].split("&")) {
                    String[] kv = pair.split("=", 2);
                    intent.putExtra(kv[0], pc == null ? kv[1] : kv[1].replace("{pc}", String.valueOf(pc.getPort())));
                }
            }
            top().startActivity(intent);
        } else if (step.startsWith("shot:")) {
            List<View> windows = onScreen();
            screenshot(windows.get(windows.size() - 1), "target/" + step.substring(5) + ".png");
        }
        run(1500);
        sync();
        if (stack.isEmpty()) {
            System.out.println("== the app has closed");
        } else {
            printScreen();
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("backend: " + BackendServer.start());
        // a device's download ids start at 1: take up Robolectric's id 0
        DownloadManager downloads = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        long unused = downloads.enqueue(new DownloadManager.Request(Uri.parse(App.getInstance().getHostUrl())));
        shadowOf(shadowOf(downloads).getRequest(unused)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        String channel = System.getProperty("gamecommunity.channel", "");
        if (!channel.isEmpty()) {
            String[] chId = channel.split("/", 2);
            File apk = new File("target/channel.apk");
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
            zip.putNextEntry(new ZipEntry("META-INF/apk_url.json"));
            zip.write(("{\"ch\":\"" + chId[0] + "\",\"id\":\"" + chId[1] + "\"}").getBytes("UTF-8"));
            zip.close();
            App.getInstance().getApplicationInfo().sourceDir = apk.getAbsolutePath();
        }
        Entry main = new Entry();
        main.controller = Robolectric.buildActivity(MainActivity.class).setup();
        main.activity = main.controller.get();
        stack.add(main);
        sync();
        printScreen();
        for (int i = 0; i < 100 && stack.size() > 1; i++) {
            run(100);
            sync();
        }
        run(3000);
        sync();
        System.out.println("== MainActivity");
        printTexts(main.activity.getWindow().getDecorView(), "    ");
        screenshot(main.activity.getWindow().getDecorView(), "target/screenshot.png");
        if (top() != main.activity) {
            printScreen();
        }
        String steps = System.getProperty("gamecommunity.steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty() && !stack.isEmpty()) {
                step(step.trim());
            }
        }
    }
}
