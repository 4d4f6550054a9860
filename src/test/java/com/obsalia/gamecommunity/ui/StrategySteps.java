package com.obsalia.gamecommunity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.activity.MainActivity;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the strategy tests share: waiting as the app's HTTP calls come back, tapping, logging in. */
public final class StrategySteps {
    private StrategySteps() {
    }

    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds (10 s of wall time at most). */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            run(100);
        }
        fail("still not: " + what);
    }

    /** A user's tap: xUtils drops one within 300 ms of the last. */
    public static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        assertTrue(view.performClick());
        run(100);
    }

    public static <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The main screen once the strategy tab has its tabs and the first page its rows. */
    public static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until("first page loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager(main).getAdapter() != null && list(page(main, 0)).getAdapter().getCount() > 0;
            }
        });
        return main;
    }

    public static ViewPager pager(Activity main) {
        return (ViewPager) main.findViewById(R.id.strategyViewpager);
    }

    /** The strategy page at that index (its fragment). */
    public static Fragment page(MainActivity main, int index) {
        return page(main.getSupportFragmentManager().findFragmentByTag("mainTab0").getChildFragmentManager(),
                R.id.strategyViewpager, index);
    }

    /** A FragmentPagerAdapter's page, by the tag the adapter gives it. */
    public static Fragment page(FragmentManager manager, int pagerId, int index) {
        return manager.findFragmentByTag("android:switcher:" + pagerId + ":" + index);
    }

    public static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.refreshLv);
    }

    /** Taps the strategy tab strip's tab and waits for that page's list to fill. */
    public static Fragment showPage(MainActivity main, int index) throws Exception {
        TabLayout strip = (TabLayout) main.findViewById(R.id.viewpagertab);
        tap(strip.getTabAt(index).view);
        final ListView list = list(page(main, index));
        until("page " + index + " loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });
        return page(main, index);
    }

    /**
     * A pull to refresh: what SwipeRefreshLayout does once a pull ends past its threshold (shows the
     * spinner and calls the screen's listener); its own animation does not run under Robolectric.
     */
    public static void pull(View refreshLayout, ListView list) throws Exception {
        list.setSelection(0);
        run(200);
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout) refreshLayout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(refreshLayout)).onRefresh();
    }

    /** The lists' page size (each list request's "pagenum"); the seed has few gifts and scripts. */
    public static void pageSize(int size) {
        BaseFragment.number = size;
    }

    /** The device loses its network, or is back on Wi-Fi. */
    public static void online(boolean on) {
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The page's answer to a location request from origin; null when the page never answers. */
    public static Boolean located(WebView page, String origin) {
        final Boolean[] allowed = {null};
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String asking, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        return allowed[0];
    }

    /** The origin of the app's own server's pages, as a page's location request names it. */
    public static String ownOrigin() {
        Uri host = Uri.parse(App.getInstance().getHostUrl());
        return host.getScheme() + "://" + host.getEncodedAuthority() + "/";
    }

    /** A user's short drag on the list, which the list reports as a touch scroll. */
    public static void drag(ListView list) {
        long down = SystemClock.uptimeMillis();
        for (int y : new int[]{100, 300, 500}) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    y == 100 ? MotionEvent.ACTION_DOWN : y == 300 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 50, y, 0));
        }
    }

    /** Scrolls the list to its last row, as a user reaching the bottom. */
    public static void scrollToEnd(ListView list) throws InterruptedException {
        list.setSelection(list.getCount() - 1);
        run(200);
    }

    /** The network is back, and the user drags the list and scrolls it to its end again. */
    public static void backOnlineAndScrollAgain(ListView list) throws InterruptedException {
        online(true);
        drag(list);
        scrollToEnd(list);
    }

    /**
     * Logs in as the login page does: the backend's login form answers a page that calls
     * control.setUidAndName with the user JSON, which is handed to the login page's control.
     */
    public static void login(String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(App.getInstance().getHostUrl() + "/user/login")
                .openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("username=" + user + "&password=" + password).getBytes("UTF-8"));
        InputStream in = connection.getInputStream();
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        Matcher matcher = Pattern.compile("setUidAndName\\(JSON\\.stringify\\((\\{.*\\})\\)\\);", Pattern.DOTALL)
                .matcher(scanner.next());
        scanner.close();
        assertTrue(matcher.find());
        WebViewActivity page = open(WebViewActivity.newInstance(App.getInstance(), "登录", UrlHelper.LOGIN_URL));
        Object control = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("control");
        control.getClass().getMethod("setUidAndName", String.class).invoke(control, matcher.group(1).replace("<\\/", "</"));
        until("logged in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SPHelper.hasString(App.getInstance(), "userInfo");
            }
        });
        // the screens' reloads on the login change
        run(1500);
    }

    /** The login dialog DialogHelper shows, if it is up. */
    public static boolean loginDialogShown(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("HintDialogFragment") != null;
    }
}
