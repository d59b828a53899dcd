package com.zentalia.clockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
	WebView web = findViewById(R.id.webview);
	web.getSettings().setJavaScriptEnabled(true);
	// Page scripts reach callandroid through the name "Android"; the page must also define the
	// four android* functions called below.
	web.addJavascriptInterface(new WebAppInterface(this), "Android");
	web.setBackgroundColor(0xff000000);
        web.loadUrl("file:///android_asset/clock.htm");
    }

    @Override
    protected void onPause() {
	super.onPause();
	WebView web = findViewById(R.id.webview);
	web.evaluateJavascript("androidlosefocus();", null);
    }

    @Override
    protected void onResume() {
	super.onResume();
	WebView web = findViewById(R.id.webview);
	web.evaluateJavascript("androidgainfocus();", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	// let the page reshape itself for the new screen configuration
	super.onConfigurationChanged(newConfig);
	WebView web = findViewById(R.id.webview);
	web.evaluateJavascript("androidreshapescreen();", null);
    }

    @Override
    public void onBackPressed() {
        WebView web = findViewById(R.id.webview);
	// super is never called, so Back does not close the activity; the page decides and can send
	// "O" to finish it.
	web.evaluateJavascript("androidbackkey();", null);
    }

    public class WebAppInterface {
	Context mContext;
	/** Instantiate function to make Context available. */
	WebAppInterface(Context c) {
	    mContext = c;
	}

	@JavascriptInterface
	public String callandroid(String tosave) {
	    String answer = "";
	    
	    // Commands are dispatched on the first character, so an empty string throws here; "I" and
	    // "S" commands also need a second character.
	    if ((tosave.charAt(0) == "O".charAt(0))) {
		// close the activity
		MainActivity.this.finish();
	    }
	    else if (tosave.charAt(0) == "I".charAt(0)) {
		// Any second character other than "G" saves the text after the first two characters.
		if (tosave.charAt(1) == "G".charAt(0)) {
		    // get app widget instance id that was saved in file, if any
		    answer = getfile(mContext, "ZentaliaClockId.txt");
		    if (answer.length() == 0) answer = "-1";
		}
		else {
		    // save app widget instance id that was passed as data, to file
		    answer = putfile(mContext, tosave.substring(2), "ZentaliaClockId.txt");
		}
	    }
	    else if (tosave.charAt(0) == "S".charAt(0)) {
		// the command itself is echoed back
		answer = tosave;
		// Any second character other than "P" or "L" returns rotation to the sensor.
		if ((tosave.charAt(1) == "P".charAt(0))) {
		    // Lock screen portrait
		    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (tosave.charAt(1) == "L".charAt(0)) {
		    // Lock screen landscape
		    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
		    // Unlock screen
		    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	    }
	    else if (tosave.charAt(0) == "W".charAt(0)) {
		// get all widget instance ids for my app, delimit with commas into string
		ComponentName cn = new ComponentName(mContext, ZentaliaClockWidget.class);
		int[] ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(cn);
		for (int i = 0; i < ids.length; i += 1) {
		    // each id is offset by 10000
		    answer = answer + "," + (ids[i] + 10000);
		}
	    }
	    else if (tosave.charAt(0) == "F".charAt(0)) {
		// get the requested file
		answer = getfile(mContext, tosave.substring(1));
	    }
	    else if (tosave.charAt(0) == "R".charAt(0)) {
		// return the default or a specific clock's saved settings AND the list of all installed clocks
		String widgetid = tosave.substring(1);
		// An empty id means the default settings; a non-numeric id throws NumberFormatException.
		if (widgetid.length() == 0) widgetid = "-1";
		answer = getsettings(mContext, Integer.parseInt(widgetid));
		if (answer.length() == 0) {
		    answer = "-";
		}
		String installedapps = "";
		// get installed packages info
		final PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		int found = 0;
		for (int i = 0; i < packages.size(); i += 1) {
		    // assemble a list to put into answer
		    PackageInfo pi = packages.get(i);
		    String name = (String) pm.getApplicationLabel(pi.applicationInfo);
		    name = name + "  |  " + pi.packageName;
		    // exclude our own package! and require the string "clock"
		    if ((name.indexOf("Make Your Clock Widget ") == 0) || (name.toLowerCase().indexOf("clock") < 0)) continue;
		    if (found > 0) installedapps = installedapps + "\n";
		    installedapps = installedapps + " " + name;
		    found += 1;
		}
		// The reply is settings (or "-"), a "P" line, one space-prefixed line per app, then "R".
		answer = answer + "\nP\n" + installedapps + "\nR";
	    }
	    else if (tosave.charAt(0) == "C".charAt(0)) {
		// save settings to the given file
		String widgetid = tosave.substring(1, tosave.indexOf("\n"));
		boolean configuring = false;
		// For example, "CsC7\n..." gives id "7" and saves "C7\n...", keeping the leading "C" that
		// getsettings requires.
		if (widgetid.indexOf("sC") == 0) {
		    configuring = true;
		    widgetid = widgetid.substring(2);
		    tosave = tosave.substring(2);
		}
		String filename = "ZentaliaClockSettings.txt";
		// An empty id or "-1" writes the shared default file.
		if ((widgetid.length() != 0) && (!widgetid.equals("-1"))) {
		    filename = "ZentaliaClockSettings." + widgetid + ".txt";
		}
		answer = putfile(mContext, tosave, filename);
		if (!configuring) {
		    // instruct the clock widget to redraw (not when called from the configure activity)
		    String toast = "RS clock save/redraw - " + widgetid;
		    if (widgetid.length() == 0) toast = "RS clock save - default";
		    Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
		    if (widgetid.length() != 0) {
			// put it in a pending intent and the widget will rebuild itself
			Intent intent = new Intent(mContext, ZentaliaClockWidget.class);
			intent.setAction("ACTION_RAVITZCLOCKWIDGET_UPDATE_5");
			intent.putExtra("awid", Integer.parseInt(widgetid));
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// Request code 5 with FLAG_CANCEL_CURRENT replaces any earlier pending broadcast under
			// that code.
			PendingIntent pendingintent = PendingIntent.getBroadcast(mContext, 5, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			try {
			    // A cancelled send is ignored; the reply still reports the write result.
			    pendingintent.send();
			}
			catch (PendingIntent.CanceledException e) {
			}
		    }
		}
	    }
	    else {
		// unknown command
		answer = "x";
	    }

	    return answer;
	}
    }

    public String putfile(Context context, String filedata, String filename) {
	// save data to external storage folder file. returns "writegood" or "writebad"
	String answer = "writebad";
	// The file is overwritten, not appended; any IOException leaves the reply as "writebad".
	File file = new File(context.getExternalFilesDir(null), filename);
	try (FileOutputStream stream = new FileOutputStream(file)) {
	    if (!file.exists()) file.createNewFile();
	    stream.write(filedata.getBytes());
	    stream.flush();
	    answer = "writegood";
	}
	catch (java.io.IOException e) {
	}
	return answer;
    }

    public String getsettings(Context context, int forwidgetid) {
	// get saved settings for the given calling widget, or default settings if no file present for that particular callingwidget
	boolean hascustom = true;
	String widgetid = forwidgetid + "";
	// A negative id, or one without its own file, reads the shared default file instead.
	if ((forwidgetid < 0) || (!new File(context.getExternalFilesDir(null), "ZentaliaClockSettings." + widgetid + ".txt").exists())) {
	    // no custom settings saved for that particular widget, so use default clock settings
	    widgetid = "";
	    hascustom = false;
	}
	String answer = getfile(context, "ZentaliaClockSettings" + (widgetid.length() == 0 ? "" : "." + widgetid) + ".txt");
	String dummydefaults = "C\nsize=-1\ndateformat=E  yyyy  MMM d\ntimezone=1\ntouchpackage=com.zentalia.clockwidget\nbackgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\ntimecolor=100,100,100\nalarmcolor=0,100,100\ntextsize=0\nR";
	// The length check comes first so the charAt calls never see an empty string; content must
	// start with "C" and end with "R".
	if (answer.length() < 4) answer = dummydefaults;
	if (answer.charAt(0) != dummydefaults.charAt(0)) answer = dummydefaults;
	if (answer.charAt(answer.length() - 1) != dummydefaults.charAt(dummydefaults.length() - 1)) answer = dummydefaults;
	// Copying the defaults gives the widget its own file, so later reads take the custom path.
	if (!hascustom && forwidgetid >= 0) {
	    // save the default settings as the settings for this particular widget
	    putfile(context, answer, "ZentaliaClockSettings." + forwidgetid + ".txt");
	}
	return answer;
    }
    
    public String getfile(Context context, String filename) {
	// get the requested file from external storage folder. If it does not exist, return an empty string
	File textfile = new File(context.getExternalFilesDir(null), filename);
	if (textfile.exists()) {
	    try {
		String storedsettings = new String(Files.readAllBytes(Paths.get(textfile.toString())));
		return(storedsettings);
	    }
	    catch (java.io.IOException e) {
	    }
	}
	return("");
    }
}
