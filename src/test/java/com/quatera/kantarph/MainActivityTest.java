/*
 * Robolectric tests that drive MainActivity against the in-memory ApiServer on a loopback port.
 * setUp starts a fresh server, puts its base URL in the pokey.baseUrl system property, registers
 * one device and gives its id to the Tracker singleton, so every screen opened later acts as a
 * logged-in device. open() must run before click, text and shown, because they all read views from
 * the main field it sets. Most tests change a shadow (VPN consent, app ops, power, build maker)
 * before or after open and then wait, through Host, for the screen or the server state to follow.
 */
package com.quatera.kantarph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.quatera.pokey.Tracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import panel.ApiServer;

/** The main screen's jobs, from the launcher of a logged-in device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, the same context the Tracker singleton and the system-service
     * shadows are read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private Host host;
    private String deviceId;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        // Set before any activity is built, so the app's requests reach this test's server; each
        // test gets a new server on a new port.
        System.setProperty("pokey.baseUrl", server.getBaseUrl());
        host = new Host();
        // Empty fields and a null pincode make the server pick an unused random six-digit pincode;
        // only the generated id is kept.
        deviceId = server.register(new JSONObject(), null).getString("id");
        Tracker.getInstance(app).setDeviceId(deviceId);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts from LoginActivity as the launcher would; with a device id already set, Host.open is
     * expected to lead on to MainActivity, and the cast fails the test otherwise.
     */
    private MainActivity open() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        main = (MainActivity) host.open(login);
        return main;
    }

    /**
     * After performClick, host.step lets posted work run, so the assertions that follow a click
     * see its effect.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        host.step();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as hidden.
     */
    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Consent given earlier, start: the VPN comes up and the screen turns green. */
    private void startRunning() throws Exception {
        // A null prepare result means VpnService.prepare reports consent as already given, so
        // starting needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        open();
        click(R.id.startTrackerButton);
        host.waitFor(() -> shown(R.id.runningDot));
    }

    private void idle(int seconds) {
        // Advances the main looper's clock and runs every delayed task that falls due in that
        // span, which is how the timers are made to tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.step();
    }

    private JSONObject sync() throws Exception {
        // getDevice returns the server's live object, and each upload stores a new last_sync
        // object, so the reference comparison below sees a new sync even when its content is
        // unchanged; before is null on the first sync.
        JSONObject before = server.getDevice(deviceId).optJSONObject("last_sync");
        click(R.id.syncTrackerButton);
        host.waitFor(() -> server.getDevice(deviceId).optJSONObject("last_sync") != before);
        return server.getDevice(deviceId).getJSONObject("last_sync");
    }

    @Test
    public void stoppedScreenShowsTitleAndRedStatus() throws Exception {
        open();
        assertEquals("Panel Tracker", text(R.id.textViewTitle));
        assertEquals("Panel Tracker is stopped", text(R.id.runningText));
        // Checks the colour as well as the text, since the running state is told apart by red or
        // green as well as by its wording.
        assertEquals(app.getColor(R.color.pokeyRed), ((TextView) main.findViewById(R.id.runningText)).getCurrentTextColor());
        assertTrue(shown(R.id.stoppedDot));
        assertEquals("Start", text(R.id.startTrackerButton));
        assertEquals("Participating", text(R.id.textViewStatus));
    }

    @Test
    public void resumeWithConsentGivenEarlierRunsGreenWithoutSpinner() throws Exception {
        startRunning();
        assertEquals("Panel Tracker is running", text(R.id.runningText));
        assertEquals(app.getColor(R.color.pokeyGreen), ((TextView) main.findViewById(R.id.runningText)).getCurrentTextColor());
        assertFalse(shown(R.id.stoppedDot));
        assertEquals("Pause temporarily", text(R.id.startTrackerButton));
        // A progress dialog that was never created counts as no spinner, so null passes too.
        assertTrue(main.mProgressDialog == null || !main.mProgressDialog.isShowing());
    }

    @Test
    public void pauseCountsDownAndEndsByResumeOrByItself() throws Exception {
        startRunning();
        click(R.id.startTrackerButton);
        assertEquals("Paused", text(R.id.textViewStatus));
        assertTrue(shown(R.id.pauseTimeRemaining));
        // The pause starts at 15 minutes; 62 seconds later 15:00 has fallen to 13:58, so the
        // minutes read 13 and the seconds start with 5.
        assertEquals("15", text(R.id.pauseMinutesRemaining));
        idle(62);
        assertEquals("13", text(R.id.pauseMinutesRemaining));
        assertTrue(text(R.id.pauseSecondsRemaining).startsWith("5"));
        // While paused the VPN is off, not merely hidden from the screen.
        assertFalse(Tracker.getInstance(app).isVpnEnabled());

        // A second click during the pause ends it at once and brings the running state back.
        click(R.id.startTrackerButton);
        host.waitFor(() -> shown(R.id.runningDot));
        assertEquals("Participating", text(R.id.textViewStatus));
        assertFalse(shown(R.id.pauseTimeRemaining));

        click(R.id.startTrackerButton);
        // The third click pauses again, and idling the full Tracker.PAUSE_SECONDS lets the pause
        // end by itself with no click.
        idle(Tracker.PAUSE_SECONDS);
        host.waitFor(() -> shown(R.id.runningDot));
        assertEquals("Participating", text(R.id.textViewStatus));
    }

    @Test
    public void stopAndStartToggleTrackingAndThePausedPreference() throws Exception {
        startRunning();
        click(R.id.toggleStopStart);
        assertFalse(Tracker.getInstance(app).isRunning());
        // The default is false, so this passes only if stopping really wrote paused as true into
        // pokeyprefs_cli.
        assertTrue(app.getSharedPreferences("pokeyprefs_cli", 0).getBoolean("paused", false));
        assertEquals("Start", text(R.id.toggleStopStart));
        // Stopping resets the running clock to zero rather than freezing it.
        assertEquals("00:00:00", text(R.id.timeRunningTextView));
        assertEquals(101, Tracker.getInstance(app).getTrackerStopReason());

        click(R.id.toggleStopStart);
        host.waitFor(() -> shown(R.id.runningDot));
        // The default is true here, so the key must have been written back as false, not just
        // removed.
        assertFalse(app.getSharedPreferences("pokeyprefs_cli", 0).getBoolean("paused", true));
        assertEquals("Stop", text(R.id.toggleStopStart));
    }

    @Test
    public void runningTimerAdvancesWhileBound() throws Exception {
        startRunning();
        // 3661 seconds is 1 hour, 1 minute and 1 second, so the clock reads 01:01 and the hours
        // field 01; the seconds are not compared, since time spent while starting also counts.
        idle(3661);
        assertEquals("0 days", text(R.id.daysRunningTextView));
        assertTrue(text(R.id.timeRunningTextView).startsWith("01:01:"));
        assertEquals("01", text(R.id.hoursTextView));
    }

    @Test
    public void forceSyncKeepsGoingUntilTheServerEndsParticipation() throws Exception {
        startRunning();
        // The first sync must carry this device's id and keep the screen open while the server
        // still lists the device as active.
        assertEquals(deviceId, sync().getString("device_id"));
        assertFalse(main.isFinishing());

        // After the server marks the device ended, its next upload answer is KILL_SWITCH, and the
        // test expects that to finish the activity.
        server.endParticipation(deviceId);
        click(R.id.syncTrackerButton);
        host.waitFor(() -> main.isFinishing());
        Activity killed = host.open(main);
        assertTrue(killed instanceof KilledActivity);
        assertTrue(Host.screen(killed).contains("Your participation has ended"));
        // Ending participation also stops the tracker, not just the screen.
        assertFalse(Tracker.getInstance(app).isRunning());
        // the launcher now leads to the killed screen
        assertTrue(open().isFinishing());
    }

    @Test
    public void powerSourceChangesReachTheSyncPayload() throws Exception {
        startRunning();
        // EXTRA_PLUGGED values in step with the power_source each sync must report; 0 means
        // unplugged and is expected as battery.
        int[] plugged = {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, 0};
        String[] source = {"ac", "usb", "battery"};
        for (int i = 0; i < plugged.length; i++) {
            // Sent sticky, so the battery state can be read back later as well as received now;
            // host.step lets the app handle it before the sync.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged[i]));
            host.step();
            assertEquals(source[i], sync().getString("power_source"));
        }
    }

    @Test
    public void usageAccessWarningOpensTheSettings() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage-stats access is set to ignored for this app, which the screen must show as a
        // warning once tracking starts.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowVpnService.setPrepareResult(null);
        open();
        click(R.id.startTrackerButton);
        assertTrue(shown(R.id.UsageStatsDisabledLayout));
        assertEquals("Please allow Panel Tracker to access usage data.", text(R.id.updateSettingsTextView2));
        // The not-ready wording shows only after a further second has run on the looper, not right
        // after the click.
        idle(1);
        assertEquals("Panel Tracker is not ready", text(R.id.runningText));

        click(R.id.openSettingsButton);
        // Only the action of the next started activity is checked, not which settings screen
        // handles it.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void vpnConsentTurnsTheVpnOnAndTheToggleOff() throws Exception {
        // No prepare result is set here, so the test relies on the shadow's default prepare still
        // asking for consent.
        open();
        click(R.id.startTrackerButton);
        idle(1);
        assertTrue(shown(R.id.VPNDisabledLayout));
        assertEquals("Panel Tracker is running, but not all settings are done", text(R.id.runningText));

        click(R.id.enableVPNButton);
        // Host feeds the given result back to the activity as the answer from the VPN consent
        // screen.
        host.answerVpnConsent(main, Activity.RESULT_OK);
        host.waitFor(() -> shown(R.id.runningDot));
        assertFalse(shown(R.id.VPNDisabledLayout));
        assertEquals("Disable VPN", text(R.id.toggleVpnButton));

        click(R.id.toggleVpnButton);
        // Waits for both the tracker state and the warning layout, since they may change at
        // different steps.
        host.waitFor(() -> !Tracker.getInstance(app).isVpnEnabled() && shown(R.id.VPNDisabledLayout));
        assertEquals("Enable VPN", text(R.id.toggleVpnButton));
    }

    @Test
    public void refusedVpnConsentLeavesTheVpnOff() throws Exception {
        open();
        click(R.id.startTrackerButton);
        click(R.id.enableVPNButton);
        // A cancelled consent must leave the VPN off and the warning still shown even after the
        // looper runs on.
        host.answerVpnConsent(main, Activity.RESULT_CANCELED);
        idle(1);
        assertFalse(Tracker.getInstance(app).isVpnEnabled());
        assertTrue(shown(R.id.VPNDisabledLayout));
    }

    @Test
    public void batterySaverTurnsTheVpnOffWithADialogAndBack() throws Exception {
        startRunning();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Waits for both the VPN to go off and a dialog to appear; the message is then compared
        // with the app's own string resource, not a literal.
        host.waitFor(() -> !Tracker.getInstance(app).isVpnEnabled() && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.battery_saver_enabled_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Turning battery saver back off must bring the VPN back with no user action.
        shadowOf(power).setIsPowerSaveMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        host.waitFor(() -> Tracker.getInstance(app).isVpnEnabled());
    }

    @Test
    public void consumptionWarningShowsADialog() throws Exception {
        open();
        // Needs no running tracker; the warning button works from the stopped screen.
        click(R.id.consumptionWarningButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Battery and data use", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Panel Tracker runs in the background"));
    }

    @Test
    public void serviceProblemDialogShowsOnceAndOpensTheMakersPage() throws Exception {
        // The maker is set and the maker's protect screen is registered so that it resolves, both
        // before open, because the dialog is decided when the screen opens.
        ShadowBuild.setManufacturer("HUAWEI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keep the tracker running", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("com.huawei.systemmanager", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The dialog shadow is cleared and the screen opened again; no new dialog means the first
        // showing is remembered across activities.
        ShadowAlertDialog.reset();
        open();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startupProblemPageNeverOpenedGivesANotificationOnStart() throws Exception {
        // Here no activity is registered for the maker's page, and the test expects a notification
        // to reach it once tracking starts.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowVpnService.setPrepareResult(null);
        open();
        assertEquals("Allow auto-start", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(R.id.startTrackerButton);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The notification's pending intent is unwrapped to the intent it will start, to check
        // that it names the maker's package.
        Intent page = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertNotNull(page.getComponent());
        assertEquals("com.miui.securitycenter", page.getComponent().getPackageName());
    }
}
