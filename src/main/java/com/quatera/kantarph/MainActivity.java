/*
 * Main screen of the tracking app: it shows whether the shared tracker is running, temporarily
 * paused, running but not fully configured, or stopped, and lets the user pause, resume and manage
 * VPN consent. State comes from the static tracker obtained from LoginActivity and from a
 * ServiceConnector that is bound while tracking runs and unbound when it is stopped or not
 * configured. Local broadcasts carry the running time and end-of-participation events. VPN status
 * callbacks arrive through the WkpVPNListener interface. Each refresh of the view goes through
 * setStartTrackerButton, which for the device's API level calls one of two checkSettings methods
 * to rebuild the warning panels. Every path that finds the tracker killed ends in openKilled,
 * which closes this screen.
 */
package com.quatera.kantarph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;
import com.quatera.pokey.communication.ServiceConnector;
import com.quatera.pokey.util.Debug;
import com.quatera.vinny.LocalVPNStatus;

/**
 * Implements the tracker's VPN listener so onVPNStatusChange and vpnReady are called back;
 * initializeVpn registers this activity on API 23 and above.
 */
public class MainActivity extends Activity implements Tracker.WkpVPNListener {

    /**
     * At most one progress dialog is held; showProgressDialog dismisses the old one before showing
     * a new one, so dialogs never stack.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * Static fields outlive a single activity instance; onCreate replaces connector with a new one
     * bound to the application context each time the activity is created.
     */
    private static ServiceConnector connector;
    /**
     * Last running time in seconds from the running-time broadcast; being static, it keeps its
     * value across activity instances.
     */
    private static long time = 0;
    private static final String PREFS_NAME = "pokeyprefs_cli";
    Button syncTrackerButton;
    /**
     * Taken from LoginActivity in onCreate and may be null; every use outside openKilled checks
     * for null first.
     */
    private static Tracker tracker;

    TextView timeRunningTextView;
    TextView daysRunningTextView;
    TextView hoursTextView;
    TextView hoursStaticTextView;
    TextView minutesTextView;
    TextView minutesStaticTextView;
    TextView secondsTextView;
    TextView secondsStaticTextView;
    Button vpnTrackerButton;
    /**
     * Set by the two checkSettings methods when the tracker runs but a required permission or the
     * VPN is missing; setStartTrackerButton reads it to pick the yellow half-running state or the
     * not-ready text.
     */
    boolean showNotConfiguredText = false;
    /**
     * Lets onResume skip its first call on API 23 and above, which directly follows onCreate.
     */
    boolean alreadyCalledOnResume = false;
    /**
     * Pause state seen by the previous setStartTrackerButton call; a change triggers a full
     * settings and layout check. It starts false, so a first update that finds a pause also
     * triggers the check.
     */
    boolean pauseTemporaryStateOnPreviousButtonUpdate = false;
    /**
     * Seconds left in the temporary pause, read from the tracker on each button update while
     * paused.
     */
    long pauseTemporarySecondsRemaining = 0;

    // Handler for received running time broadcasts
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Registered in onCreate for "WKP_BROADCAST_RUNNING_TIME" and removed in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the running and paused state first, so the timer is redrawn against
            // current status; a broadcast without the extra yields 0 seconds.
            setStartTrackerButton();

