/*
 * Shows a crash screen where the user can report the crash or close it, optionally wiping saved
 * game state first. Reporting sends a filtered logcat request to an external log-collector app
 * through the SEND_LOG intent. If no activity handles that intent, a package-added receiver is
 * registered and the user is offered the collector's market page, so the log is sent once the
 * collector is installed. The crashed process comes from the "pid" intent extra and is killed
 * after the log request is started.
 */
package com.tordeno.dev.aow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.List;

public class CrashHandler extends Activity
{
	public static final String TAG = "CrashHandler";
	
	/**
	 * Intent action and extra keys that make up the request handed to the external log collector
	 * activity.
	 */
	public static final String ACTION_SEND_LOG = "com.xtralogic.logcollector.intent.action.SEND_LOG";
	public static final String EXTRA_SEND_INTENT_ACTION = "com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION";
	public static final String EXTRA_DATA = "com.xtralogic.logcollector.intent.extra.DATA";
	public static final String EXTRA_ADDITIONAL_INFO = "com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO";
	public static final String EXTRA_FILTER_SPECS = "com.xtralogic.logcollector.intent.extra.FILTER_SPECS";
	public static final String EXTRA_FORMAT = "com.xtralogic.logcollector.intent.extra.FORMAT";
	public static final String LOG_COLLECTOR_PKG_NAME = "com.xtralogic.android.logcollector";
	
	public static final String BUILD_VERSION = "1.0.1";
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setTitle(R.string.crashtitle);
    	setContentView(R.layout.crashhandler);
    	
    	Button btnReport = (Button) findViewById(R.id.report);
    	Button btnClose = (Button) findViewById(R.id.close);
    	final CheckBox chckBoxClear = (CheckBox) findViewById(R.id.forget);
    	// PID of the crashed process, supplied by the starter of this activity; it is 0 when the
    	// extra is absent.
    	final int callerPid = getIntent().getIntExtra("pid", 0);

    	btnReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing runs before the log request, so the wipe happens even if sending is
				// later cancelled.
				if(chckBoxClear.isChecked())
					clearState();

