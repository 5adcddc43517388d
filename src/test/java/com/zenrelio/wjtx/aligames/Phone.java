package com.zenrelio.wjtx.aligames;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.widget.TextView;

import gameserver.VersionServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app on a phone under Robolectric, with the version server stand-in: what the tests and the start run share.
 */
public abstract class Phone {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A game folder: version.json of this version and the named files. */
    static File gameDir(String version, String... files) throws IOException {
        File dir = Files.createTempDirectory("game").toFile();
        write(new File(dir, "version.json"), "{\"version\": \"" + version + "\"}");
        for (String name : files) {
            write(new File(dir, name), "content of " + name);
        }
        return dir;
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The version server stand-in at the app's version URL. */
    static VersionServer server(File gameDir) throws IOException {
        return new VersionServer(gameDir, app().getString(R.string.version_url));
    }

    /** The app's preload folder for the game at game_url. */
    static File preloadGameDir() {
        return new File(app().getFilesDir(), "preload/http/127.0.0.1#0A18080/game");
    }

    static void glEs(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /** The app started from its launcher intent, on a device with GL ES 2.0. */
    static LaunchActivity launch() {
        glEs(0x20000);
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return track(Robolectric.buildActivity(LaunchActivity.class, intent)).setup().get();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the launcher to finish and gives the intent it started. */
    static Intent nextScreen(Activity launcher) throws InterruptedException {
        waitUntil(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The game screen as the launcher opens it. */
    static ActivityController<MainActivity> game(Intent intent) {
        return track(Robolectric.buildActivity(MainActivity.class, intent));
    }

    static EgretNativeAndroid runtime(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    static String label(LaunchActivity launcher) {
        return ((TextView) launcher.findViewById(R.id.loadLabel)).getText().toString();
    }

    @After
    public void closeAll() {
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
        started.clear();
    }
}
