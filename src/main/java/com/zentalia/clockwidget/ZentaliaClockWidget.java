/*
 * The widget is drawn only in onReceive. The system callbacks onUpdate and
 * onAppWidgetOptionsChanged do not draw anything; they send an "UPDATE" broadcast back to this
 * same provider carrying the widget id, plus a size bucket from resize on a resize. onReceive then
 * loads that widget's settings text through getsettings and reads values with getsetting. It picks
 * a layout by size, applies colours, text scale, corner drawable, clock formats and the next
 * system alarm, and pushes the RemoteViews. Touches are also broadcasts to this class, handled by
 * the "RUNPACKAGE" branch, while getfile and putfile move the settings text to and from the
 * external files directory.
 */
package com.zentalia.clockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Home-screen clock widget. Settings are text files in the app's external files dir: a shared
 * default "ZentaliaClockSettings.txt" and one "ZentaliaClockSettings.<id>.txt" per widget. Each file
 * starts with a "C" line, holds key=value lines and ends with an "R" line.
 */
public class ZentaliaClockWidget extends AppWidgetProvider {
    /**
     * Prefix of the bottom-row touch action. onReceive appends the widget id, so each widget's
     * PendingIntent differs by action even though the request code is shared, and
     * FLAG_CANCEL_CURRENT does not replace another widget's intent.
     */
    private static final String ACTION_LAUNCHCLOCK_1 = "ACTION_RAVITZCLOCKWIDGET_RUNPACKAGE_1_";
    /**
     * Prefix of the top and middle rows' touch action, made unique per widget in the same way by
     * appending the id.
     */
    private static final String ACTION_LAUNCHCLOCK_2 = "ACTION_RAVITZCLOCKWIDGET_RUNPACKAGE_2_";

    /**
     * Runs when the last instance is removed and deletes only the shared default file; the
     * per-widget files are removed in onDeleted.
     */
    public void onDisabled(Context context) {
        File checkfile;
        checkfile = new File(context.getExternalFilesDir(null), "ZentaliaClockSettings.txt");
        if (checkfile.exists()) checkfile.delete();
        }

    /**
     * Removes the per-widget settings file of each deleted id; ids without a file are skipped.
     */
    public void onDeleted(Context context, int[] appWidgetIds) {
        int i;
        File checkfile;
        for (i = 0; i < appWidgetIds.length; i++) {
            checkfile = new File(context.getExternalFilesDir(null), "ZentaliaClockSettings." + appWidgetIds[i] + ".txt");
            if (checkfile.exists()) checkfile.delete();
            }
        }

