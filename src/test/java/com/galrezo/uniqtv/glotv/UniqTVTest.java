/*
 * Checks UniqTV under Robolectric: the Qt content and crash handler set up at launch, TV
 * detection, key translation, installed-app listing and icons, launching other apps, keeping the
 * screen on, device details, the orientation lock and crash logging. Each test launches a fresh
 * activity through launch, often after arranging package manager, sensor, build or settings state
 * through Robolectric shadows. It then calls UniqTV's methods and checks the results. Keys are
 * checked through log lines tagged QtActivity, and app launches through the intents the shadow
 * activity records.
 */
package com.galrezo.uniqtv.glotv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtLayout;
import org.qtproject.qt5.android.QtSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class UniqTVTest {
    private static UniqTV launch() {
        // setup creates, starts and resumes the activity, so its launch-time views and handlers
        // exist.
        return Robolectric.buildActivity(UniqTV.class).setup().get();
    }

    @Test
    public void launchShowsQtContentInstallsCrashHandlerAndDetectsTv() {
        UniqTV phone = launch();
        FrameLayout content = phone.findViewById(android.R.id.content);
        ViewGroup qtLayout = (ViewGroup) content.getChildAt(0);
        assertTrue(qtLayout instanceof QtLayout);
        assertTrue(qtLayout.getChildAt(0) instanceof QtSurface);
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        int fullscreen = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Only the three layout flags are masked in, so any other visibility flags the activity
        // sets do not matter.
        assertEquals(fullscreen, phone.getWindow().getDecorView().getSystemUiVisibility() & fullscreen);
        assertFalse(phone.isAndroidTV());

        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // Switching the UI mode to television makes a newly launched activity report a TV.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(launch().isAndroidTV());
    }

    private static List<String> keysReachingQt() {
        List<String> keys = new ArrayList<>();
        // Each key that reaches Qt leaves one log entry under QtActivity, and its message holds
        // the code Qt receives.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QtActivity")) {
            keys.add(item.msg);
        }
        return keys;
    }

    @Test
    public void keys() {
        UniqTV tv = launch();
        for (int code : new int[] {1002, 1003, 1007, KeyEvent.KEYCODE_A}) {
            tv.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        // Keys 1002, 1003 and 1007 reach Qt as 222, 174 and 168, while A (29) passes through
        // unchanged.
        assertEquals(List.of("onKeyDown: 222", "onKeyDown: 174", "onKeyDown: 168", "onKeyDown: 29"), keysReachingQt());
        // The mute key is consumed (returns true) without reaching Qt, so the count stays at 4.
        assertTrue(tv.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)));
        assertEquals(4, keysReachingQt().size());
    }

    private static void install(String packageName, String label) {
        // Registers a package with a label, a launcher activity named package + ".Main", and an 8
        // by 8 bitmap icon.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        pm.setApplicationIcon(packageName, new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void installedAppsAreCleanedSortedLabelledAndDrawn() {
        // This label starts with a no-break space, which the listing strips.
        install("com.example.beta", "\u00A0beta");
        install("com.example.alpha", "Alpha");
        UniqTV tv = launch();
        List<String> apps = new ArrayList<>();
        for (Application app : UniqTV.applications()) {
            apps.add(app.name + "=" + app.packageName);
        }
        // The list is sorted ignoring case, so beta falls between Alpha and UniqTV, and the app
        // under test is listed too.
        assertEquals(List.of("Alpha=com.example.alpha", "beta=com.example.beta", "UniqTV=com.galrezo.uniqtv.glotv"), apps);
        assertEquals("Alpha", tv.getApplicationLabel("com.example.alpha"));
        // An unknown package gives an empty label.
        assertEquals("", tv.getApplicationLabel("com.example.unknown"));
        // These are the PNG signature bytes; each icon checked here, even for an unknown package,
        // comes back as PNG data.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf(tv.getApplicationIcon("com.example.alpha"), 4));
        assertArrayEquals(png, Arrays.copyOf(tv.getApplicationIcon("com.example.unknown"), 4));
        GradientDrawable shape = new GradientDrawable(); // an icon that is no bitmap
        shape.setSize(8, 8);
        // A GradientDrawable is not a bitmap, yet the icon is still encoded as PNG.
        shadowOf(tv.getPackageManager()).setApplicationIcon("com.example.beta", shape);
        assertArrayEquals(png, Arrays.copyOf(tv.getApplicationIcon("com.example.beta"), 4));
    }

    private static void addActivity(ShadowPackageManager pm, ComponentName activity) {
        // Unlike install, this activity gets only a MAIN filter with the DEFAULT category. It is
        // reachable by class name but is not a launcher entry.
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void launching() {
        install("com.example.alpha", "Alpha");
        UniqTV tv = launch();
        ShadowPackageManager pm = shadowOf(tv.getPackageManager());
        addActivity(pm, new ComponentName("com.example.hard", "com.example.hard.Player"));
        // An empty class name asks for the package's launcher activity; a non-empty one asks for
        // that exact activity.
        assertTrue(tv.isAppLaunchable("com.example.alpha", ""));
        assertTrue(tv.isAppLaunchable("com.example.hard", "com.example.hard.Player"));
        assertFalse(tv.isAppLaunchable("com.example.none", "com.example.none.Main"));

        // With no class name, the launch intent carries the LAUNCHER category and opens the .Main
        // activity.
        tv.launchApplication("com.example.alpha", "");
        Intent started = shadowOf(tv).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.example.alpha.Main", started.getComponent().getClassName());
        // With a class name, it is a plain MAIN intent aimed at that class.
        tv.launchApplication("com.example.alpha", "com.example.alpha.Other");
        started = shadowOf(tv).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertFalse(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.example.alpha.Other", started.getComponent().getClassName());

        // This is a static call, but its intent is still started through this activity, opening
        // the settings page for the package.
        UniqTV.openApplicationInfo("com.example.alpha");
        started = shadowOf(tv).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.example.alpha", started.getDataString());

        // While no activity for the watch link's app is registered, the view intent has no
        // component, so any matching handler may take it.
        tv.launchNetflix("80100172");
        started = shadowOf(tv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.netflix.com/watch/80100172", started.getDataString());
        assertNull(started.getComponent());
        addActivity(pm, new ComponentName("com.netflix.mediaclient",
                "com.netflix.mediaclient.ui.launch.UIWebViewActivity"));
        // Once that app's activity is registered, the same link is aimed at it explicitly.
        tv.launchNetflix("80100172");
        started = shadowOf(tv).getNextStartedActivity();
        assertEquals("https://www.netflix.com/watch/80100172", started.getDataString());
        assertEquals("com.netflix.mediaclient.ui.launch.UIWebViewActivity", started.getComponent().getClassName());
    }

    @Test
    public void screenCanBeKeptOn() {
        UniqTV tv = launch();
        // The flag is set on the window for true and cleared for false.
        tv.toggleScreenOn(true);
        assertNotEquals(0, tv.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tv.toggleScreenOn(false);
        assertEquals(0, tv.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * French locale and a 960 by 540 dp screen at xhdpi. That is 320 dpi, so the metrics are 960 ×
     * 2 = 1920 by 540 × 2 = 1080 pixels.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w960dp-h540dp-xhdpi")
    public void deviceInfo() throws Exception {
        // Build fields are set before launch.
        ShadowBuild.setModel("Shield");
        ShadowBuild.setDevice("foster");
        ShadowBuild.setManufacturer("NVIDIA");
        ShadowBuild.setVersionRelease("15");
        UniqTV tv = launch();
        Settings.Secure.putString(tv.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("Shield", tv.getDeviceModel());
        assertEquals("foster", tv.getDeviceName());
        assertEquals("NVIDIA", tv.getDeviceManufacturer());
        assertEquals("15", tv.getOSVersion());
        assertEquals("a1b2c3d4", tv.getAndroidId());
        // Only the language part of fr-FR is returned.
        assertEquals("fr", tv.getSystemLocale());
        assertEquals(320, UniqTV.getDPI());
        assertEquals(new Point(1920, 1080), tv.getMetrics());

        Map<String, String> macs = tv.getDeviceInterfaces();
        // Each interface with a hardware address must appear under its name as six uppercase hex
        // pairs matching its bytes; interfaces without one must be absent.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = intf.getHardwareAddress();
            assertEquals(mac != null, macs.containsKey(intf.getName()));
            if (mac != null) {
                assertTrue(macs.get(intf.getName()).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
                String[] octets = macs.get(intf.getName()).split(":");
                for (int i = 0; i < 6; i++) {
                    assertEquals(mac[i], (byte) Integer.parseInt(octets[i], 16));
                }
            }
        }
    }

    private static void turnTo(SensorManager sensors, Sensor accelerometer, int degrees) {
        // OrientationEventListener reads the device's angle from gravity's x and y.
        double angle = Math.toRadians(90 - degrees);
        // Worked example: 90 degrees gives an angle of 0, so x = -9.8 and y = 0; 0 degrees gives x
        // ≈ 0 and y = 9.8, the device held upright.
        float[] gravity = {(float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
    }

    @Test
    public void orientationLockIsReleasedOnceTheDeviceMatchesIt() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        UniqTV tv = launch();
        // Auto-rotate is on; as the last case shows, the lock is released only while it stays on.
        Settings.System.putInt(tv.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

        tv.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, tv.getRequestedOrientation());
        // At 180 degrees the device does not match the landscape lock, so the lock stays. At 90 it
        // matches, and the request drops to FULL_USER.
        turnTo(sensors, accelerometer, 180);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, tv.getRequestedOrientation());
        turnTo(sensors, accelerometer, 90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, tv.getRequestedOrientation());

        tv.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        turnTo(sensors, accelerometer, 90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, tv.getRequestedOrientation());
        // At 5 degrees the device is nearly upright, which matches the portrait lock.
        turnTo(sensors, accelerometer, 5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, tv.getRequestedOrientation());

        tv.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // A fixed, non-user LANDSCAPE request is not released even when the device matches it.
        turnTo(sensors, accelerometer, 90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tv.getRequestedOrientation());

        Settings.System.putInt(tv.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        tv.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        turnTo(sensors, accelerometer, 90);
        // With auto-rotate off, a user landscape lock is kept even at 90 degrees.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, tv.getRequestedOrientation());
    }

    /** The crash handler runs for real; only its exit is skipped, to keep the test JVM alive. */
    public static class CrashSafeUniqTV extends UniqTV {
        /**
         * The Throwable the handler received, kept so the test can compare it.
         */
        Throwable handled;

        @Override
        public void handleUncaughtException(Thread thread, Throwable ex) {
            // Records the exception rather than finishing the crash handling.
            handled = ex;
        }
    }

    @Test
    public void crashWritesDeviceHeaderAndLogToFile() throws Exception {
        ShadowBuild.setModel("Shield");
        ShadowBuild.setManufacturer("NVIDIA");
        CrashSafeUniqTV tv = Robolectric.buildActivity(CrashSafeUniqTV.class).setup().get();
        RuntimeException crash = new RuntimeException("crash");
        // Calling the default handler directly runs the handler UniqTV installed at launch, which
        // ends in handleUncaughtException.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, tv.handled);

        // The crash log sits under the app's data directory as files/ucrash.log.
        List<String> log = Files.readAllLines(new File(tv.getApplicationInfo().dataDir, "files/ucrash.log").toPath());
        // The first three lines are a header giving the SDK level, the manufacturer and model, and
        // the app version. The captured log follows, including the onStart debug line.
        assertEquals(List.of("Android version: 35", "Device: NVIDIA Shield", "App version: 1"), log.subList(0, 3));
        assertTrue(log.contains("D/[uniqtv-java]: onStart"));
    }
}
