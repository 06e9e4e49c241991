/*
 * Carries out tracking on behalf of Tracker. Each code arrives as an intent extra through start,
 * and onStartCommand turns it into ticking, a timed end of a pause, a power-source note, a server
 * sync or a battery-saver change. Ticking and the pause timer share one main-thread handler, and
 * both stop once Tracker reports tracking stopped or the service is destroyed. The static running
 * and powerSource fields let other code read the service's state without binding.
 */
package com.quatera.pokey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.quatera.kantarph.R;
import com.quatera.pokey.receiver.BatteryStatusReceiver;
import com.quatera.pokey.receiver.PowerSaveModeReceiver;
import com.quatera.pokey.remote.DeviceValidation;
import com.quatera.pokey.util.Debug;

/**
 * Runs while tracking runs, and then broadcasts the running time every second. Codes (extra "code"): 201/262 tracking starts or resumes, 261 pause,
 * 252/253/254 power source USB/AC/battery, 255 sync, 263/264 battery saver off/on.
 */
public class TrackerService extends Service
{
	private static final String EXTRA_CODE = "code";
	private static final String CHANNEL_ID = "pokey";

	/**
	 * Set in onCreate and cleared in onDestroy, so it follows the service object rather than
	 * Tracker's running flag.
	 */
	private static boolean running = false;
	private static String powerSource = null;

	private final Handler handler = new Handler( Looper.getMainLooper() );
	private final BatteryStatusReceiver batteryStatusReceiver = new BatteryStatusReceiver();
	private final PowerSaveModeReceiver powerSaveModeReceiver = new PowerSaveModeReceiver();
	private Tracker tracker;