    /**
     * Makes sure the shared default file exists, then asks onReceive to draw each widget. No
     * "size" extra is sent, so onReceive falls back to the size stored in that widget's settings.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // anytime your widget receives an update
        int i;
        final int FIRST = 1;
        Intent intent;
        PendingIntent pIntent;
        String prefs;

        File filecheck;
        filecheck = new File(context.getExternalFilesDir(null), "ZentaliaClockSettings.txt");
        if (!filecheck.exists()) {
            // The same default text is used by getsettings when a file is missing or malformed; it
            // starts with "C" and ends with "R" so that it passes that validation.
            prefs = "C\nsize=-1\ndateformat=E  yyyy  MMM d\ntimezone=1\ntouchpackage=com.zentalia.clockwidget\nbackgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\ntimecolor=100,100,100\nalarmcolor=0,100,100\ntextsize=0\nR";
            putfile(context, prefs, "ZentaliaClockSettings.txt");
            }

        for (i = 0; i < appWidgetIds.length; i++) {

            intent = new Intent(context, ZentaliaClockWidget.class);
            // onReceive matches on the substring "ACTION_RAVITZCLOCKWIDGET_UPDATE", so the numeric
            // suffix does not change how the broadcast is handled.
            intent.setAction("ACTION_RAVITZCLOCKWIDGET_UPDATE_" + FIRST);
            intent.putExtra("awid", appWidgetIds[i]);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Each pending intent is sent right after it is created, so one widget's redraw is
            // already dispatched before the next loop pass cancels and replaces it.
            pIntent = PendingIntent.getBroadcast(context, FIRST, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pIntent.send();
            } catch (android.app.PendingIntent.CanceledException e) {
                // It happens...
            }
        }
    }

    public void onAppWidgetOptionsChanged(
            Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        Intent intent;
        PendingIntent pIntent;
        int size;
        final int THIRD = 3;

        // The size bucket travels as the "size" extra; onReceive prefers it over the stored value
        // and writes it back to the settings when it differs.
        size = resize(appWidgetManager, appWidgetId);
        intent = new Intent(context, ZentaliaClockWidget.class);
        intent.setAction("ACTION_RAVITZCLOCKWIDGET_UPDATE_" + THIRD);
        intent.putExtra("size", size);
        intent.putExtra("awid", appWidgetId);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        pIntent = PendingIntent.getBroadcast(context, THIRD, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            // It happens...
        }
    }

    /**
     * Maps the reported widget size in dp to a layout bucket. For example, min width 300 and max
     * height 170 give 3, 200 and 120 give 2, and 200 and 100 give 1. A missing option reads as 0
     * and gives -1, which tells onReceive to use the stored size.
     */
    public int resize(AppWidgetManager appWidgetManager, int appWidgetId) {
        int size;
        Bundle options;
        int min_width;
        int max_height;

        size = 1;
        options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        min_width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        max_height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (min_width < 1 || max_height < 1) {
            size = -1;
            }
        else {
            if (max_height >= 160 && min_width > 250) size = 3;
            else if (max_height >= 115 && min_width > 160) size = 2;
            }
        return size;
        }

    /**
     * Looks up "\n<key>=" so that only whole keys at the start of a line match, and the first
     * occurrence wins. The scan needs a newline after the value, which the closing "R" line
     * supplies. For example, in "C\ntextsize=2\nR" the match is at 1, the value starts at 1+8+2=11
     * and the result is "2".
     */
    public String getsetting(String prefs, String setting, String defaultvalue) {
        int cntr1;
        int cntr2;
        String value;
        cntr1 = prefs.indexOf("\n" + setting + "=");
        if (cntr1 >= 0) {
            cntr2 = cntr1 + setting.length() + 2;
            while (prefs.charAt(cntr2) != "\n".charAt(0)) cntr2++;
            value = prefs.substring(cntr1 + setting.length() + 2, cntr2).trim();
            }
        else {
            value = defaultvalue;
            }
        return value;
        }

    /**
     * Replaces an existing value in place, keeping the rest of the text. Otherwise it inserts a
     * new key line before the closing "R". For example, "C\na=1\nR" with b=2 becomes
     * "C\na=1\nb=2\nR".
     */
    public String putsetting(String prefs, String setting, String settingvalue) {
        int cntr1;
        int cntr2;
        String thestring;
        cntr1 = prefs.indexOf("\n" + setting + "=");
        if (cntr1 >= 0) {
            cntr2 = cntr1 + setting.length() + 2;
            while (prefs.charAt(cntr2) != "\n".charAt(0))  cntr2++;
            thestring = prefs.substring(0, cntr1 + setting.length() + 2) + settingvalue + prefs.substring(cntr2);
            }
        else {
            // The appended "\nR\n" guarantees a match: when the text ends in "\nR" the match lands
            // there and drops that R, and when there is no R line the whole text is kept before
            // "R" is added back.
            thestring = prefs.substring(0, (prefs + "\nR\n").indexOf("\nR\n")) + '\n' + setting + '=' + settingvalue + "\nR";
            }
        return thestring;
        }

