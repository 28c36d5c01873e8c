/*
 * Hosts a Qt activity and gives it device queries, package-manager lookups and app launching:
 * device identity, network hardware addresses, installed launcher apps with labels and PNG icons,
 * screen size and density, and other apps or settings screens. The static fields m_instance and
 * m_pm are shared state, and m_pm is only filled in onStart, so every package-manager helper needs
 * the activity to have started. Orientation works in two steps: setOrientation locks the screen
 * and records a preset, and a listener that runs between onStart and onStop lifts the lock to full
 * user rotation once the device is turned to match, if auto-rotate is on. A default
 * uncaught-exception handler dumps logcat to files/ucrash.log and then exits the process.
 */
package com.galrezo.uniqtv.glotv;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;

public class UniqTV extends QtActivity
{
    /**
     * Launcher large-icon density in dpi, read from ActivityManager again on every onStart.
     */
    static private int mIconDpi;
    /**
     * Set only in onCreate from the UI mode type, so a later mode change does not update it.
     */
    private boolean isTVDevice = false;

    /**
     * Set by the constructor and again on each onStart; the static helpers and the launch methods
     * start activities and read resources through it.
     */
    private static UniqTV m_instance;
    /**
     * Null until the first onStart, so app lists, launch checks, icons, labels and the crash-log
     * version lookup all need the activity to have started.
     */
    private static PackageManager m_pm;
    private static final String _tag = "[uniqtv-java]";

    /**
     * Kept by setOrientationPresetValue as LANDSCAPE, PORTRAIT or UNSPECIFIED; the listener only
     * acts on the first two.
     */
    private int orientationPresetValue = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private OrientationEventListener myOrientationEventListener;

    public UniqTV()
    {
        m_instance = this;
    }

    /**
     * Window flags must change on the UI thread, so the change is posted with runOnUiThread and
     * may take effect after this method returns.
     */
    public void toggleScreenOn(final boolean screenOn)
    {
        Log.d(_tag, "toggleScreenOn: " + screenOn);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (screenOn)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These LAYOUT flags let content extend behind the status and navigation bars with stable
        // insets; no HIDE flag is set, so the bars stay visible.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTVDevice = true;
        }

        // The listener is only built here; onStart enables it.
        setOrientationListener();