            // Extract data included in the Intent
            long message = intent.getLongExtra("runningTime", 0);
            receivedRunningTime(message);
        }
    };

    /**
     * Registered for "WKP_BROADCAST_END_PARTICIPATION"; it acts only when the tracker reports
     * itself killed, and then closes this screen through openKilled.
     */
    private BroadcastReceiver mMessageReceiverKilled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.log("In Main BroadcastReceiverKilled, about to check if tracker is killed ...");

            if (tracker != null && tracker.isKilled()) {
                Debug.log("In Main BroadcastReceiverKilled, Tracker is killed ...");

                // End participation
                openKilled();
            }
        }
    };

    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 4001;

    /**
     * Splits the total seconds in time into days, hours, minutes and seconds. For example, 90061
     * gives 1 day, 90061/3600 = 25 minus 24 = 1 hour, 1501 minus 1440 minus 60 = 1 minute and 1
     * second, shown as "1 day" and "01:01:01". Each view is null-checked because the layout may
     * lack it.
     */
    private void updateTimer() {
        if (!BuildSettings.debugUI) {
            return;
        }

        // The timer is updated only while the connector is bound, so a stale time is not drawn
        // after a stop.
        if (connector.isBound()) {
            long daysRunning = time / 86400;
            long hoursRunning = time / 3600 - daysRunning * 24;
            long minutesRunning = time / 60 - daysRunning * 24 * 60 - hoursRunning * 60;
            long secondsRunning = time % 60;
            if (daysRunningTextView != null)
                daysRunningTextView.setText(String.valueOf( daysRunning ) + " " +
                                (daysRunning == 1 ? getString(R.string.day) : getString(R.string.days) ));
            if (hoursTextView != null)
                hoursTextView.setText( String.format("%02d", hoursRunning ) );
            if (minutesTextView != null)
                minutesTextView.setText(String.format("%02d", minutesRunning));
            if (secondsTextView != null)
                secondsTextView.setText(String.format("%02d", secondsRunning) );
            if (timeRunningTextView != null) {
                timeRunningTextView.setText(String.format("%02d", hoursRunning) + ":" +
                        String.format("%02d", minutesRunning) + ":" +
                        String.format("%02d", secondsRunning));
            }
        }
    }

    /**
     * Shows an indeterminate, non-cancelable dialog that waits for the tracker to report running.
     * When usage stats apply (API 22 and above, or reported available) and the permission is not
     * granted, no dialog is shown, because the running state would not come until the user grants
     * it. setStartTrackerButton hides the dialog once the state is running or half-running.
     */
    private void showProgressDialog() {

        boolean showDialog = true;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                TrackerService.isUsageStatsAvailable(getApplicationContext(), true)) && tracker != null) {
            showDialog = tracker.isUsageStatsPermissionGranted();
        }

        if (showDialog) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_dialog_text));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }
    }

    /**
     * Clears the field after dismissing, so the next showProgressDialog call starts fresh; a
     * dialog that is not showing is left as it is.
     */
    private void hideProgressDialog() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Recomputes the status area from the tracker and the connector: green running, yellow
     * half-running (running but not fully configured), or red stopped/not ready, plus the pause
     * countdown. It is called on every running-time broadcast, after each button action and at the
     * end of onCreate.
     */
    private void setStartTrackerButton() {
        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        Button forceSyncButton = findViewById(R.id.syncTrackerButton);
        View notRunningDot = findViewById(R.id.stoppedDot);
        View halfRunningDot   = findViewById(R.id.halfrunningDot);
        View runningDot = findViewById(R.id.runningDot);
        TextView runningText = findViewById(R.id.runningText);
        TextView statusText = findViewById(R.id.textViewStatus);
        TextView pauseMessageText = findViewById(R.id.textViewPauseMessage);
        LinearLayout pauseTimeRemaining = findViewById(R.id.pauseTimeRemaining);
        TextView pauseMinutesRemaining = findViewById(R.id.pauseMinutesRemaining);
        TextView pauseSecondsRemaining = findViewById(R.id.pauseSecondsRemaining);
        Button toggleStopStartButton = findViewById(R.id.toggleStopStart);

        // With no tracker the screen is treated as not paused and not running.
        boolean isPauseTemporary = false;
        if (tracker != null) {
            isPauseTemporary = tracker.isPauseTemporary();
        }

        // Base condition shared by all API levels: the service is bound, the tracker runs and no
        // temporary pause is active. The branches below add the per-version permission checks.
        boolean isRunningNoUsageStats = (connector.isBound() && tracker != null && tracker.isRunning() && !isPauseTemporary);
        boolean isRunning = false;
        // API 23 and above also require usage-stats permission and an enabled VPN. The full check
        // runs before isRunning and the branches below, so the showNotConfiguredText it sets is
        // already used in this same update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pauseTemporaryStateOnPreviousButtonUpdate != isPauseTemporary) {
                // pause temporary state changed since last button update, do a thorough button update
                checkSettingsAndUpdateUIVPNAndUsageStats();
            }
            isRunning = isRunningNoUsageStats && tracker != null && tracker.isUsageStatsPermissionGranted() && tracker.isVpnEnabled();
        }
        else {
            // Below API 22, when usage stats are not available, the base condition alone counts as
            // running; on a pause change the connector is only rebound if the tracker runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && !TrackerService.isUsageStatsAvailable(getApplicationContext(), true)) {
                isRunning = isRunningNoUsageStats;
                if (pauseTemporaryStateOnPreviousButtonUpdate != isPauseTemporary) {
                    // pause temporary state changed since last button update, do a thorough button update
                    if (tracker != null && tracker.isRunning()) {
                        if (!connector.isBound()) {
                            connector.bind();
                        }
                    }
                }
            }
            else {
                // On API 22 and 23-minus devices where usage stats apply, only the usage-stats
                // permission is added to the condition and the lighter check runs.
                if (pauseTemporaryStateOnPreviousButtonUpdate != isPauseTemporary) {
                    // pause temporary state changed since last button update, do a thorough button update
                    checkSettingsAndUpdateUIUsageStatsOnly();
                }
                isRunning = (isRunningNoUsageStats && tracker != null && tracker.isUsageStatsPermissionGranted());
            }
        }
        // Stored after the comparisons above, so the next call compares against this call's state.
        pauseTemporaryStateOnPreviousButtonUpdate = isPauseTemporary;


        // isPauseTemporary can only be true when tracker is non-null, so the tracker calls in this
        // branch cannot see null.
        if (isPauseTemporary) {
            pauseTemporarySecondsRemaining = tracker.getPauseSecondsRemaining();

            // For example, 125 seconds remaining shows "02" minutes and "05" seconds.
            long pauseMinutes = pauseTemporarySecondsRemaining / 60;
            long pauseSeconds = pauseTemporarySecondsRemaining % 60;
            pauseMinutesRemaining.setText( String.format("%02d", pauseMinutes ) );
            pauseSecondsRemaining.setText( String.format("%02d", pauseSeconds ) );

            statusText.setText(R.string.paused);
            pauseMessageText.setVisibility(View.VISIBLE);
            pauseTimeRemaining.setVisibility(View.VISIBLE);
        }
        else {
            statusText.setText(R.string.participating);
            pauseMessageText.setVisibility(View.INVISIBLE);
            pauseTimeRemaining.setVisibility(View.INVISIBLE);
        }

        // The start button is re-enabled in every state; its label below switches between pause
        // and start.
        startTrackerButton.setEnabled(true);

        // Running: the green dot is shown, the progress dialog is hidden and the button offers a
        // temporary pause. The half-running dot exists only in the API 23 and above layout path,
        // so it is touched only there.
        if (isRunning) {
            notRunningDot.setVisibility(View.GONE);
            runningDot.setVisibility(View.VISIBLE);
            hideProgressDialog();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                halfRunningDot.setVisibility(View.GONE);
            }
            runningText.setText(String.format(getResources().getString(R.string.running), getApplicationName(this)));
            runningText.setTextColor( ContextCompat.getColor(this, R.color.pokeyGreen) );
            startTrackerButton.setText(R.string.pause_temporary);
            toggleStopStartButton.setText("Stop");
            forceSyncButton.setEnabled(true);
        } else if (showNotConfiguredText && tracker != null && tracker.isUsageStatsPermissionGranted() && tracker.isRunning() && !isPauseTemporary) {
            // Half-running: the tracker runs with usage stats granted but showNotConfiguredText
            // says the setup is incomplete. API 23 and above show the yellow half dot; older
            // versions show the normal running dot with the yellow text.
            notRunningDot.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                runningDot.setVisibility(View.GONE);
                halfRunningDot.setVisibility(View.VISIBLE);
                hideProgressDialog();
            }
            else {
                runningDot.setVisibility(View.VISIBLE);
                hideProgressDialog();
            }
            runningText.setText(String.format(getResources().getString(R.string.half_running), getApplicationName(this) ));
            runningText.setTextColor( ContextCompat.getColor(this, R.color.pokeyYellow) );
            startTrackerButton.setText(R.string.pause_temporary);
            toggleStopStartButton.setText("Stop");
            forceSyncButton.setEnabled(true);
        } else {
            // Stopped: the red dot and the start label are shown, and the forced sync is disabled.
            // The text says not ready instead of stopped when the tracker runs unpaused but is not
            // configured.
            notRunningDot.setVisibility(View.VISIBLE);
            runningDot.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                halfRunningDot.setVisibility(View.GONE);
            }
            if (tracker != null && tracker.isRunning() && showNotConfiguredText && !isPauseTemporary) {
                runningText.setText(String.format(getResources().getString(R.string.not_ready), getApplicationName(this)));
            } else {
                runningText.setText(String.format(getResources().getString(R.string.stopped), getApplicationName(this)));
            }
            runningText.setTextColor(ContextCompat.getColor(this, R.color.pokeyRed) );
            startTrackerButton.setText(R.string.start);
            // While paused, the debug toggle still offers Stop, because the tracker is running in
            // pause mode.
            toggleStopStartButton.setText( (isPauseTemporary ? "Stop" : "Start") );
            forceSyncButton.setEnabled(false);
        }
    }

    /**
     * Returns the label of this application, used to fill the %s placeholders of several format
     * strings.
     */
    public String getApplicationName(Context context) {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * Tears down in order: dismisses any dialog, closes the VPN on API 23 and above, removes both
     * broadcast receivers, then unbinds the connector if it is bound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgressDialog();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && tracker != null) {
            tracker.closeVpn(this);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverKilled);

        if (connector.isBound()) {
            connector.unbind();
        }
    }

    /**
     * Entry point for the running-time receiver; stores the seconds in the static field and
     * redraws the timer.
     */
    public void receivedRunningTime(long newTime) {
        time = newTime;
        updateTimer();
    }

    /**
     * Builds the screen: it caches the timer views, creates the connector and takes the shared
     * tracker. If the tracker is killed it goes straight to openKilled, and none of the listeners
     * or receivers below are set up. Otherwise it binds to the running tracker and wires every
     * button, then registers the broadcast receivers and shows the one-time service and startup
     * problem dialogs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        syncTrackerButton = findViewById(R.id.syncTrackerButton);
        timeRunningTextView = findViewById(R.id.timeRunningTextView);
        daysRunningTextView  = findViewById(R.id.daysRunningTextView);
        hoursTextView = findViewById(R.id.hoursTextView);
        hoursStaticTextView = findViewById(R.id.hoursStaticTextView);
        minutesTextView = findViewById(R.id.minutesTextView);
        minutesStaticTextView = findViewById(R.id.minutesStaticTextView);
        secondsTextView = findViewById(R.id.secondsTextView);
        secondsStaticTextView = findViewById(R.id.secondsStaticTextView);

        // A new connector is created on every onCreate, replacing the static one held by any
        // earlier instance.
        connector = new ServiceConnector( this.getApplicationContext() );

        tracker = LoginActivity.getTracker();

        if (tracker != null && tracker.isKilled()) {
            Debug.log("In Main OnCreate, Tracker is killed ...");

            // End participation
            openKilled();
        }
        else {
            // Binds only for an active, unpaused tracker. The progress dialog then stays until a
            // status update reports the running state.
            if (tracker != null && tracker.isRunning() && !tracker.isPauseTemporary() && !connector.isBound()) {
                connector.bind();
                showProgressDialog();
            }

            Button startTrackerButton = findViewById(R.id.startTrackerButton);
            // The main button switches between a temporary pause and a resume. On API 23 and
            // above, resuming also checks VPN consent.
            startTrackerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tracker != null) {
                        boolean didStart = false;

                        tracker.setContext(getApplicationContext());

                        // The branch logged as turning on the pause calls start with 261, and the
                        // resume branch calls it with 262. The meaning of these codes lies in the
                        // tracker.
                        if (tracker.isRunning() && !tracker.isPauseTemporary()) {
                            Debug.log("PAUSE in MainActivity::setOnClickListener, TURNING ON PAUSE ");
                            tracker.start(261);

                        } else {
                            Debug.log("PAUSE in MainActivity::setOnClickListener, RESUMING ");

                            didStart = true;
                            tracker.start(262);
                        }
                        setStartTrackerButton();

                        // VpnService.prepare returns an intent only while consent is missing. This
                        // handler does not launch that intent; enableLocalVPN starts it. Here the
                        // tracker is only told the consent state and the warning panels are
                        // refreshed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (didStart) {
                                Intent intent = VpnService.prepare(MainActivity.this);
                                Debug.log("VPN: in MainActivity:onCreate, called VpnService.prepare, intent isNull:" + (intent == null));
                                if (intent != null) {
                                    // dialog must be shown. Stay in paused mode for now...
                                    tracker.setVpnAccepted(0);
                                    checkSettingsAndUpdateUIVPNAndUsageStats();
                                }
                                else {
                                    // no dialog required, user allowed earlier
                                    tracker.setVpnAccepted(1);
                                    showProgressDialog();
                                }
                            } else {
                                // pause started, update UI to reflect state of VPN and usage stats
                                checkSettingsAndUpdateUIVPNAndUsageStats();
                            }
                        }
                        else {
                            // Below API 23 there is no VPN step; a successful resume only needs
                            // the service binding.
                            if (didStart && tracker.isRunning() && !connector.isBound()) {
                                connector.bind();
                            }
                        }
                    }
                }
            });

            Button toggleStopStartButton = findViewById(R.id.toggleStopStart);

            // The stop/start toggle exists only in debug UI builds; otherwise it is hidden and has
            // no listener.
            if (BuildSettings.debugUI) {
                toggleStopStartButton.setVisibility(View.VISIBLE);
                toggleStopStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tracker != null) {
                            // commit writes synchronously, so the "paused" flag is stored before the
                            // tracker call continues.
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            boolean didStart = false;

                            tracker.setContext(getApplicationContext());

                            // Stop path: the stop time and reason 101 are recorded and the
                            // connector is unbound before the timer is zeroed, the paused flag is
                            // saved and the tracker is stopped.
                            if (tracker.isRunning()) {
                                Debug.log("STOPSTART in MainActivity::setOnClickListener, STOP ");
                                tracker.setTrackerStopTimeAndReason(101);
                                if (connector.isBound()) {
                                    connector.unbind();
                                }

                                resetTimerUpdateUI();
                                editor.putBoolean("paused", true);
                                editor.commit();

                                tracker.stop(101);
                            } else {
                                Debug.log("STOPSTART in MainActivity::setOnClickListener, START ");
                                // Start path calls start with 201, binds and saves paused as
                                // false. The VPN consent handling below matches the main button.
                                didStart = true;
                                tracker.start(201);
                                if (!connector.isBound()) {
                                    connector.bind();
                                }

                                editor.putBoolean("paused", false);
                                editor.commit();
                            }
                            setStartTrackerButton();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (didStart) {
                                    Intent intent = VpnService.prepare(MainActivity.this);
                                    Debug.log("VPN: in MainActivity:onCreate, called VpnService.prepare, intent isNull:" + (intent == null));
                                    if (intent != null) {
                                        // dialog must be shown. Stay in paused mode for now...
                                        Debug.log("Set VPN to 0, onClick");
                                        tracker.setVpnAccepted(0);
                                        checkSettingsAndUpdateUIVPNAndUsageStats();
                                    } else {
                                        // no dialog required, user allowed earlier
                                        Debug.log("Set VPN to 1, onClick");
                                        tracker.setVpnAccepted(1);
                                        showProgressDialog();
                                    }
                                } else {
                                    // tracker stopped, update UI to reflect state of VPN and usage stats
                                    checkSettingsAndUpdateUIVPNAndUsageStats();
                                }
                            } else {

                                // Below API 23 this repeats the bind already attempted above; it
                                // is a no-op once bound.
                                if (didStart && tracker.isRunning() && !connector.isBound()) {
                                    connector.bind();
                                }
                            }
                        }
                    }
                });
            }
            else {
                toggleStopStartButton.setVisibility(View.GONE);
            }

            // Null-checked because the settings button is not present in every layout; it opens
            // the tracker's usage-stats settings.
            Button openSettingsButton = findViewById(R.id.openSettingsButton);
            if (openSettingsButton != null) {
                openSettingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Debug.log("VPNENABLED", "openSettingsClicked");
                        openUsageStatsSetting();
                    }
                });
            }

            // Draws the initial state once all listeners are in place.
            setStartTrackerButton();

            TextView title = findViewById(R.id.textViewTitle);
            if (title != null) {
                title.setText( getApplicationName(this) );
            }

            // The timer views and the "active since" label are visible only in debug UI builds;
            // there the separator bar is hidden instead.
            int visibility = View.GONE;
            if (BuildSettings.debugUI) {
                visibility = View.VISIBLE;
                View separatorBar = findViewById(R.id.separatorBar);
                if (separatorBar != null) {
                    separatorBar.setVisibility(View.GONE);
                }
            }
            if (daysRunningTextView != null)
                daysRunningTextView.setVisibility(visibility);
            if (hoursTextView != null) {
                hoursTextView.setVisibility(visibility);
            }
            if (minutesTextView != null) {
                minutesTextView.setVisibility(visibility);
            }
            if (secondsTextView != null) {
                secondsTextView.setVisibility(visibility);
            }
            if (timeRunningTextView != null) {
                timeRunningTextView.setVisibility(visibility);
            }
            if (hoursStaticTextView != null) {
                hoursStaticTextView.setVisibility(visibility);
            }
            if (minutesStaticTextView != null) {
                minutesStaticTextView.setVisibility(visibility);
            }
            if (secondsStaticTextView != null) {
                secondsStaticTextView.setVisibility(visibility);
            }

            TextView activeSinceTextView = findViewById(R.id.textView4);
            if (activeSinceTextView != null) {
                activeSinceTextView.setVisibility(visibility);
            }

            if (BuildSettings.debugUI) {
                syncTrackerButton.setVisibility(View.VISIBLE);
                syncTrackerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tracker != null && tracker.isRunning()) {
                            Debug.log("Forcing sync from UI");
                            // Forcing a sync asks the service to start with 255, and only while
                            // the tracker runs.
                            TrackerService.start(getApplicationContext(), 255);
                        }
                    }
                });
            }
            else {
                syncTrackerButton.setVisibility(View.GONE);
            }

            // The same condition as in showProgressDialog decides whether usage stats apply. Only
            // then is the settings hint's layout text used as a format pattern filled with the app
            // name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                TrackerService.isUsageStatsAvailable(this.getApplicationContext(), true)) {
                TextView updateSettingsText = findViewById(R.id.updateSettingsTextView2);
                updateSettingsText.setText( String.format(updateSettingsText.getText().toString(), getApplicationName(this) ) );
            }

            // The VPN features, CPU warning and VPN buttons exist only from API 23 on; below it
            // vpnTrackerButton stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Enable the VPN plugin if available
                if (tracker != null) {
                    // Passes this activity as listener, so VPN events come back through
                    // onVPNStatusChange and vpnReady.
                    tracker.initializeVpn(this, this);
                }

                // Shows a plain informational dialog with the app name inserted into the CPU
                // warning text; OK only closes it.
                Button consumptionWarningButton = findViewById(R.id.consumptionWarningButton);
                consumptionWarningButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String warningMessage = String.format(MainActivity.this.getString(R.string.cpu_warning_message), getApplicationName(MainActivity.this));

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(warningMessage)
                                .setTitle(R.string.cpu_warning_title)
                                .setPositiveButton(android.R.string.ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                Button enableVPNButton = findViewById(R.id.enableVPNButton);
                if (enableVPNButton != null) {
                    enableVPNButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            enableLocalVPN();
                        }
                    });
                }

                // The debug VPN toggle uses the same consent flow as enableLocalVPN. When consent
                // exists, it calls onActivityResult directly with RESULT_OK, which switches the
                // VPN on or off.
                vpnTrackerButton = findViewById(R.id.toggleVpnButton);
                if (BuildSettings.debugUI) {
                    vpnTrackerButton.setVisibility(View.VISIBLE);

                    vpnTrackerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tracker != null && tracker.isRunning()) {
                                // Make sure the user is OK with our VPN
                                Intent intent = VpnService.prepare(MainActivity.this);
                                Debug.log("VPN: in MainActivity:onCreate2, called VpnService.prepare, intent isNull:" + (intent == null));
                                if (intent != null) {
                                    // this is the on-boarding request
                                    // Request the VPN to be configured
                                    tracker.setVpnAccepted(0);
                                    startActivityForResult(intent, 0);
                                } else {
                                    tracker.setVpnAccepted(1);
                                    Intent data = new Intent(MainActivity.this, MainActivity.class);
                                    onActivityResult(0, RESULT_OK, data);
                                }
                            }
                        }
                    });
                }
                else {
                    vpnTrackerButton.setVisibility(View.GONE);
                }

            }

            // Register to receive running time updates and end of participation messages.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("WKP_BROADCAST_RUNNING_TIME"));

            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverKilled,
                    new IntentFilter("WKP_BROADCAST_END_PARTICIPATION"));

            // Shown once per device problem: the flags are set before the dialog, and it is not
            // cancelable, so the user must press OK, which opens the matching settings page. It is
            // skipped when the settings page was already opened.
            if (tracker != null && tracker.isDeviceWithServiceProblem() && !tracker.hasOpenedSettingsPageAtServiceProblem()) {
                tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);

                String appName = getApplicationName(this);
                String body = String.format( this.getString(R.string.service_problem_body), appName );

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(body)
                        .setCancelable(false)
                        .setTitle(R.string.service_problem_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (tracker != null) {
                                    tracker.openSettingsPageAtServiceProblem();
                                }
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

            // Same pattern as the service problem dialog, for the startup problem flag and its
            // settings page.
            if (tracker != null && tracker.isDeviceWithStartupProblem() && !tracker.hasOpenedSettingsPageAtStartupProblem()) {
                tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);

                String appName = getApplicationName(this);
                String body = String.format( this.getString(R.string.autostart_problem_body), appName );

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(body)
                        .setCancelable(false)
                        .setTitle(R.string.autostart_problem_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (tracker != null) {
                                    tracker.openSettingsPageAtStartupProblem();
                                }
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    // Called when returning from the VPN consent dialog, or directly when consent was given earlier
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The request code is not checked: every result is treated as the VPN consent result. A
        // killed tracker takes priority over any result.
        if (tracker != null && tracker.isKilled()) {
            Debug.log("In Main onActivityResult, Tracker is killed ...");

            // End participation
            openKilled();
        }
        else if (result == RESULT_OK) {
            // RESULT_OK records consent and then switches the VPN: an enabled VPN is stopped and a
            // disabled one is started, with the debug button label changed to match. So a call
            // while the VPN is on turns it off.
            if (tracker != null) {
                tracker.setVpnAccepted(1);
                boolean enabled = tracker.isVpnEnabled();
                if (enabled) {
                    Debug.log("VPNTRACKER", "UI - Disabling VPN");
                    // Disable VPN
                    tracker.stopVpn();
                    vpnTrackerButton.setText(R.string.enable_VPN);
                } else {
                    Debug.log("VPNTRACKER", "UI - Enabling VPN");
                    // Enable VPN
                    tracker.startVpn();
                    vpnTrackerButton.setText(R.string.disable_VPN);
                }
            }
        } else { // result != RESULT_OK
            // Any other result, such as the user declining the system dialog, records consent as
            // missing.
            if (tracker != null) {
                tracker.setVpnAccepted(0);
            }
        }
    }

    /**
     * Each return to the screen rechecks the settings, since the user may have granted permissions
     * elsewhere. API 23 and above use the VPN and usage-stats check, while API 21 and 22 use the
     * usage-stats check; older versions do nothing here.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (tracker != null && tracker.isKilled()) {
            Debug.log("In Main OnResume, Tracker is killed ...");

            // End participation
            openKilled();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (alreadyCalledOnResume) {
                checkSettingsAndUpdateUIVPNAndUsageStats();
            }
            else {
                // first call follows onCreate, ignore this call
                alreadyCalledOnResume = true;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            checkSettingsAndUpdateUIUsageStatsOnly();
        }
    }

    /**
     * Adds nothing beyond the platform behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Adds nothing to the saved state; the activity rebuilds its view from the static tracker in
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
    }

    /**
     * Puts the timer views back to their zero text after a stop; views missing from the layout are
     * skipped.
     */
    public void resetTimerUpdateUI() {
        if (daysRunningTextView != null)
            daysRunningTextView.setText(R.string.default_days);
        if (hoursTextView != null)
            hoursTextView.setText("00");
        if (minutesTextView != null)
            minutesTextView.setText("00");
        if (secondsTextView != null)
            secondsTextView.setText("00");
        if (timeRunningTextView != null) {
            timeRunningTextView.setText("00:00:00");
        }
    }

    /**
     * Pre-API 23 settings check, where only the usage-stats permission matters. Missing permission
     * outside a pause marks the screen as not configured, unbinds a running tracker and swaps the
     * timer and start button for the usage-stats warning. Otherwise everything is restored and a
     * running tracker is rebound. With a null tracker nothing changes.
     */
    public void checkSettingsAndUpdateUIUsageStatsOnly() {
        LinearLayout aTimer = findViewById(R.id.timerLayout);
        RelativeLayout aUsageStatsWarning = findViewById(R.id.UsageStatsDisabledLayout);
        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        Button forceSyncButton = findViewById(R.id.syncTrackerButton);

        if (tracker != null) {
            // A temporary pause counts as configured, so a paused tracker never shows the warning.
            if (!tracker.isUsageStatsPermissionGranted() && !tracker.isPauseTemporary()) {

                showNotConfiguredText = true;

                tracker.setContext(getApplicationContext());

                if (tracker.isRunning()) {
                    if (connector.isBound()) {
                        connector.unbind();
                    }
                }

                aTimer.setVisibility(View.INVISIBLE);
                startTrackerButton.setVisibility(View.INVISIBLE);
                if (BuildSettings.debugUI) {
                    forceSyncButton.setVisibility(View.INVISIBLE);
                }
                aUsageStatsWarning.setVisibility(View.VISIBLE);
            } else {
                showNotConfiguredText = false;

                tracker.setContext(getApplicationContext());

                if (tracker.isRunning()) {
                    if (!connector.isBound()) {
                        connector.bind();
                    }
                }

                aTimer.setVisibility(View.VISIBLE);
                startTrackerButton.setVisibility(View.VISIBLE);
                if (BuildSettings.debugUI) {
                    forceSyncButton.setVisibility(View.VISIBLE);
                }
                aUsageStatsWarning.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * API 23 and above settings check. It first restores the default layout rules and button
     * visibility, then shows either the normal timer view or the warning panels for the missing
     * VPN and usage-stats permission. The normal view is chosen when both are present, the tracker
     * is stopped, or it is paused. In the warning case it unbinds a running tracker, so
     * setStartTrackerButton sees it as not running.
     */
    public void checkSettingsAndUpdateUIVPNAndUsageStats() {
        LinearLayout aTimer = findViewById(R.id.timerLayout);
        RelativeLayout aVPNWarning = findViewById(R.id.VPNDisabledLayout);
        RelativeLayout aUsageStatsWarning = findViewById(R.id.UsageStatsDisabledLayout);
        RelativeLayout aVPNWarningEnabled = findViewById(R.id.VPNEnabledLayout);
        RelativeLayout aUsageStatsWarningEnabled = findViewById(R.id.UsageStatsEnabledLayout);
        View aMessageSeparator = findViewById(R.id.messageSeparator);
        Button goToSettingsButton = aUsageStatsWarning.findViewById(R.id.openSettingsButton);
        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        Button consumptionWarningButton = findViewById(R.id.consumptionWarningButton);
        Button forceSyncButton = findViewById(R.id.syncTrackerButton);
        Button vpnTrackerButton = findViewById(R.id.toggleVpnButton);
        Button toggleStopStartButton = findViewById(R.id.toggleStopStart);


        // The BELOW rules are set back to their defaults first, so a layout shifted by
        // adjustWarningDialogsLayout on an earlier call is undone before this call decides again.
        if (tracker != null) {

            // reset layout settings to standard when VPN enabled
            RelativeLayout.LayoutParams trackerButtonParams = (RelativeLayout.LayoutParams)startTrackerButton.getLayoutParams();
            trackerButtonParams.addRule(RelativeLayout.BELOW, R.id.statusLayout);

            RelativeLayout.LayoutParams vpnDisabledLayoutParams = (RelativeLayout.LayoutParams)aVPNWarning.getLayoutParams();
            vpnDisabledLayoutParams.addRule(RelativeLayout.BELOW, R.id.trackerStatus);

            startTrackerButton.setVisibility(View.VISIBLE);
            consumptionWarningButton.setVisibility(View.VISIBLE);
            if (BuildSettings.debugUI) {
                forceSyncButton.setVisibility(View.VISIBLE);
                vpnTrackerButton.setVisibility(View.VISIBLE);
                toggleStopStartButton.setVisibility(View.VISIBLE);
            }

            // Only a running, unpaused tracker lacking the VPN or the usage-stats permission
            // reaches the warning branch.
            if ((tracker.isUsageStatsPermissionGranted() && tracker.isVpnEnabled()) ||
                !tracker.isRunning() || tracker.isPauseTemporary()) {

                showNotConfiguredText = false;

                tracker.setContext(getApplicationContext());

                if (tracker.isRunning()) {
                    if (!connector.isBound()) {
                        connector.bind();
                    }
                }

                aTimer.setVisibility(View.VISIBLE);
                aVPNWarning.setVisibility(View.INVISIBLE);
                aVPNWarningEnabled.setVisibility(View.INVISIBLE);
                aUsageStatsWarning.setVisibility(View.INVISIBLE);
                aUsageStatsWarningEnabled.setVisibility(View.INVISIBLE);
            }
            else {
                // Marks the screen as not configured for setStartTrackerButton, which then shows
                // the half-running or not-ready state.
                showNotConfiguredText = true;

                tracker.setContext(getApplicationContext());

                if (tracker.isRunning()) {
                    if (connector.isBound()) {
                        connector.unbind();
                    }
                }

                // GONE rather than INVISIBLE, so the warning panels move up into the timer's
                // space.
                aTimer.setVisibility(View.GONE);

                // VPN on: the VPN-enabled panel is shown and the separator moves below it. If
                // usage stats are also missing, all action buttons are hidden so only the warnings
                // remain.
                if (tracker.isVpnEnabled()) {
                    if (!tracker.isUsageStatsPermissionGranted()) {
                        startTrackerButton.setVisibility(View.GONE);
                        consumptionWarningButton.setVisibility(View.GONE);
                        forceSyncButton.setVisibility(View.GONE);
                        vpnTrackerButton.setVisibility(View.GONE);
                        toggleStopStartButton.setVisibility(View.GONE);
                    }

                    aVPNWarning.setVisibility(View.GONE);
                    aVPNWarningEnabled.setVisibility(View.VISIBLE);

                    // adjust position in layout
                    RelativeLayout.LayoutParams messageSeparatorParams = (RelativeLayout.LayoutParams)aMessageSeparator.getLayoutParams();
                    messageSeparatorParams.addRule(RelativeLayout.BELOW, R.id.VPNEnabledLayout);

                    // The usage-stats settings button is re-enabled with white text in this branch
                    // only.
                    goToSettingsButton.setEnabled(true);
                    goToSettingsButton.setTextColor(Color.WHITE);

                }
                else {
                    // VPN off: the VPN-disabled panel is shown. With usage stats granted, the
                    // panel sits below the VPN toggle with a 30 dp margin; otherwise the buttons
                    // are hidden and it sits below the tracker status with no margin.
                    aVPNWarning.setVisibility(View.VISIBLE);
                    aVPNWarningEnabled.setVisibility(View.GONE);

                    if (tracker.isUsageStatsPermissionGranted()) {
                        adjustWarningDialogsLayout( R.id.statusLayout, R.id.toggleVpnButton, 30);
                    }
                    else {
                        startTrackerButton.setVisibility(View.GONE);
                        consumptionWarningButton.setVisibility(View.GONE);
                        forceSyncButton.setVisibility(View.GONE);
                        vpnTrackerButton.setVisibility(View.GONE);
                        toggleStopStartButton.setVisibility(View.GONE);
                        adjustWarningDialogsLayout( R.id.statusLayout, R.id.trackerStatus, 0);
                    }

                    // adjust position in layout
                    RelativeLayout.LayoutParams messageSeparatorParams = (RelativeLayout.LayoutParams)aMessageSeparator.getLayoutParams();
                    messageSeparatorParams.addRule(RelativeLayout.BELOW, R.id.VPNDisabledLayout);
                }

                // The usage-stats panel pair works independently of the VPN pair: the warning
                // variant or the granted variant is shown.
                if (tracker.isUsageStatsPermissionGranted()) {
                    aUsageStatsWarning.setVisibility(View.GONE);
                    aUsageStatsWarningEnabled.setVisibility(View.VISIBLE);
                }
                else {
                    aUsageStatsWarning.setVisibility(View.VISIBLE);
                    aUsageStatsWarningEnabled.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Moves the start button below one view and the VPN-disabled panel below another, then sets
     * the panel's top margin from a dp value. Only checkSettingsAndUpdateUIVPNAndUsageStats calls
     * it.
     */
    private void adjustWarningDialogsLayout(int startTrackerButtonAboveId, int vpnDisabledAboveId, int marginDP) {

        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        RelativeLayout aVPNWarning = findViewById(R.id.VPNDisabledLayout);

        RelativeLayout.LayoutParams trackerButtonParams = (RelativeLayout.LayoutParams)startTrackerButton.getLayoutParams();
        trackerButtonParams.addRule(RelativeLayout.BELOW, startTrackerButtonAboveId);

        RelativeLayout.LayoutParams vpnDisabledLayoutParams = (RelativeLayout.LayoutParams)aVPNWarning.getLayoutParams();
        vpnDisabledLayoutParams.addRule(RelativeLayout.BELOW, vpnDisabledAboveId);


        // get the display's density scale
        float density = getResources().getDisplayMetrics().density;

        // Converts dp to pixels: 30 dp at density 2.0 gives 60 px. The cast truncates, so 30 ×
        // 1.33 = 39.9 becomes 39. setLayoutParams applies the BELOW rule and the margin together.
        vpnDisabledLayoutParams.setMargins(0, (int)(marginDP*density), 0, 0);
        aVPNWarning.setLayoutParams(vpnDisabledLayoutParams);
    }

    /**
     * Delegates to the tracker; with no tracker the settings button does nothing.
     */
    public void openUsageStatsSetting() {
        if (tracker != null) {
            tracker.openUsageStatsSetting();
        }
    }

    /**
     * Asks for VPN consent only while the tracker runs. A missing consent launches the system
     * dialog, whose answer comes back in onActivityResult. Existing consent goes straight to
     * onActivityResult with RESULT_OK, which toggles the VPN.
     */
    public void enableLocalVPN() {
        if (tracker != null && tracker.isRunning()) {
            // Make sure the user is OK with our VPN
            Intent intent = VpnService.prepare(this);
            Debug.log("VPN: in MainActivity:enableLocalVPN, called VpnService.prepare, intent isNull:" + (intent == null));
            if (intent != null) {
                tracker.setVpnAccepted(0);
                startActivityForResult(intent, 0);
            } else {
                tracker.setVpnAccepted(1);
                Intent data = new Intent(this, MainActivity.class);
                onActivityResult(0, RESULT_OK, data);
            }
        }
    }

    /**
     * Transitional connecting and disconnecting states are ignored, so the screen is only rebuilt
     * once the VPN settles. A battery-saver shutdown also shows an explanation dialog before the
     * refresh.
     */
    @Override
    public void onVPNStatusChange(LocalVPNStatus oldStatus, LocalVPNStatus newStatus) {
        if (tracker != null && tracker.isKilled()) {
            Debug.log("In Main onVPNStatusChange, Tracker is killed ...");

            // End participation
            openKilled();
        }
        else if (tracker != null && newStatus != LocalVPNStatus.VPN_CONNECTING && newStatus != LocalVPNStatus.VPN_DISCONNECTING) {

            if (newStatus == LocalVPNStatus.VPN_DISABLED_BATTERY_ENABLED) {

                String warningMessage = this.getString(R.string.battery_saver_enabled_error);
                String title = getApplicationName(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(warningMessage)
                        .setTitle(title)
                        .setPositiveButton(android.R.string.ok, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
            updateVpnAndUi();
        }
    }

    /**
     * The ready flag is not used; any readiness notice triggers the same refresh.
     */
    @Override
    public void vpnReady(boolean ready) {
        updateVpnAndUi();
    }

    /**
     * Rebuilds the warning panels and the debug VPN button label. runOnUiThread makes the view
     * changes run on the main thread, at once if already there and queued otherwise.
     */
    public void updateVpnAndUi() {
        if (tracker != null && tracker.isKilled()) {
            Debug.log("In Main updateVpnAndUi, Tracker is killed ...");

            // End participation
            openKilled();
        }
        else if (tracker != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    checkSettingsAndUpdateUIVPNAndUsageStats();

                    // Update VPN on/off button status
                    vpnTrackerButton.setText(tracker.isVpnEnabled() ? R.string.disable_VPN : R.string.enable_VPN);
                }
            });
        }
    }

    /**
     * Ends participation: it unbinds, stops the tracker with 104, opens KilledActivity and
     * finishes this activity. Every caller checks that tracker is non-null and killed before
     * calling it.
     */
    private void openKilled() {
        if (connector.isBound()) {
            connector.unbind();
        }

        tracker.stop(104);

        Intent killedIntent = new Intent(this, KilledActivity.class);
        this.startActivity(killedIntent);

        // Finishing removes this screen from the back stack, so the user cannot return to the
        // tracking controls after KilledActivity opens.
        this.finish();
    }
}