    /**
     * With a non-negative id it reads that widget's file and falls back to the shared default file
     * if it is missing. Text shorter than 4 characters, or not starting with "C" and ending with
     * "R", is replaced by the built-in defaults. A missing per-widget file is then created from
     * the result, so a new widget inherits the current shared defaults. With id -1 only the shared
     * file is read and nothing is written.
     */
    public String getsettings(Context context, int awid) {
        String prefs;
        String settingfilename;
        String awidfilename;
        File checkfile;
        boolean hascustom;

        settingfilename = "ZentaliaClockSettings.txt";
        hascustom = true;
        if (awid >= 0) {
            awidfilename = "ZentaliaClockSettings." + awid + ".txt";
            checkfile = new File(context.getExternalFilesDir(null), awidfilename);
            if (!checkfile.exists()) hascustom = false;
            else settingfilename = awidfilename;
            }
        prefs = getfile(context, settingfilename);
        if (prefs.length() < 4 || prefs.charAt(0) != "C".charAt(0)
         || prefs.charAt(prefs.length() - 1) != "R".charAt(0)) {
            prefs = "";
            }
        if (prefs.length() < 4) {
            prefs = "C\nsize=-1\ndateformat=E  yyyy  MMM d\ntimezone=1\ntouchpackage=com.zentalia.clockwidget\nbackgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\ntimecolor=100,100,100\nalarmcolor=0,100,100\ntextsize=0\nR";
            }
        if (!hascustom) putfile(context, prefs, "ZentaliaClockSettings." + awid + ".txt");
        return prefs;
        }

    /**
     * Returns "" when the file is missing or cannot be read; getsettings treats "" as invalid and
     * substitutes defaults. Bytes are decoded with the platform default charset.
     */
    public String getfile(Context context, String filename) {
        File checkfile;
        String filecontents = "";
        checkfile = new File(context.getExternalFilesDir(null), filename);
        if (checkfile.exists()) {
            try {
                filecontents = new String(Files.readAllBytes(Paths.get(checkfile.toString())));
                }
            catch (IOException e) {
                filecontents = "";
                }
            }
        return(filecontents);
        }

    /**
     * Overwrites the whole file with the given text and returns 0 on success or 1 on an
     * IOException. The callers shown do not check the result.
     */
    public int putfile(Context context, String contents, String filename) {
        File checkfile;
        int erc = 0;

        checkfile = new File(context.getExternalFilesDir(null), filename);
        try (FileOutputStream fos = new FileOutputStream(checkfile)) {
            if (!checkfile.exists()) checkfile.createNewFile();
            fos.write(contents.getBytes());
            fos.flush();
            }
        catch (IOException e) {
            erc = 1;
            }
        return erc;
        }

    /**
     * Colour settings are "r,g,b" percentages from 0 to 100, scaled to 0 to 255. For "100,40,0"
     * the red part gives 255.
     */
    public int red(String thecolor) {
        return (int) Math.round(Float.parseFloat(thecolor.substring(0,thecolor.indexOf(",")))*2.55);
        }

    /**
     * Takes the text between the first and second commas; for "100,40,0" that is 40, which gives
     * 102.
     */
    public int green(String thecolor) {
        String greenstuff;
        greenstuff = thecolor.substring(thecolor.indexOf(",")+1);
        return (int) Math.round(Float.parseFloat(greenstuff.substring(0,greenstuff.indexOf(",")))*2.55);
        }

    /**
     * Takes the text after the last comma; for "100,40,0" that is 0, which gives 0.
     */
    public int blue(String thecolor) {
        return (int) Math.round(Float.parseFloat(thecolor.substring(thecolor.lastIndexOf(",")+1))*2.55);
        }

    /**
     * Converts an opacity percentage to an alpha value from 0 to 255; the default 50 gives 127.
     */
    public int opacity(String thelevel) {
        return (int) Math.round(Float.parseFloat(thelevel)*2.55);
        }

    /**
     * Subtracts the default zone's offset as of now, not as of the given time. An offset of +2h
     * removes 7,200,000 ms.
     */
    public long localtogmt( long localtime) {
        return localtime - TimeZone.getDefault().getOffset(new Date().getTime());
        }

    /**
     * Adds the default zone's offset as of now, the inverse of localtogmt for the same moment.
     */
    public long gmttolocal(long gmttime) {
        return gmttime + TimeZone.getDefault().getOffset(new Date().getTime());
        }

