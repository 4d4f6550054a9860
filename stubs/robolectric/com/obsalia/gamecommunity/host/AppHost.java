/*
 * The host for README's start command: Robolectric plays the Android device. It starts the real App
 * and the launcher MainActivity, lets the splash screen that MainActivity starts run and hands its
 * result back as the platform would, lets the first tab load, then prints the texts on screen and
 * writes target/screenshot.png. Run it with: mvn test -Dtest=AppHost
 */
package com.obsalia.gamecommunity.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalia.gamecommunity.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

    /** Runs the main looper for the given time, letting background work post back to it. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + path);
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult splashIntent = shadowOf(main.get()).getNextStartedActivityForResult();
        Activity splash = Robolectric.buildActivity(Class.forName(splashIntent.intent.getComponent().getClassName())
                .asSubclass(Activity.class), splashIntent.intent).setup().get();
        System.out.println("== " + splash.getClass().getSimpleName());
        printTexts(splash.getWindow().getDecorView(), "  ");
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            run(100);
        }
        ShadowActivity shadowSplash = shadowOf(splash);
        Intent result = shadowSplash.getResultIntent();
        shadowOf(main.get()).receiveResult(splashIntent.intent, shadowSplash.getResultCode(), result);
        run(3000);
        System.out.println("== " + main.get().getClass().getSimpleName());
        printTexts(main.get().getWindow().getDecorView(), "  ");
        screenshot(main.get(), "target/screenshot.png");
    }
}
