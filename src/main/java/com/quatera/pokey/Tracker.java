/*
 * Keeps the tracking and participation state in private SharedPreferences and drives the two
 * services from it. start and stop write the running and pause fields, then start or stop
 * LocalVPNService and hand a code to TrackerService. VPN status arrives through onStatusChange,
 * because the tracker registers itself as LocalVPNService's single static listener, and is passed
 * on to one screen listener on the main thread. Only vpnStatus and vpnListener live in memory, so
 * a fresh instance starts from VPN_DISCONNECTED while the preference fields survive. A second
 * group of methods matches the device maker against known settings pages and records whether the
 * user opened them.
 */
package com.quatera.pokey;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.quatera.pokey.util.Debug;
import com.quatera.vinny.LocalVPNService;
import com.quatera.vinny.LocalVPNStatus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The tracker of this process. Its state is kept in SharedPreferences, so a restart finds it.
 */
public class Tracker implements LocalVPNService.StatusListener
{
	public enum DeviceTypes
	{
		SMARTPHONE, TABLET
	}

	public enum UsageTypes
	{
		PERSONAL, SHARED
	}

	public interface WkpVPNListener
	{
		void onVPNStatusChange( LocalVPNStatus oldStatus, LocalVPNStatus newStatus );

		void vpnReady( boolean ready );
	}

	/** How long "pause temporarily" (code 261) lasts. */
	public static final int PAUSE_SECONDS = 15 * 60;

	/**
	 * All keys live in this one file, and each key string is spelled out at every use, so renaming
	 * a key means changing every reader and writer together.
	 */
	private static final String PREFS_NAME = "pokey_tracker";

	/** Makers known to kill background services, with the page that keeps an app alive. */
	private static final Map<String, ComponentName> SERVICE_PROBLEM_PAGES = new HashMap<>();
	/** Makers known to block auto-start, with the page that allows it. */
	private static final Map<String, ComponentName> STARTUP_PROBLEM_PAGES = new HashMap<>();

	/**
	 * Keys are lowercase maker names, matched against Build.MANUFACTURER lowercased; a maker
	 * absent from a map has no problem page of that kind.
	 */
	static
	{
		SERVICE_PROBLEM_PAGES.put( "huawei", new ComponentName( "com.huawei.systemmanager",
				"com.huawei.systemmanager.optimize.process.ProtectActivity" ) );
		SERVICE_PROBLEM_PAGES.put( "letv", new ComponentName( "com.letv.android.letvsafe",
				"com.letv.android.letvsafe.BackgroundAppManageActivity" ) );
		STARTUP_PROBLEM_PAGES.put( "xiaomi", new ComponentName( "com.miui.securitycenter",
				"com.miui.permcenter.autostart.AutoStartManagementActivity" ) );
		STARTUP_PROBLEM_PAGES.put( "oppo", new ComponentName( "com.coloros.safecenter",
				"com.coloros.safecenter.permission.startup.StartupAppListActivity" ) );
	}

	private static Tracker instance;

	private Context context;
	/**
	 * Holds one screen listener at a time; a later initializeVpn replaces it.
	 */
	private WkpVPNListener vpnListener;
	/**
	 * Mirrors LocalVPNService's status as last reported through onStatusChange; it is never read
	 * back from the service.
	 */
	private LocalVPNStatus vpnStatus = LocalVPNStatus.VPN_DISCONNECTED;
	/**
	 * Delivers listener callbacks on the main thread, whatever thread reported the change.
	 */
	private final Handler mainHandler = new Handler( Looper.getMainLooper() );

	private Tracker( Context context )
	{
		this.context = context;
	}

	/**
	 * The one tracker of the application that context belongs to; a null context returns the
	 * current one.
	 */
	public static synchronized Tracker getInstance( Context context )
	{
		// A tracker is replaced when the application context differs from the one it holds; the
		// new tracker sees the same preferences but has no VPN listener and starts at
		// VPN_DISCONNECTED. With a null context and no tracker made yet, null is returned.
		if( context != null && ( instance == null || instance.context != context.getApplicationContext() ) )
		{
			instance = new Tracker( context.getApplicationContext() );
		}
		return instance;
	}