    /**
     * super.onReceive first routes the standard widget broadcasts to onUpdate, onDeleted,
     * onDisabled and onAppWidgetOptionsChanged. The code below handles only this class's own
     * actions and the alarm-change broadcast.
     */
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ZentaliaClockWidget.class));
        final int DOTIMEDATE = 1;
        final int DOHOME = 2;

        int i;
        int size;
        int awid;
        int updatewidgets = 0;
        int touchalarm = 0;
        int touchclock = 0;
        int backgroundcornersint;
        String prefs;
        String packagetolaunch;
        String backgroundcolor;
        String backgroundopacity;
        String backgroundcorners;
        String timecolor;
        String alarmcolor;
        String textsize;
        String dateformat;
        String timezone;
        String storedsize;

        RemoteViews remoteViews;
        AlarmManager alarmManager;
        AlarmManager.AlarmClockInfo alarmClockInfo;
        Intent intent2;
        PendingIntent pendingIntent;

        String action = intent.getAction();
        if (action == null) {
            return;
            }

        // Missing extras give -1. A size of -1 means use the stored size, and an awid of -1 makes
        // getsettings read the shared default file.
        size = intent.getIntExtra("size", -1);
        awid = intent.getIntExtra("awid", -1);
        updatewidgets = 0;
        touchclock = 0;
        touchalarm = 0;
        // Actions are told apart by substring. Anything else, including the standard widget
        // actions already dispatched above, returns without drawing.
        if (action.contains("ACTION_RAVITZCLOCKWIDGET_UPDATE")) {
            updatewidgets = 1;
            }
        else if (action.contains("NEXT_ALARM_CLOCK_CHANGED")) {
            touchalarm = 1;
            }
        else if (action.contains("ACTION_RAVITZCLOCKWIDGET_RUNPACKAGE")) {
            touchclock = 1;
            }
        else return;

        // A changed alarm refreshes every widget through its own update broadcast
        if (touchalarm != 0) {
            for (i = 0; i < appWidgetIds.length; i++) {
                intent2 = new Intent(context, ZentaliaClockWidget.class);
                // The widget id is appended to the action so that each pending intent differs. No
                // size extra is added, so each redraw uses its stored size.
                intent2.setAction("ACTION_RAVITZCLOCKWIDGET_UPDATE_" + DOHOME + '_' + appWidgetIds[i]);
                intent2.putExtra("awid", appWidgetIds[i]);
                intent2.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                pendingIntent = PendingIntent.getBroadcast(context, DOHOME, intent2,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    pendingIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    // It happens...
                }
            }
            return;
            }

        if (touchclock != 0) {
            // The package extra is set by the click intents built further down. When it is this
            // app, the touched widget's id is written to ZentaliaClockId.txt before launching.
            packagetolaunch = intent.getStringExtra("package");
            if (packagetolaunch.equals("com.zentalia.clockwidget")) {
                putfile(context, awid + "", "ZentaliaClockId.txt");
                }
            // getLaunchIntentForPackage returns null for a package with no launch activity, and
            // then the touch does nothing.
            intent2 = context.getPackageManager().getLaunchIntentForPackage(packagetolaunch);
            if (intent2 != null) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent2,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    pendingIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    // It happens...
                }
            }
            return;
            }

        // This call may create the widget's own settings file as a side effect.
        prefs = getsettings(context, awid);

        // These defaults apply only when a key is absent. Integer.parseInt throws on a non-numeric
        // value, so the numeric settings must hold plain integers.
        backgroundopacity = getsetting(prefs, "backgroundopacity", "0");
        backgroundcolor = getsetting(prefs, "backgroundcolor", "0,0,0");
        backgroundcorners = getsetting(prefs, "backgroundcorners", "4");
        backgroundcornersint = Integer.parseInt(backgroundcorners);
        timecolor = getsetting(prefs, "timecolor", "100,100,100");
        alarmcolor = getsetting(prefs, "alarmcolor", "0,100,100");
        packagetolaunch = getsetting(prefs, "touchpackage", "com.zentalia.clockwidget");
        textsize = getsetting(prefs, "textsize", "0");
        int textsizeint = Integer.parseInt(textsize);
        dateformat = getsetting(prefs, "dateformat", "E yyyy MMM d");
        timezone = getsetting(prefs, "timezone", "0");
        int timezoneint = Integer.parseInt(timezone);
        storedsize = getsetting(prefs, "size", "1");
        int storedsizeint = Integer.parseInt(storedsize);

        // Resolution of the size. For example, a resize extra of 2 with a stored -1 gives 2, which
        // differs and is saved. An onUpdate redraw with -1 stored uses -1, is clamped to 1, and 1
        // is then saved.
        if (size < 0) size = storedsizeint;
        if (size < 0 || size > 3) size = 1;
        if (size != storedsizeint) putfile(context, putsetting(prefs, "size", size + ""), "ZentaliaClockSettings." + awid + ".txt");

        // Bucket 3 selects the "b" layout, 2 the "m" layout and anything else the "s" layout. Each
        // must define the view ids set below.
        if (size==3) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.zentalia_clock_widget_b);
        } else if (size==2) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.zentalia_clock_widget_m);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.zentalia_clock_widget_s);
        }

        // The top and middle text uses timecolor and the two alarm fields use alarmcolor.
        remoteViews.setTextColor(R.id.tvTopLeft, Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
        remoteViews.setTextColor(R.id.tvTopMiddle, Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
        remoteViews.setTextColor(R.id.tvMiddleLeft, Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
        remoteViews.setTextColor(R.id.tvBottomMiddle, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
        remoteViews.setTextColor(R.id.tvBottomRight, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));

        // The horizontal text scale is 0.9 plus 0.1 per textsize step: 0 gives 0.9 and 2 gives
        // 1.1.
        remoteViews.setFloat(R.id.tvTopLeft, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));
        remoteViews.setFloat(R.id.tvTopMiddle, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));
        remoteViews.setFloat(R.id.tvMiddleLeft, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));
        remoteViews.setFloat(R.id.tvBottomRight, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));

        // The background image is tinted with a colour filter, and its alpha comes from the
        // opacity percentage.
        remoteViews.setInt(R.id.tvImage,"setColorFilter",Color.rgb(red(backgroundcolor), green(backgroundcolor), blue(backgroundcolor)));
        remoteViews.setInt(R.id.tvImage,"setAlpha", opacity(backgroundopacity));
        // Only 0, 2, 4, 6, 8 and 10 have their own drawable; any other value, including 12, uses
        // rounded_corner_12.
        if (backgroundcornersint == 0) {
            remoteViews.setImageViewResource(R.id.tvImage, R.drawable.rounded_corner_0);
            }
        else if (backgroundcornersint == 2) {
            remoteViews.setImageViewResource(R.id.tvImage, R.drawable.rounded_corner_2);
            }
        else if (backgroundcornersint == 4) {
            remoteViews.setImageViewResource(R.id.tvImage, R.drawable.rounded_corner_4);
            }
        else if (backgroundcornersint == 6) {
            remoteViews.setImageViewResource(R.id.tvImage, R.drawable.rounded_corner_6);
            }
        else if (backgroundcornersint == 8) {
            remoteViews.setImageViewResource(R.id.tvImage, R.drawable.rounded_corner_8);
            }
        else if (backgroundcornersint == 10) {
            remoteViews.setImageViewResource(R.id.tvImage, R.drawable.rounded_corner_10);
        }
        else {
            remoteViews.setImageViewResource(R.id.tvImage, R.drawable.rounded_corner_12);
        }

        // The same pattern is given for 12-hour and 24-hour mode, so the middle row shows the
        // configured date format whatever the device's clock setting.
        remoteViews.setCharSequence(R.id.tvMiddleLeft, "setFormat12Hour", dateformat);
        remoteViews.setCharSequence(R.id.tvMiddleLeft, "setFormat24Hour", dateformat);
        // With timezone 0 the top-middle view shows only the AM/PM marker in 12-hour mode and a
        // blank in 24-hour mode. Otherwise the zone name is appended.
        if (timezoneint == 0) {
            remoteViews.setFloat(R.id.tvTopLeft, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));
            remoteViews.setFloat(R.id.tvTopMiddle, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));
            remoteViews.setCharSequence(R.id.tvTopMiddle, "setFormat12Hour", " a");
            remoteViews.setCharSequence(R.id.tvTopMiddle, "setFormat24Hour", " ");
        }
        else {
            // The length of the current short zone name in the default zone decides the branch. A
            // name longer than 6 characters gets 0.8-based scaling and one space less padding.
            SimpleDateFormat sdf = new SimpleDateFormat("z");
            String shortTimeZone = sdf.format(new Date());
            // Long zone names get narrower text
            if (shortTimeZone.length() > 6 ) {
                remoteViews.setFloat(R.id.tvTopLeft, "setTextScaleX", (float) (0.8 + (0.1 * textsizeint)));
                remoteViews.setFloat(R.id.tvTopMiddle, "setTextScaleX", (float) (0.8 + (0.1 * textsizeint)));
                remoteViews.setCharSequence(R.id.tvTopMiddle, "setFormat12Hour", " a zz");
                remoteViews.setCharSequence(R.id.tvTopMiddle, "setFormat24Hour", " zz");
            }
            else {
                remoteViews.setFloat(R.id.tvTopLeft, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));
                remoteViews.setFloat(R.id.tvTopMiddle, "setTextScaleX", (float) (0.9 + (0.1 * textsizeint)));
                remoteViews.setCharSequence(R.id.tvTopMiddle, "setFormat12Hour", " a  zz");
                remoteViews.setCharSequence(R.id.tvTopMiddle, "setFormat24Hour", "  zz");
            }
        }

        // The top and middle rows send the configured package, and the bottom row always sends
        // this app's package. The widget id is carried in both the action and the extra.
        intent2 = new Intent(context, ZentaliaClockWidget.class);
        intent2.setAction(ACTION_LAUNCHCLOCK_2 + awid);
        intent2.putExtra("awid", awid);
        intent2.putExtra("package", packagetolaunch);
        pendingIntent = PendingIntent.getBroadcast(context, DOHOME, intent2,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Touching the top or middle row launches the configured package
        remoteViews.setOnClickPendingIntent(R.id.tvTop, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.tvMiddle, pendingIntent);
        intent2 = new Intent(context, ZentaliaClockWidget.class);
        intent2.setAction(ACTION_LAUNCHCLOCK_1 + awid);
        intent2.putExtra("awid", awid);
        intent2.putExtra("package", "com.zentalia.clockwidget");
        pendingIntent = PendingIntent.getBroadcast(context, DOTIMEDATE, intent2,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Touching the bottom row launches this app for this widget
        remoteViews.setOnClickPendingIntent(R.id.tvBottom, pendingIntent);

        // getNextAlarmClock returns null when no alarm is set, and then both alarm fields are
        // blanked. The format follows the device's 12-hour or 24-hour setting.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String theAlarmDate = "";
        String theAlarmAMPM = "";
        if (alarmManager != null) {
            alarmClockInfo = alarmManager.getNextAlarmClock();
            if (alarmClockInfo != null) {
                long nextAlarm = alarmClockInfo.getTriggerTime();
                if (!DateFormat.is24HourFormat(context))  {
                    theAlarmDate = new SimpleDateFormat("E  h:mm").format(nextAlarm);
                    theAlarmAMPM = new SimpleDateFormat(" a").format(nextAlarm);
                }
                else {
                    theAlarmDate = new SimpleDateFormat("E  HH:mm").format(nextAlarm);
                    theAlarmAMPM = "";
                }
            }
        }
        // In 24-hour mode the AM/PM field is empty, so only the day and time show.
        remoteViews.setTextViewText(R.id.tvBottomMiddle, theAlarmDate);
        remoteViews.setTextViewText(R.id.tvBottomRight, theAlarmAMPM);
        // Tell the widget manager
        appWidgetManager.updateAppWidget(awid, remoteViews);
        }
    }