        // Applies to every thread: the log is written first because handleUncaughtException ends
        // the process, and nothing runs after that.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler()
                {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex)
                    {
                        extractLogToFile();
                        handleUncaughtException(thread, ex);
                    }
                });
    }

    private void setOrientationListener()
    {
        myOrientationEventListener
            = new OrientationEventListener(this)
        {
            // The platform reports degrees 0 to 359, or ORIENTATION_UNKNOWN (-1) when the device
            // lies flat; -1 falls in none of the windows below, so nothing changes.
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Release the locked orientation once the device is turned to match it
                if (((epsilonCheck(orientation, 90, 10) &&
                            orientationPresetValue == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
                        (epsilonCheck(orientation, 270, 10) &&
                         orientationPresetValue == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
                        (epsilonCheck(orientation, 360, 10) &&
                         orientationPresetValue == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                        (epsilonCheck(orientation, 180, 10) &&
                         orientationPresetValue == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
                        &&
                        Settings.System.getInt(
                            getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
                {
                    // Example: preset LANDSCAPE and a reading of 265 give epsilonCheck(265, 270,
                    // 10) true (260 < 265 < 280), so with the auto-rotate setting at 1 the lock is
                    // lifted; the preset is not cleared, so later matching readings request this
                    // again.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                }
            }

            // True when a lies strictly within epsilon of b; for b == 360 the range 0 to epsilon-1
            // also counts, so epsilonCheck(3, 360, 10) and epsilonCheck(355, 360, 10) are both
            // true, while epsilonCheck(80, 90, 10) is false because the bounds are exclusive.
            private boolean epsilonCheck(int a, int b, int epsilon)
            {
                if (b == 360 && a >= 0 && a < epsilon)
                    return true;
                if (a > b - epsilon && a < b + epsilon)
                    return true;
                return false;
            }
        };
    }

    /**
     * Prints the trace and exits with status 1; the exception is not passed on to any other
     * handler.
     */
    public void handleUncaughtException(Thread thread, Throwable ex)
    {
        ex.printStackTrace();
        System.exit(1);
    }

    /**
     * Overwrites files/ucrash.log in the app data directory with a header (SDK level, device,
     * version code) and a full logcat dump; I/O errors are swallowed because this runs inside the
     * crash handler.
     */
    private void extractLogToFile()
    {
        PackageInfo info = null;
        try {
            // If the lookup fails, info stays null and the header shows "(null)".
            info = m_pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String model = Build.MODEL;
        // Adds the manufacturer in front unless the model already starts with it: manufacturer
        // "ABC" with model "X1" gives "ABC X1", and model "ABC X1" stays as it is.
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;

        String ucrashPath = getApplicationContext().getApplicationInfo().dataDir +  "/files/ucrash.log";
        File ucrashFile = new File(ucrashPath);

        FileWriter ucrashWriter = null;
        InputStreamReader reader = null;

        Process process;
        // -d dumps the current buffer and exits, so the read loop ends at end of stream; on API 15
        // and lower the command keeps only the listed tags at verbose and silences all others.
        String command = "logcat -d -v time";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            command = "logcat -d -v time uniqtv:v dalvikvm:v System.err:v *:s";

        try
        {
            process = Runtime.getRuntime().exec(command);
            reader = new InputStreamReader(process.getInputStream());

            ucrashWriter = new FileWriter(ucrashFile);
            ucrashWriter.write("Android version: " + Build.VERSION.SDK_INT + "\n");
            ucrashWriter.write("Device: " + model + "\n");
            ucrashWriter.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");

            // Copies in chunks of up to 10000 chars until read returns -1.
            char[] buffer = new char[10000];
            do
            {
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1)
                {
                    break;
                }
                ucrashWriter.write(buffer, 0, n);
            } while (true);
            reader.close();
            ucrashWriter.close();
        }
        catch (IOException e)
        {
            // On success both streams are closed in the try body; here each close is tried on its
            // own, so a failure on one does not skip the other.
            if (ucrashWriter != null)
            {
                try
                {
                    ucrashWriter.close();
                }
                catch (IOException e1)
                {
                }
            }
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e1)
                {
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        Log.d(_tag, "onStart");
        super.onStart();
        // Refreshed on every start, so the statics follow the activity that was started most
        // recently.
        m_instance = this;

        ActivityManager am
            = (ActivityManager) m_instance.getSystemService(
                Context.ACTIVITY_SERVICE);

        mIconDpi = am.getLauncherLargeIconDensity();
        m_pm = m_instance.getPackageManager();
        // The orientation listener runs while the activity is started and is off while it is
        // stopped.
        myOrientationEventListener.enable();
    }

    @Override
    protected void onStop()
    {
        // Stops the sensor callbacks while the activity is stopped, matching the enable in
        // onStart.
        myOrientationEventListener.disable();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(_tag, "keyPressed:" + event.getKeyCode());

        switch (keyCode)
        {
            // Remap vendor-specific remote key codes to standard ones
            case 1002:
                Log.i(_tag, "1002-> 222");
                // A new ACTION_DOWN event is built with the mapped code, so details of the
                // original event such as repeat count and timestamps are not passed on.
                return super.onKeyDown(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK));

            case 1003:
                Log.i(_tag, "1003-> 174");
                return super.onKeyDown(KeyEvent.KEYCODE_BOOKMARK,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BOOKMARK));

            case 1007:
                Log.i(_tag, "1007 -> 168");
                return super.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // On API 22 and higher, mute toggles through AudioManager with the volume panel
                // shown, and the key is consumed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    AudioManager audiomanager =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                    audiomanager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE,
                            AudioManager.FLAG_SHOW_UI);

                    return true;
                }
                // older versions fall through to the default handling

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Maps interface name to hardware address in upper-case hex; interfaces with no hardware
     * address are skipped, and if enumeration fails, whatever was gathered so far is returned.
     */
    public Map<String, String> getDeviceInterfaces() {
        Log.d(_tag, "getDeviceInterfaces");
        Map<String, String> macs = new HashMap<String, String>();

        try {
            List<NetworkInterface> interfaces =
                Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                String name = intf.getName();
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    continue;

                // Only the first six bytes are printed; %02X prints a negative byte as its
                // unsigned value, so -1 becomes FF.
                macs.put(name, String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                    mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return macs;
    }

    public String getAndroidId() {
        Log.d(_tag, "getAndroidId");
        return Settings.Secure.getString(
            getApplicationContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
    }

    public String getDeviceModel() {
        Log.d(_tag, "getDeviceModel");
        return Build.MODEL;
    }

    public String getDeviceName() {
        Log.d(_tag, "getDeviceName");
        return Build.DEVICE;
    }

    public String getDeviceManufacturer() {
        Log.d(_tag, "getDeviceManufacturer");
        return Build.MANUFACTURER;
    }

    public String getOSVersion() {
        Log.d(_tag, "getOSVersion");
        return Build.VERSION.RELEASE;
    }

    public String getSystemLocale() {
        Log.d(_tag, "getSystemLocale");
        // Gives only the language code, such as "en", from the system resources, not from the
        // app's own configuration.
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * True if the package has a launch intent; otherwise true only if an explicit MAIN intent for
     * packagename/classname resolves to at least one activity.
     */
    public boolean isAppLaunchable(String packagename, String classname)
    {
        // Test if package is launchable
        Intent intent = m_pm.getLaunchIntentForPackage(packagename);

        if (intent != null)
            return true;

        // test if package is hard-launchable
        intent = new Intent(Intent.ACTION_MAIN);

        intent.setComponent(new ComponentName(packagename, classname));

        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT.
        List<ResolveInfo> list = m_pm.queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() <= 0)
            return false;

        return true;
    }

    public static int getDPI()
    {
        return m_instance.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    protected void onDestroy()
    {
        // Ends the whole process with status 0 when the activity is destroyed.
        System.exit(0);
    }

    public static UniqTV getInstance()
    {
        return m_instance;
    }

    /**
     * One entry per launcher activity, so a package with two launcher activities appears twice;
     * the result is ordered by Application's natural ordering through Arrays.sort.
     */
    public static Application[] applications()
    {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> list = m_pm.queryIntentActivities(mainIntent, 0);

        Application[] ret = new Application[list.size()];

        for (int i = 0; i < list.size(); i++)
        {
            ret[i] = new Application(
                            list.get(i).loadLabel(m_pm).toString(),
                            list.get(i).activityInfo.packageName);
        }

        // remove any blank spaces at the begin of the name of application
        for (int i = 0; i < ret.length; i++)
        {
            if (ret[i].name.length() > 0)
            {
                if ((Character.isSpaceChar(ret[i].name.charAt(0))) ||
                    (Character.isWhitespace(ret[i].name.charAt(0))))
                {
                    char spaceCh = ret[i].name.charAt(0);
                    ret[i].setName(ret[i].name.replace(spaceCh, ' ').trim());
                    ret[i].setName(ret[i].name.trim());
                }
            }
        }

        Arrays.sort(ret);

        return ret;
    }

    /**
     * Uses the package's launch intent only when classname is empty and such an intent exists; a
     * non-empty classname always starts that component explicitly.
     */
    public void launchApplication(String packagename, String classname)
    {
        Log.d(_tag, "launch application:" + packagename);

        Intent launch = m_pm.getLaunchIntentForPackage(packagename);
        if (launch != null && classname.isEmpty()) {
            m_instance.startActivity(launch);
        } else {
            // Otherwise start the given component explicitly
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(packagename, classname));
            m_instance.startActivity(intent);
        }
    }

    /**
     * Returns the icon as PNG bytes, using the platform default icon when the lookup throws; a
     * bitmap icon is compressed as it is, and any other drawable is first drawn at its intrinsic
     * size.
     */
    public byte[] getApplicationIcon(String packagename)
    {
        Drawable icon;
        try
        {
            icon = m_pm.getApplicationIcon(packagename);
        }
        catch (Exception err)
        {
            Log.e(_tag, "exception getApplicationIcon for " + packagename, err);
            icon = getDefaultApplicationIcon();
        }
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            // An icon that is no bitmap, such as an adaptive icon, is drawn into one.
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();
    }

    /**
     * The platform's default launcher icon, read through the resources of m_instance.
     */
    public static Drawable getDefaultApplicationIcon()
    {
        return m_instance.getResources().getDrawable(
            android.R.mipmap.sym_def_app_icon
        );
    }

    public boolean isAndroidTV()
    {
        return this.isTVDevice;
    }

    @SuppressWarnings("deprecation")
    public Point getMetrics() {
        // Starts from the DisplayMetrics size; on API 14 to 16 it tries getRawWidth/getRawHeight
        // by reflection, and on API 17 and higher getRealSize; if a reflective call fails, the
        // size found before it is kept.
        Display dpy = m_instance.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dpy.getMetrics(dm);

        int realWidth = dm.widthPixels;
        int realHeight = dm.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(dpy);
                realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(dpy);
            } catch (Exception ex) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(dpy, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (Exception ex) {
            }
        }

        return new Point(realWidth, realHeight);
    }

    /**
     * Returns the label of the package's launch activity; any exception, including a package with
     * no launch intent, gives "".
     */
    public String getApplicationLabel(String package_name)
    {
        String app_label = "";
        Log.d(_tag, "getting application name");

        try
        {
            ApplicationInfo app_info = m_pm.getApplicationInfo(package_name, 0);
            m_pm.getResourcesForApplication(app_info);
            Intent intent = m_pm.getLaunchIntentForPackage(package_name);
            ResolveInfo resol = m_pm.resolveActivity(intent, 0);
            app_label = resol.loadLabel(m_pm).toString();
        }
        catch (Exception err)
        {
            Log.e(_tag, "getApplicationLabel for " + package_name, err);
            app_label = "";
        }

        return app_label;
    }

    /**
     * Opens the system app-details settings screen, which takes the package as a "package:" URI.
     */
    public static void openApplicationInfo(String package_name)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.setData(Uri.parse("package:" + package_name));

        m_instance.startActivity(intent);
    }

    /**
     * The preset is stored before the request, so the listener compares readings against the new
     * value; USER_LANDSCAPE, for example, stores LANDSCAPE and requests USER_LANDSCAPE.
     */
    public void setOrientation(int savedOrientationPresetValue)
    {
        setOrientationPresetValue(savedOrientationPresetValue);

        setRequestedOrientation(savedOrientationPresetValue);
    }

    /**
     * USER_LANDSCAPE is stored as LANDSCAPE and USER_PORTRAIT as PORTRAIT, the values the listener
     * checks; any other value becomes UNSPECIFIED, so the listener never lifts it.
     */
    public void setOrientationPresetValue(int savedOrientationPresetValue)
    {
        // Maps the user-variant locks onto the fixed constants the orientation listener compares
        // against. Any other value becomes unspecified, so the listener never releases it.
        if (savedOrientationPresetValue ==
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            this.orientationPresetValue = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (savedOrientationPresetValue ==
             ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
            this.orientationPresetValue = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else
            this.orientationPresetValue = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * If the hard-coded package is launchable, the watch URL goes to its named activity; if that
     * start throws, or the package is not launchable, a plain VIEW intent for the URL goes to
     * whatever handler resolves it.
     */
    public void launchNetflix(String videoID) {
        Log.d(_tag, "launch netflix:" + videoID);

        if (isAppLaunchable("com.netflix.mediaclient",
                            "com.netflix.mediaclient.ui.launch.UIWebViewActivity"))
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.netflix.mediaclient",
                                    "com.netflix.mediaclient.ui.launch.UIWebViewActivity");
                intent.setData(Uri.parse("https://www.netflix.com/watch/" + videoID));
                startActivity(intent);
            }
            catch (Exception e)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.netflix.com/watch/" + videoID));
                startActivity(intent);
            }
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.netflix.com/watch/" + videoID));
            startActivity(intent);
        }
    }
}