	/**
	 * Replaces the context without the check in getInstance; if a non-application context is set
	 * here, the next getInstance call with a context builds a new tracker, because the comparison
	 * then fails.
	 */
	public void setContext( Context context )
	{
		this.context = context;
	}

	private SharedPreferences prefs()
	{
		// Looked up on every call rather than cached, so it follows a context swapped in by
		// setContext.
		return context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
	}

	public String getDeviceId()
	{
		return prefs().getString( "deviceId", null );
	}

	public void setDeviceId( String id )
	{
		// commit writes to disk before it returns, so the id survives a process kill right after;
		// a null id removes the key, and getDeviceId then returns null.
		prefs().edit().putString( "deviceId", id ).commit();
	}

	public boolean isRunning()
	{
		return prefs().getBoolean( "running", false );
	}

	public boolean isKilled()
	{
		return prefs().getBoolean( "killed", false );
	}

	public void setKilled()
	{
		prefs().edit().putBoolean( "killed", true ).commit();
	}

	public boolean isPauseTemporary()
	{
		// A pause counts only while tracking runs: stop clears pauseEnd, and any pauseEnd still
		// present after a stop is ignored.
		return isRunning() && prefs().getLong( "pauseEnd", 0 ) > System.currentTimeMillis();
	}

	public long getPauseSecondsRemaining()
	{
		long millis = prefs().getLong( "pauseEnd", 0 ) - System.currentTimeMillis();
		// Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1,
		// and an end in the past gives 0. TrackerService schedules the end of a pause from this
		// value, so rounding up keeps that timer from firing before the pause is over.
		return millis > 0 ? ( millis + 999 ) / 1000 : 0;
	}

	/** Seconds since tracking started, or 0 while it is stopped. */
	public long getRunningSeconds()
	{
		// Counts from startTime, which code 201 resets and code 262 keeps while running, so a
		// resume continues the same count; a startTime 90 500 ms in the past gives 90.
		return isRunning() ? ( System.currentTimeMillis() - prefs().getLong( "startTime", 0 ) ) / 1000 : 0;
	}

	/**
	 * 201 starts tracking; 261 pauses it for PAUSE_SECONDS; 262 resumes, and starts tracking when
	 * it was stopped. The state changes at once; the code is handed on to TrackerService.
	 */
	public void start( int code )
	{
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs().edit();
		// A pause leaves running and startTime alone and only sets its end, 900 000 ms from now.
		// isPauseTemporary still requires running, so a 261 sent while stopped pauses nothing.
		if( code == 261 )
		{
			editor.putLong( "pauseEnd", now + PAUSE_SECONDS * 1000L );
		}
		else
		{
			// Only 201, or any start from the stopped state, resets the running count; every code
			// other than 261 also ends a pause by zeroing pauseEnd.
			if( code == 201 || !isRunning() )
			{
				editor.putLong( "startTime", now );
			}
			editor.putBoolean( "running", true ).putLong( "pauseEnd", 0 );
		}
		// Committed before the VPN decision because isVpnWanted reads running and pauseEnd back
		// from the preferences.
		editor.commit();
		Debug.log( "Tracker start: " + code );

		// During a pause the VPN goes down; otherwise it is started only when consent is recorded
		// and it is not already connected.
		if( code == 261 )
		{
			stopVpn();
		}
		else if( isVpnWanted() && !isVpnEnabled() )
		{
			startVpn();
		}
		// Sent for every code, including 261, so TrackerService can schedule the end of the pause.
		TrackerService.start( context, code );
	}

	public void stop( int code )
	{
		// Clearing pauseEnd as well keeps a later start from finding an old pause.
		prefs().edit().putBoolean( "running", false ).putLong( "pauseEnd", 0 ).commit();
		Debug.log( "Tracker stop: " + code );
		stopVpn();
		// Stopping TrackerService ends its ticking and its pause timer, but a screen still bound
		// keeps the service object alive until that screen unbinds.
		context.stopService( new Intent( context, TrackerService.class ) );
	}