	/**
	 * Reschedules itself every second only while Tracker says tracking runs, so after a stop the
	 * chain ends by itself; 75 s after a 201 it broadcasts runningTime 75.
	 */
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if( tracker.isRunning() )
			{
				Intent intent = new Intent( "WKP_BROADCAST_RUNNING_TIME" );
				intent.putExtra( "runningTime", tracker.getRunningSeconds() );
				LocalBroadcastManager.getInstance( TrackerService.this ).sendBroadcast( intent );
				handler.postDelayed( this, 1000 );
			}
		}
	};

	/**
	 * Fires once the pause time is up; the check skips the resume after a stop, or while a pause
	 * is still in force.
	 */
	private final Runnable endPause = new Runnable()
	{
		@Override
		public void run()
		{
			if( tracker.isRunning() && !tracker.isPauseTemporary() )
			{
				// Going through Tracker clears pauseEnd, restarts the VPN when it is wanted, and
				// sends 262 back here, which restarts ticking.
				tracker.start( 262 );
			}
		}
	};

	public static void start( Context context, int code )
	{
		Intent intent = new Intent( context, TrackerService.class );
		intent.putExtra( EXTRA_CODE, code );
		context.startService( intent );
	}

	public static boolean isRunning( Context context )
	{
		return running;
	}

	/**
	 * Whether the system keeps usage stats, and with needsSettingsScreen also offers the screen
	 * where the user grants access to them.
	 */
	public static boolean isUsageStatsAvailable( Context context, boolean needsSettingsScreen )
	{
		// Usage stats need API 21 (LOLLIPOP); with needsSettingsScreen the settings intent must
		// also resolve, so a device without that screen reports false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ( !needsSettingsScreen ||
				new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS ).resolveActivity( context.getPackageManager() ) != null );
	}

	/** "ac", "usb" or "battery": where the power came from at the last change, or null. */
	public static String getPowerSource()
	{
		return powerSource;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = true;
		tracker = Tracker.getInstance( getApplicationContext() );
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it also delivers the
		// current battery state at once.
		registerReceiver( batteryStatusReceiver, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
		registerReceiver( powerSaveModeReceiver, new IntentFilter( PowerManager.ACTION_POWER_SAVE_MODE_CHANGED ) );
		// Ticks from creation too, so a service recreated by the system without a code still
		// broadcasts while Tracker says tracking runs.
		startTicking();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A START_STICKY restart can deliver a null intent; it becomes code 0, which matches no
		// case.
		int code = intent == null ? 0 : intent.getIntExtra( EXTRA_CODE, 0 );
		Debug.log( "TrackerService code: " + code );
		switch( code )
		{
			case 201:
			case 262:
				startTicking();
				// Notification ids 1 and 2 keep the two problem notices apart; each notice is
				// shown only when it was asked for, its page has not been opened yet, and this
				// maker has a page.
				notifyProblemIfNotEntered( 1, tracker.isShowServiceProblemNotification() &&
						!tracker.hasOpenedSettingsPageAtServiceProblem(), Tracker.getServiceProblemPage(), R.string.service_problem_title );
				notifyProblemIfNotEntered( 2, tracker.isShowStartupProblemNotification() &&
						!tracker.hasOpenedSettingsPageAtStartupProblem(), Tracker.getStartupProblemPage(), R.string.autostart_problem_title );
				break;
			case 261:
				// Removing first leaves a single end-of-pause timer, set by the latest pause; with
				// 900 s remaining it is posted 900 000 ms ahead.
				handler.removeCallbacks( endPause );
				handler.postDelayed( endPause, tracker.getPauseSecondsRemaining() * 1000 );
				break;
			case 252:
				powerSource = "usb";
				break;
			case 253:
				powerSource = "ac";
				break;
			case 254:
				powerSource = "battery";
				break;
			case 255:
				sync();
				break;
			case 263:
			case 264:
				// Code 263 turns battery saver off and 264 turns it on, passed on as false and
				// true.
				tracker.setPowerSaveMode( code == 264 );
				break;
		}
		// START_STICKY asks the system to recreate the service after its process has been killed.
		return START_STICKY;
	}

	private void notifyProblemIfNotEntered( int id, boolean show, ComponentName page, int title )
	{
		if( !show || page == null )
		{
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		// The channel is created before every notify because a notification needs one; creating it
		// again with the same id does not reset it.
		manager.createNotificationChannel( new NotificationChannel( CHANNEL_ID,
				getApplicationInfo().loadLabel( getPackageManager() ), NotificationManager.IMPORTANCE_DEFAULT ) );
		// The id doubles as the request code, so the two notifications get separate pending
		// intents.
		PendingIntent open = PendingIntent.getActivity( this, id, new Intent().setComponent( page )
				.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ), PendingIntent.FLAG_IMMUTABLE );
		Notification notification = new Notification.Builder( this, CHANNEL_ID )
				.setSmallIcon( android.R.drawable.stat_sys_warning )
				.setContentTitle( getString( title ) )
				.setContentText( getApplicationInfo().loadLabel( getPackageManager() ) )
				.setContentIntent( open )
				.setAutoCancel( true )
				.build();
		manager.notify( id, notification );
	}

	/** Validates the device with the server; a KILL_SWITCH answer ends participation. */
	private void sync()
	{
		// The server call runs off the main thread; onPostExecute runs back on the main thread, so
		// Tracker and the broadcast are touched only there.
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground( Void... params )
			{
				return new DeviceValidation().isValid();
			}

			@Override
			protected void onPostExecute( Integer valid )
			{
				if( valid == 2 )
				{
					tracker.setKilled();
					// setKilled is stored first, so a screen opened later also sees that
					// participation ended; screens listening locally hear it at once.
					LocalBroadcastManager.getInstance( TrackerService.this )
							.sendBroadcast( new Intent( "WKP_BROADCAST_END_PARTICIPATION" ) );
				}
			}
		}.execute();
	}

	private void startTicking()
	{
		// Removing first keeps a single tick chain; without it every 201 or 262 would add another
		// chain and broadcast more than once a second.
		handler.removeCallbacks( tick );
		handler.post( tick );
	}

	/** A bound screen keeps the service alive; the running time reaches it by broadcast. */
	@Override
	public IBinder onBind( Intent intent )
	{
		return new Binder();
	}

	@Override
	public void onDestroy()
	{
		running = false;
		// Drops both the tick and any pending end-of-pause, so a destroyed service never resumes
		// tracking.
		handler.removeCallbacksAndMessages( null );
		// Each receiver registered in onCreate must be unregistered here, or the platform reports
		// a leaked receiver.
		unregisterReceiver( batteryStatusReceiver );
		unregisterReceiver( powerSaveModeReceiver );
		super.onDestroy();
	}
}
