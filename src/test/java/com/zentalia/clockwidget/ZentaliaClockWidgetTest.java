/*
 * Tests the clock widget provider through Robolectric's AppWidgetManager shadow. Widgets are
 * created or broadcasts are sent, then the main looper is idled so the provider's queued work
 * runs. The test then inflates the widget's current RemoteViews with getViewFor and inspects them.
 * Settings live as "C…R" text files in the external files directory: one shared default file and
 * one per widget id. Some tests call the provider's resize and settings-string helpers directly on
 * a new instance.
 */
package com.zentalia.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ZentaliaClockWidgetTest {
    private Application app;
    private AppWidgetManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
    }

    private int addWidget() {
        // The provider's update only finishes once queued main-looper work runs. Without idle the
        // views and files would not exist yet.
        int id = shadowOf(manager).createWidget(ZentaliaClockWidget.class, R.layout.zentalia_clock_widget_s);
        idle();
        return id;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()));
    }

    private <T extends View> T view(int id, int viewId) {
        // getViewFor inflates the RemoteViews most recently pushed for that id. Each check
        // therefore sees the latest redraw.
        return shadowOf(manager).getViewFor(id).findViewById(viewId);
    }

    /** Sends what the system sends the provider itself: options changed, deleted, disabled. */
    private void system(String action, int id, Bundle options) {
        // An explicit component limits delivery to the provider. The single id and the id array
        // are both set, and options may be null, matching what the system includes for each of
        // these actions.
        Intent intent = new Intent(action).setComponent(new ComponentName(app, ZentaliaClockWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
        app.sendBroadcast(intent);
        idle();
    }

    private void resizeTo(int id, int minWidth, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        // The options are stored in the manager first, because the provider reads the bounds from
        // there and not only from the broadcast extras.
        manager.updateAppWidgetOptions(id, options);
        system(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id, options);
    }

    @Test
    public void addedWidgetIsDrawnFromTheSharedDefault() throws Exception {
        int id = addWidget();
        assertTrue(read("ZentaliaClockSettings.txt").contains("\ntimecolor=100,100,100\n"));
        TextClock time = view(id, R.id.tvTopLeft);
        // Colors are given as percent per channel: timecolor 100,100,100 draws white and
        // alarmcolor 0,100,100 draws cyan.
        assertEquals(Color.WHITE, time.getCurrentTextColor());
        assertEquals(0.9f, time.getTextScaleX(), 0.001f);
        assertEquals(Color.CYAN, ((TextView) view(id, R.id.tvBottomMiddle)).getCurrentTextColor());
        assertEquals("E  yyyy  MMM d", ((TextClock) view(id, R.id.tvMiddleLeft)).getFormat12Hour());
        // With timezone=1 the top middle clock format includes a zone pattern.
        assertTrue(((TextClock) view(id, R.id.tvTopMiddle)).getFormat12Hour().toString().contains("zz"));
        ImageView background = view(id, R.id.tvImage);
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());
        // backgroundopacity=50 gives alpha 127, from half of 255 rounded down.
        assertEquals(127, background.getImageAlpha());
        assertEquals(4f, ((GradientDrawable) background.getDrawable()).getCornerRadius(), 0.001f);
    }

    @Test
    public void resizedWidgetTakesTheLayoutOfItsSizeAndStoresIt() throws Exception {
        int id = addWidget();
        // 200x120 maps to size 2 with 40px time text, and 300x200 maps to size 3 with 56px. The
        // 0x0 bounds give -1 in the table below, and the stored size 3 and the 56px text stay in
        // place.
        resizeTo(id, 200, 120);
        assertEquals(40f, ((TextClock) view(id, R.id.tvTopLeft)).getTextSize(), 0.01f);
        assertTrue(read("ZentaliaClockSettings." + id + ".txt").contains("\nsize=2\n"));
        resizeTo(id, 300, 200);
        assertEquals(56f, ((TextClock) view(id, R.id.tvTopLeft)).getTextSize(), 0.01f);
        resizeTo(id, 0, 0);
        assertEquals(56f, ((TextClock) view(id, R.id.tvTopLeft)).getTextSize(), 0.01f);
        assertTrue(read("ZentaliaClockSettings." + id + ".txt").contains("\nsize=3\n"));
    }

    @Test
    public void nextAlarmChangedRedrawsEveryWidgetWithTheAlarm() {
        int[] ids = {addWidget(), addWidget()};
        // With no alarm clock set, the alarm field is empty.
        app.sendBroadcast(new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        idle();
        assertEquals("", ((TextView) view(ids[0], R.id.tvBottomMiddle)).getText().toString());
        Calendar alarm = Calendar.getInstance();
        alarm.set(2030, Calendar.JANUARY, 7, 19, 5);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // The alarm is set for 19:05. Only the weekday and time are shown, formatted by the system
        // 12/24-hour setting below.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm.getTimeInMillis(), null),
                android.app.PendingIntent.getBroadcast(app, 0, new Intent("alarm"), android.app.PendingIntent.FLAG_IMMUTABLE));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        app.sendBroadcast(new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        idle();
        for (int id : ids) {
            // In 12-hour mode the time loses its hour offset and " PM" goes to the separate
            // right-hand view. In 24-hour mode that view is emptied.
            assertEquals("Mon  7:05", ((TextView) view(id, R.id.tvBottomMiddle)).getText().toString());
            assertEquals(" PM", ((TextView) view(id, R.id.tvBottomRight)).getText().toString());
        }
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        app.sendBroadcast(new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        idle();
        assertEquals("Mon  19:05", ((TextView) view(ids[1], R.id.tvBottomMiddle)).getText().toString());
        assertEquals("", ((TextView) view(ids[1], R.id.tvBottomRight)).getText().toString());
    }

    @Test
    public void touchedRowsOpenTheChosenAppOrThisOne() throws Exception {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
        // A launchable activity is registered so the widget's touch intent can be resolved for the
        // package named by touchpackage.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, launcher);
        Files.write(file("ZentaliaClockSettings.txt").toPath(), "C\ntouchpackage=com.example.clock\nR".getBytes());
        int id = addWidget();
        // The middle row opens the configured package's launcher activity.
        view(id, R.id.tvMiddle).performClick();
        idle();
        assertEquals(clock, shadowOf(app).getNextStartedActivity().getComponent());
        // The bottom row records the widget id in ZentaliaClockId.txt, then opens MainActivity, so
        // the app knows which widget to edit.
        view(id, R.id.tvBottom).performClick();
        idle();
        assertEquals(id + "", read("ZentaliaClockId.txt"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingFromTheAppRedrawsThatWidget() {
        int id = addWidget();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface)
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
        // A save whose C is followed by a widget id redraws that widget: timecolor 100,0,0 gives
        // red and alarmcolor 0,0,100 gives blue.
        assertEquals("writegood", bridge.callandroid("C" + id + "\ntimecolor=100,0,0\nalarmcolor=0,0,100\nR"));
        idle();
        assertEquals(Color.RED, ((TextClock) view(id, R.id.tvTopLeft)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) view(id, R.id.tvBottomMiddle)).getCurrentTextColor());
    }

    @Test
    public void deletedWidgetLosesItsFileAndTheLastOneTheDefault() {
        int first = addWidget();
        int second = addWidget();
        // Deleting one widget removes only its own file while another widget remains. The shared
        // default file is gone after the last deletion and the disabled broadcast.
        system(AppWidgetManager.ACTION_APPWIDGET_DELETED, first, null);
        assertFalse(file("ZentaliaClockSettings." + first + ".txt").exists());
        assertTrue(file("ZentaliaClockSettings." + second + ".txt").exists());
        assertTrue(file("ZentaliaClockSettings.txt").exists());
        system(AppWidgetManager.ACTION_APPWIDGET_DELETED, second, null);
        system(AppWidgetManager.ACTION_APPWIDGET_DISABLED, second, null);
        assertFalse(file("ZentaliaClockSettings.txt").exists());
    }

    @Test
    public void resizeMapsBoundsToSizes() {
        int id = addWidget();
        // Each row is min width, max height and expected size. A width up to 160 gives 1. A width
        // of 161–250 gives 2 only from a height of 115. A width from 251 gives 3 only from a
        // height of 160, else 2. 0x0 gives -1.
        int[][] cases = {{0, 0, -1}, {160, 200, 1}, {161, 114, 1}, {161, 115, 2}, {250, 200, 2}, {251, 159, 2}, {251, 160, 3}};
        for (int[] c : cases) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, c[0]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, c[1]);
            manager.updateAppWidgetOptions(id, options);
            assertEquals(c[0] + "x" + c[1], c[2], new ZentaliaClockWidget().resize(manager, id));
        }
    }

    @Test
    public void settingsAreFoundAndReplacedByTheirWholeKey() {
        ZentaliaClockWidget widget = new ZentaliaClockWidget();
        String prefs = "C\ntextsize=2\nsize=3\nR";
        // Keys match whole, so "textsize=2" is not read as size. A missing key returns the given
        // default.
        assertEquals("3", widget.getsetting(prefs, "size", "1"));
        assertEquals("1", widget.getsetting("C\ntextsize=2\nR", "size", "1"));
        // putsetting replaces an existing value in place and appends a missing key just before the
        // closing "R".
        assertEquals("C\ntextsize=2\nsize=1\nR", widget.putsetting(prefs, "size", "1"));
        assertEquals("C\ntextsize=2\nsize=3\ntimezone=0\nR", widget.putsetting(prefs, "timezone", "0"));
    }

    @Test
    public void settingsTooShortOrWithoutMarkersFallBackToTheDefaults() throws Exception {
        ZentaliaClockWidget widget = new ZentaliaClockWidget();
        // The three cases are too short, missing the leading "C", and missing the trailing "R".
        // Each makes getsettings return the defaults.
        for (String bad : new String[] {"C\nR", "size=2\nR", "C\nsize=2"}) {
            Files.write(file("ZentaliaClockSettings.5.txt").toPath(), bad.getBytes());
            assertTrue(bad, widget.getsettings(app, 5).contains("\ntouchpackage=com.zentalia.clockwidget\n"));
        }
    }

    @Test
    public void cornerWithoutItsOwnDrawableTakesTheTwelve() throws Exception {
        // A backgroundcorners value of 5 gives a 12 radius, the fallback for a value that has no
        // matching drawable.
        Files.write(file("ZentaliaClockSettings.txt").toPath(), "C\nbackgroundcorners=5\nR".getBytes());
        int id = addWidget();
        ImageView background = view(id, R.id.tvImage);
        assertEquals(12f, ((GradientDrawable) background.getDrawable()).getCornerRadius(), 0.001f);
    }
}
