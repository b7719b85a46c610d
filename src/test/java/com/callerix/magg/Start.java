/*
 * A single Robolectric run that prepares app state from system properties and then launches the
 * app through its launcher intent. The seed is loaded and the singletons are cleared first, so
 * InfoSaver is built against the new state. The intro flag and login are optionally saved before
 * the splash screen starts. The test waits out the splash, starts the screen it opened and lets
 * that screen load, then prints its texts and renders it.
 */
package com.callerix.magg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.function.InfoSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric: the backend stand-in with its small seed
 * (stubs/server/seed.json), then the launcher activity; it follows the splash screen to the screen
 * it opens, prints that screen's class and visible texts and saves target/start.png.
 * Run it with the README's start command; -Dstart.introShown=true starts as after the intro, and
 * -Dstart.login=email:password as with that account's login saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Backend.load(new File("stubs/server/seed.json").getAbsolutePath());
        JobTestSupport.clearSingletons();
        InfoSaver saver = InfoSaver.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        if (Boolean.getBoolean("start.introShown")) saver.saveHaveShownIntro();
        // The value must contain a colon; it is split at the first one, so the password part may
        // itself contain colons.
        String login = System.getProperty("start.login", "");
        if (!login.isEmpty()) {
            JobTestSupport.login(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The extra 200 ms ensure the splash's delayed start of the next screen has fired before
        // startNext looks for it.
        JobTestSupport.settle(SplashActivity.SPLASH_SCREEN_DURATION + 200);
        Activity screen = JobTestSupport.startNext(splash);
        JobTestSupport.settle(3000);

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : JobTestSupport.visibleTexts(root)) {
            System.out.println("  " + text);
        }

        // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the laid-out decor
        // view's size, and PNG ignores the quality value.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
