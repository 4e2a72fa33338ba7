/*
 * Robolectric tests of the crash screen. A GLWGActivity calls gameCrashedHandler, and the test
 * captures the intent it starts. The fake pid then changes, a preference and a save file are
 * seeded, and CrashHandler is built from that intent. Each test then clicks report or close and
 * checks three things: the log-collector request, which of the two pids were killed, and whether
 * the preference and save file survived. open() has to run first because it sets crashScreen,
 * which nextStarted and saveKept both read.
 */
package com.tordeno.dev.aow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Two distinct pids let the kill assertions tell whether the game process or the crash
     * screen's own process was ended.
     */
    private static final int GAME_PID = 100;
    private static final int CRASH_SCREEN_PID = 200;
    /**
     * Assigned only by open(); every other helper dereferences it.
     */
    private CrashHandler crashScreen;

    /** The game crashes, and its crash screen opens in a process of its own. */
    private CrashHandler open() throws Exception {
        // Set before the game is built so the game runs as GAME_PID; the crash screen later has to
        // kill that pid and not its own.
        ShadowProcess.setPid(GAME_PID);
        GLWGActivity game = Robolectric.buildActivity(GLWGActivity.class).setup().get();
        game.gameCrashedHandler();
        Intent crashed = shadowOf(game).getNextStartedActivity();
        assertEquals(CrashHandler.class.getName(), crashed.getComponent().getClassName());
        // Switched only after the crash intent is captured, so CrashHandler is created under a
        // different pid than the game.
        ShadowProcess.setPid(CRASH_SCREEN_PID);
        // Seeded after the crash so there is something for saveKept to find and for the forget
        // checkbox to delete.
        game.getSharedPreferences(GLWGActivity.GAME_PREF_FILE, 0).edit().putBoolean("KeepScreenOn", true).commit();
        game.openFileOutput("Save.bin", 0).close();
        return crashScreen = Robolectric.buildActivity(CrashHandler.class, crashed).setup().get();
    }

    private Intent nextStarted() {
        // Work the click or broadcast posted to the main looper runs only when it is idled;
        // without this, getNextStartedActivity could still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(crashScreen).getNextStartedActivity();
    }

    private boolean saveKept() {
        SharedPreferences preferences = crashScreen.getSharedPreferences(GLWGActivity.GAME_PREF_FILE, 0);
        // True only if both the preference and the save file remain; losing either one counts as a
        // wipe.
        return preferences.contains("KeepScreenOn") && new File(crashScreen.getFilesDir(), "Save.bin").exists();
    }

    /**
     * Registers an activity that resolves ACTION_SEND_LOG inside the collector's package, so
     * CrashHandler finds the collector installed; without it, report shows the install prompt
     * instead.
     */
    private static void installLogCollector() {
        ResolveInfo collector = new ResolveInfo();
        collector.activityInfo = new ActivityInfo();
        collector.activityInfo.packageName = CrashHandler.LOG_COLLECTOR_PKG_NAME;
        collector.activityInfo.name = "SendLogActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(CrashHandler.ACTION_SEND_LOG), collector);
    }

    private void assertLogRequest(Intent request) {
        assertEquals(CrashHandler.ACTION_SEND_LOG, request.getAction());
        assertEquals(Intent.ACTION_SENDTO, request.getStringExtra(CrashHandler.EXTRA_SEND_INTENT_ACTION));
        // The mail target is a mailto URI built from the crash_email string resource.
        assertEquals(Uri.parse("mailto:" + crashScreen.getString(R.string.crash_email)),
                request.getParcelableExtra(CrashHandler.EXTRA_DATA));
        // The extra text is the preamble resource followed by exactly three newlines.
        assertEquals(crashScreen.getString(R.string.crash_preamble) + "\n\n\n",
                request.getStringExtra(CrashHandler.EXTRA_ADDITIONAL_INFO));
        String subject = request.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must name the device model and build fingerprint and must contain no '{'
        // character.
        assertTrue(subject, subject.contains(Build.MODEL) && subject.contains(Build.FINGERPRINT) && !subject.contains("{"));
        assertEquals("threadtime", request.getStringExtra(CrashHandler.EXTRA_FORMAT));
        String[] specs = request.getStringArrayExtra(CrashHandler.EXTRA_FILTER_SPECS);
        // Eleven logcat filter specs are expected; only the last three are checked: GLWGActivity
        // verbose, libEGL debug, and "*:S", which silences every other tag.
        assertEquals(11, specs.length);
        assertEquals(Arrays.asList("GLWGActivity:V", "libEGL:D", "*:S"), Arrays.asList(specs).subList(8, 11));
    }

    /**
     * With the collector installed, one click sends the log request at once, kills both processes
     * and leaves the save alone.
     */
    @Test
    public void reportSendsTheLogThroughTheCollector() throws Exception {
        installLogCollector();
        open();
        assertEquals(crashScreen.getString(R.string.crashtitle), crashScreen.getTitle());
        assertEquals(crashScreen.getString(R.string.delete_save), ((CheckBox) crashScreen.findViewById(R.id.forget)).getText());
        assertEquals(crashScreen.getString(R.string.close), ((Button) crashScreen.findViewById(R.id.close)).getText());
        ((Button) crashScreen.findViewById(R.id.report)).performClick();
        assertLogRequest(nextStarted());
        assertTrue(ShadowProcess.wasKilled(GAME_PID) && ShadowProcess.wasKilled(CRASH_SCREEN_PID));
        assertTrue(saveKept());
    }

    /**
     * Without the collector, report prompts for an install, and the positive button opens the
     * store page. A package-added broadcast for any other package starts nothing. The matching
     * package sends the log request, which kills the game but keeps the crash screen alive.
     */
    @Test
    public void reportWaitsForTheCollectorsInstall() throws Exception {
        open().findViewById(R.id.report).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(crashScreen.getString(R.string.prompt_install_logcollector), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=" + CrashHandler.LOG_COLLECTOR_PKG_NAME, nextStarted().getDataString());

        Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other"));
        crashScreen.sendBroadcast(installed);
        assertNull(nextStarted());
        crashScreen.sendBroadcast(installed.setData(Uri.parse("package:" + CrashHandler.LOG_COLLECTOR_PKG_NAME)));
        assertLogRequest(nextStarted());
        assertTrue(ShadowProcess.wasKilled(GAME_PID));
        assertFalse(ShadowProcess.wasKilled(CRASH_SCREEN_PID));
    }

    /**
     * Close finishes the crash screen and kills only its own process. The preference and save file
     * are deleted only when the forget box is checked.
     */
    @Test
    public void closeWipesTheSaveOnlyWhenAsked() throws Exception {
        open().findViewById(R.id.close).performClick();
        assertTrue(crashScreen.isFinishing() && ShadowProcess.wasKilled(CRASH_SCREEN_PID));
        assertTrue(saveKept());

        // The first close already recorded CRASH_SCREEN_PID as killed; without clearing, the
        // second round's kill check would pass no matter what.
        ShadowProcess.clearKilledProcesses();
        ((CheckBox) open().findViewById(R.id.forget)).setChecked(true);
        crashScreen.findViewById(R.id.close).performClick();
        assertTrue(crashScreen.isFinishing() && ShadowProcess.wasKilled(CRASH_SCREEN_PID));
        assertFalse(ShadowProcess.wasKilled(GAME_PID));
        assertFalse(crashScreen.getSharedPreferences(GLWGActivity.GAME_PREF_FILE, 0).contains("KeepScreenOn"));
        assertFalse(new File(crashScreen.getFilesDir(), "Save.bin").exists());
    }
}
