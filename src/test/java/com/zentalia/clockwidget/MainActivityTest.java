/*
 * Tests the activity that hosts the clock page in a WebView and the JavaScript bridge it registers
 * under the name "Android". Each test starts a new activity the way the launcher would and takes
 * the bridge object from the WebView shadow. The tests then send command strings to callandroid,
 * where the leading letters pick the action. Results are checked against the WebView, the
 * requested orientation, toasts, and files in the external files directory.
 */
package com.zentalia.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected settings text for a widget with no saved file: a "C" line, then key=value lines,
     * then a closing "R" line. The read tests compare whole strings against it, so any change to
     * the defaults written by the app must be repeated here.
     */
    private static final String DEFAULTS = "C\nsize=-1\ndateformat=E  yyyy  MMM d\ntimezone=1\ntouchpackage=com.zentalia.clockwidget\nbackgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\ntimecolor=100,100,100\nalarmcolor=0,100,100\ntextsize=0\nR";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void launch() {
        // The launch intent comes from the package manager, so the manifest must declare a
        // launcher entry for the activity. setup() then runs create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zentalia.clockwidget");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // The bridge is looked up by the same name the page calls. Had it been registered under
        // another name this would give null, which the first test checks.
        bridge = (MainActivity.WebAppInterface) shadowOf(web()).getJavascriptInterface("Android");
    }

    private WebView web() {
        return activity.findViewById(R.id.webview);
    }

    private File file(String name) {
        return new File(activity.getExternalFilesDir(null), name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()));
    }

    @Test
    public void launcherStartShowsThePageWithTheBridge() {
        assertEquals("file:///android_asset/clock.htm", shadowOf(web()).getLastLoadedUrl());
        assertNotNull(bridge);
        // 0xff000000 is fully opaque black.
        assertEquals(0xff000000, shadowOf(web()).getBackgroundColor());
    }

    @Test
    public void lifecycleAndBackReachThePageWhichDefinesTheFourCalls() throws Exception {
        // The page source is read so that each JavaScript call the activity makes is also shown to
        // be defined in the asset.
        String page = new String(activity.getAssets().open("clock.htm").readAllBytes());
        controller.pause();
        assertEquals("androidlosefocus();", shadowOf(web()).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("androidgainfocus();", shadowOf(web()).getLastEvaluatedJavascript());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance after a configuration change shows the activity handles rotation
        // itself instead of being recreated. Because of that the page is only told to reshape.
        assertSame(activity, controller.get());
        assertEquals("androidreshapescreen();", shadowOf(web()).getLastEvaluatedJavascript());
        // Back needs both key down and key up to reach the page. The activity must not finish, so
        // the page decides what back does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("androidbackkey();", shadowOf(web()).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        for (String call : new String[] {"androidlosefocus", "androidgainfocus", "androidreshapescreen", "androidbackkey"}) {
            assertTrue(call, page.contains("function " + call + "()"));
        }
    }

    @Test
    public void closeFinishesAndUnknownAnswersX() {
        // "Q" is not a known command and answers "x".
        assertEquals("x", bridge.callandroid("Q"));
        assertFalse(activity.isFinishing());
        bridge.callandroid("O");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetIdIsMinusOneUntilSaved() {
        // Before any IS command the stored widget id reads "-1". IS followed by digits stores
        // those digits as the id.
        assertEquals("-1", bridge.callandroid("IG"));
        assertEquals("writegood", bridge.callandroid("IS42"));
        assertEquals("42", bridge.callandroid("IG"));
    }

    @Test
    public void orientationLocksAndUnlocksAndEchoes() {
        // SP and SU echo their own command text. SL changes the orientation but its answer is not
        // checked.
        assertEquals("SP", bridge.callandroid("SP"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.callandroid("SL");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("SU", bridge.callandroid("SU"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void widgetsAreListedPlusTenThousand() {
        int[] ids = shadowOf(AppWidgetManager.getInstance(activity))
                .createWidgets(ZentaliaClockWidget.class, R.layout.zentalia_clock_widget_s, 2);
        // Each widget id is written with a leading comma and raised by 10000; ids 3 and 4 would
        // give ",10003,10004".
        assertEquals("," + (ids[0] + 10000) + "," + (ids[1] + 10000), bridge.callandroid("W"));
    }

    @Test
    public void fileIsReadOrEmptyWhenMissing() throws Exception {
        Files.write(file("notes.txt").toPath(), "hello".getBytes());
        assertEquals("hello", bridge.callandroid("Fnotes.txt"));
        // A missing file reads as an empty string rather than failing.
        assertEquals("", bridge.callandroid("Fmissing.txt"));
    }

    @Test
    public void readGivesSettingsAndTheInstalledClockAppsButThisOne() throws Exception {
        install("com.example.alarmclock", "Alarm Clock");
        install("com.example.notes", "Notes");
        // After the settings comes a "P" line, then one line per listed app as label, "  |  ",
        // package, then "R". Of the two installed apps only Alarm Clock appears.
        assertEquals(DEFAULTS + "\nP\n Alarm Clock  |  com.example.alarmclock\nR", bridge.callandroid("R"));
        // With no id the defaults are returned but not written to a file for -1. With an id they
        // are saved to that widget's file.
        assertFalse(file("ZentaliaClockSettings.-1.txt").exists());
        assertTrue(bridge.callandroid("R7").startsWith(DEFAULTS + "\nP\n"));
        assertEquals(DEFAULTS, read("ZentaliaClockSettings.7.txt"));
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localized label lets the package manager return this text as the app name without
        // any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void changeSavesTheDefaultOrAWidgetWithAToast() throws Exception {
        // The command text is stored verbatim, "C" prefix included. With no digits after C it goes
        // to the shared default file and the toast says "default". With digits it goes to that
        // widget's file and the toast names the id.
        assertEquals("writegood", bridge.callandroid("C\ntimezone=0\nR"));
        assertEquals("C\ntimezone=0\nR", read("ZentaliaClockSettings.txt"));
        assertEquals("RS clock save - default", ShadowToast.getTextOfLatestToast());
        assertEquals("writegood", bridge.callandroid("C7\ntimezone=1\nR"));
        assertEquals("C7\ntimezone=1\nR", read("ZentaliaClockSettings.7.txt"));
        assertEquals("RS clock save/redraw - 7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configuringSaveShowsNoToast() throws Exception {
        // The "s" after C is dropped before saving, so the file holds "C8…". The save also shows
        // no toast.
        assertEquals("writegood", bridge.callandroid("CsC8\ntextsize=2\nR"));
        assertEquals("C8\ntextsize=2\nR", read("ZentaliaClockSettings.8.txt"));
        assertNull(ShadowToast.getLatestToast());
    }
}