				PackageManager pkgMgr = getPackageManager();
				Intent sndLogInt = new Intent(ACTION_SEND_LOG);
				// MATCH_DEFAULT_ONLY keeps only activities that startActivity could launch for
				// this implicit intent, so an empty list means sendLog would find no handler.
				final List<ResolveInfo> rslvList = pkgMgr.queryIntentActivities(sndLogInt, PackageManager.MATCH_DEFAULT_ONLY);
				if(rslvList.size() == 0)
				{
					IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
					filter.addDataScheme("package");
					// Pattern type 0 is PatternMatcher.PATTERN_LITERAL, so only the exact
					// collector package name triggers the receiver.
					filter.addDataSchemeSpecificPart(LOG_COLLECTOR_PKG_NAME, 0);
					
					// send the log once the log collector has been installed
					registerReceiver(new BroadcastReceiver() {
						
						@Override
						public void onReceive(Context context, Intent intent)
						{
							// The receiver unregisters itself after its first broadcast, so a
							// later reinstall of the collector does not send a second report.
							sendLog();
							unregisterReceiver(this);
							android.os.Process.killProcess(callerPid);
						}
					}, filter);
					
					// open the play store
					new AlertDialog.Builder(CrashHandler.this)
						.setTitle(getString(R.string.app_name))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(R.string.prompt_install_logcollector)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + LOG_COLLECTOR_PKG_NAME));
								marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(marketIntent);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				}
				else
				{
					// With a handler present, the log request is started before the crashed
					// process and then this process are killed.
					sendLog();
					android.os.Process.killProcess(callerPid);
					android.os.Process.killProcess(android.os.Process.myPid());	
				}
			}
		});
		
    	btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(chckBoxClear.isChecked())
					clearState();
				
				finish();
				// finish() is followed by killing this process, so the activity's process does not
				// linger after closing.
				android.os.Process.killProcess(android.os.Process.myPid());	
			}
		});
    }
    
    String readBuffer(InputStream stream) throws IOException
    {
    	// Reads line by line and rejoins with "\n", so any non-empty result ends in a newline,
    	// which the caller's trim() removes; closing the reader also closes the stream.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 128);
		StringBuilder log=new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
		{
			log.append(line);
			log.append("\n");
		}
		
		reader.close();
		return log.toString();
    }
    
	protected String constructEmailSubject()
	{
		// These defaults survive any exception, and one catch covers both steps, so a getprop
		// failure also skips the package lookup and leaves versionName "0" and buildVer 0.
		String cmVer = "";
		String versionName = "0";
		int buildVer = 0;
		try
		{
			// Get the cm version
			Process cmProcess = Runtime.getRuntime().exec(new String[] {"getprop", "ro.modversion"});
			cmVer = readBuffer(cmProcess.getInputStream()).trim();
			cmProcess.destroy();
			PackageManager pkgMgr = getPackageManager();
			PackageInfo pkgInfo = pkgMgr.getPackageInfo(getPackageName(), 0);
			versionName = pkgInfo.versionName;
			buildVer = pkgInfo.versionCode;
		}
		catch(Exception e) {}
		
		// Empty is original
		if(cmVer.length() == 0)
			cmVer = "original";
		
		// Arguments fill indexes 0 to 4 of the crash_subject template in this order; MessageFormat
		// formats the int version code with locale grouping, so 1234 can appear as "1,234".
		return MessageFormat.format(getString(R.string.crash_subject), versionName, buildVer, Build.MODEL, cmVer, Build.FINGERPRINT);
	}
	
    protected void sendLog()
    {
		Intent intent = new Intent(ACTION_SEND_LOG);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The collector is told to send through ACTION_SENDTO to a mailto URI, with the preamble
    	// and blank lines placed ahead of the log.
    	intent.putExtra(EXTRA_SEND_INTENT_ACTION, Intent.ACTION_SENDTO);
    	intent.putExtra(EXTRA_DATA, Uri.parse("mailto:" + getString(R.string.crash_email)));
    	intent.putExtra(EXTRA_ADDITIONAL_INFO, getString(R.string.crash_preamble) + "\n\n\n");
    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, constructEmailSubject());
    	
    	// Only get the log messages we need
    	intent.putExtra(EXTRA_FORMAT, "threadtime");
    	// Each spec is tag:level in logcat filter syntax; the final "*:S" silences all other tags,
    	// so for example "dalvikvm:W" keeps only warnings and errors from that tag.
    	final String[] filterSpecs = new String [11];
    	filterSpecs[0] = "AndroidRuntime:E";
    	filterSpecs[1] = "DEBUG:I";
    	filterSpecs[2] = "System.err:V";
    	filterSpecs[3] = "dalvikvm:W";
    	filterSpecs[4] = "ActivityManager:W";
    	filterSpecs[5] = "WindowManager:W";
    	// add mods logs hopefully covers everything
    	filterSpecs[6] = "OpenFeint:I";
    	filterSpecs[7] = "raz0r:V";
    	filterSpecs[8] = "GLWGActivity:V";
    	filterSpecs[9] = "libEGL:D";
    	filterSpecs[10] = "*:S";
    	intent.putExtra(EXTRA_FILTER_SPECS, filterSpecs);
    	
    	startActivity(intent);
    }
    
    void clearState()
    {
		// commit() writes the cleared preferences synchronously, which matters because the process
		// is killed right after the button handlers return.
		SharedPreferences pref = getSharedPreferences(GLWGActivity.GAME_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
    
		String SAVE_FILE_NAME = "Save.bin";
		// deleteFile returns false when the save file is missing or not removed, and that case is
		// only logged.
		if(!deleteFile(SAVE_FILE_NAME))
		{
			Log.v(GLWGActivity.GAME_LOG_TAG, "CrashHandler: Save file was not found!");
		}
    }
    
}