	public void setTrackerStopTimeAndReason( int code )
	{
		// Records when and why tracking stopped; BasicHttpPayload sends both fields when called
		// with withState, and both read 0 until a stop has been recorded.
		prefs().edit().putLong( "stopTime", System.currentTimeMillis() ).putInt( "stopReason", code ).commit();
	}

	public long getTrackerStopTime()
	{
		return prefs().getLong( "stopTime", 0 );
	}

	public int getTrackerStopReason()
	{
		return prefs().getInt( "stopReason", 0 );
	}

	public boolean isUsageStatsPermissionGranted()
	{
		AppOpsManager appOps = (AppOpsManager) context.getSystemService( Context.APP_OPS_SERVICE );
		// Checks the app-op rather than a runtime permission, because usage access is granted on a
		// settings screen; only MODE_ALLOWED counts, so a default mode reads false.
		return appOps.checkOpNoThrow( AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
				context.getPackageName() ) == AppOpsManager.MODE_ALLOWED;
	}

	public void openUsageStatsSetting()
	{
		openPage( new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS ) );
	}

	private void openPage( Intent intent )
	{
		try
		{
			// NEW_TASK is required because the context is normally the application context, not an
			// activity; any failure to open the page is only logged.
			context.startActivity( intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
		}
		catch( Exception e )
		{
			Debug.log( "Could not open " + intent + ": " + e );
		}
	}

	// ---- device problems ----

	static ComponentName getServiceProblemPage()
	{
		// Locale.ROOT keeps the lowercasing independent of the device language.
		return SERVICE_PROBLEM_PAGES.get( Build.MANUFACTURER.toLowerCase( Locale.ROOT ) );
	}

	static ComponentName getStartupProblemPage()
	{
		return STARTUP_PROBLEM_PAGES.get( Build.MANUFACTURER.toLowerCase( Locale.ROOT ) );
	}

	public boolean isDeviceWithServiceProblem()
	{
		return getServiceProblemPage() != null;
	}

	public boolean isDeviceWithStartupProblem()
	{
		return getStartupProblemPage() != null;
	}

	public boolean hasOpenedSettingsPageAtServiceProblem()
	{
		return prefs().getBoolean( "openedServiceProblemPage", false );
	}

	public boolean hasOpenedSettingsPageAtStartupProblem()
	{
		return prefs().getBoolean( "openedStartupProblemPage", false );
	}

	public void setShowServiceProblemNotificationIfNotEnteredOnce( boolean show )
	{
		prefs().edit().putBoolean( "showServiceProblemNotification", show ).commit();
	}

	public void setShowStartupProblemNotificationIfNotEnteredOnce( boolean show )
	{
		prefs().edit().putBoolean( "showStartupProblemNotification", show ).commit();
	}

	boolean isShowServiceProblemNotification()
	{
		return prefs().getBoolean( "showServiceProblemNotification", false );
	}

	boolean isShowStartupProblemNotification()
	{
		return prefs().getBoolean( "showStartupProblemNotification", false );
	}

	/**
	 * While this flag is set, opening the matching page through openSettingsPageAt...Problem also
	 * marks that page as opened, which stops TrackerService from showing its notification.
	 */
	public void setChangeHasOpenedSettingsPageAtServiceProblemAutomatically( boolean change )
	{
		prefs().edit().putBoolean( "changeOpenedServiceProblemPage", change ).commit();
	}

	public void setChangeHasOpenedSettingsPageAtStartupProblemAutomatically( boolean change )
	{
		prefs().edit().putBoolean( "changeOpenedStartupProblemPage", change ).commit();
	}

	public void openSettingsPageAtServiceProblem()
	{
		openProblemPage( getServiceProblemPage(), "Service" );
	}

	public void openSettingsPageAtStartupProblem()
	{
		openProblemPage( getStartupProblemPage(), "Startup" );
	}

	/** Opens the maker's page; marks it opened when that was asked for. */
	private void openProblemPage( ComponentName page, String problem )
	{
		openPage( new Intent().setComponent( page ) );
		// The key is built from problem, so the values "Service" and "Startup" must match the
		// literal keys used elsewhere; "Service" gives changeOpenedServiceProblemPage and
		// openedServiceProblemPage.
		if( prefs().getBoolean( "changeOpened" + problem + "ProblemPage", false ) )
		{
			prefs().edit().putBoolean( "opened" + problem + "ProblemPage", true ).commit();
		}
	}

	// ---- VPN ----

	/**
	 * Keeps the listener that hears VPN status changes, and tells it the VPN can be used.
	 */
	public void initializeVpn( Context context, final WkpVPNListener listener )
	{
		vpnListener = listener;
		// Makes this tracker the VPN service's only status listener, replacing any other.
		LocalVPNService.setStatusListener( this );
		// Posted rather than called directly, so vpnReady runs on the main thread after
		// initializeVpn has returned.
		mainHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				listener.vpnReady( true );
			}
		} );
	}

	/** The screen is gone: drops its listener and leaves the VPN as it is. */
	public void closeVpn( Context context )
	{
		vpnListener = null;
	}

	public boolean isVpnEnabled()
	{
		// A VPN that is still CONNECTING counts as not enabled.
		return vpnStatus == LocalVPNStatus.VPN_CONNECTED;
	}

	/** 1 records the user's consent to the VPN, 0 a refusal. */
	public void setVpnAccepted( int accepted )
	{
		prefs().edit().putInt( "vpnAccepted", accepted ).commit();
		// Consent given while tracking runs unpaused starts the VPN at once; otherwise the next
		// start with a code other than 261 starts it.
		if( isVpnWanted() && !isVpnEnabled() )
		{
			startVpn();
		}
	}

	private boolean isVpnWanted()
	{
		// The VPN is wanted only with consent 1, tracking running and no pause in force; the
		// default 0 means no consent is recorded.
		return prefs().getInt( "vpnAccepted", 0 ) == 1 && isRunning() && !isPauseTemporary();
	}

	public void startVpn()
	{
		// Registers again so status changes still reach vpnStatus when no screen has called
		// initializeVpn.
		LocalVPNService.setStatusListener( this );
		context.startService( new Intent( context, LocalVPNService.class ) );
	}

	public void stopVpn()
	{
		stopVpn( LocalVPNStatus.VPN_DISCONNECTED );
	}

	private void stopVpn( LocalVPNStatus endStatus )
	{
		// Only a connected or connecting VPN gets a stop request; in any other state nothing is
		// sent and vpnStatus keeps its value.
		if( vpnStatus == LocalVPNStatus.VPN_CONNECTED || vpnStatus == LocalVPNStatus.VPN_CONNECTING )
		{
			context.startService( new Intent( context, LocalVPNService.class )
					.setAction( LocalVPNService.ACTION_STOP )
					.putExtra( LocalVPNService.EXTRA_END_STATUS, endStatus.name() ) );
		}
	}

	/** Battery saver on turns the VPN off; off again brings it back when it is wanted. */
	void setPowerSaveMode( boolean on )
	{
		// Trace: with the VPN connected, turning the saver on ends at
		// VPN_DISABLED_BATTERY_ENABLED, and turning it off with tracking unpaused starts the VPN
		// again. If the VPN was already down when the saver came on, it keeps its old status, so
		// turning the saver off does not start it.
		if( on )
		{
			stopVpn( LocalVPNStatus.VPN_DISABLED_BATTERY_ENABLED );
		}
		else if( vpnStatus == LocalVPNStatus.VPN_DISABLED_BATTERY_ENABLED && isVpnWanted() )
		{
			startVpn();
		}
	}

	@Override
	public void onStatusChange( final LocalVPNStatus oldStatus, final LocalVPNStatus newStatus )
	{
		// Set at once on the reporting thread, so isVpnEnabled reflects the change before the
		// listener hears of it.
		vpnStatus = newStatus;
		mainHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				// Checked when the posted task runs, so a closeVpn call in between drops the
				// event.
				if( vpnListener != null )
				{
					vpnListener.onVPNStatusChange( oldStatus, newStatus );
				}
			}
		} );
	}
}
