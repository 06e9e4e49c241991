/*
 * Keeps the VPN status in a static field shared by all callers and reports each change to one
 * static listener, which Tracker registers. onStartCommand looks only at the intent's action and
 * its end-status extra.
 */
package com.quatera.vinny;

import android.content.Intent;
import android.net.VpnService;

/**
 * Stand-in for the local VPN engine, which is not part of this project: it establishes no tunnel
 * and touches no traffic. It only moves the VPN status the way the engine does: a start goes
 * VPN_CONNECTING then VPN_CONNECTED, a stop VPN_DISCONNECTING then the end status asked for.
 */
public class LocalVPNService extends VpnService
{
	public static final String ACTION_STOP = "com.quatera.vinny.STOP";
	public static final String EXTRA_END_STATUS = "endStatus";

	public interface StatusListener
	{
		void onStatusChange( LocalVPNStatus oldStatus, LocalVPNStatus newStatus );
	}

	private static LocalVPNStatus status = LocalVPNStatus.VPN_DISCONNECTED;
	/**
	 * Only one listener is held, and setStatusListener replaces it; with none set, changes are
	 * still recorded in status.
	 */
	private static StatusListener statusListener;

	public static void setStatusListener( StatusListener listener )
	{
		statusListener = listener;
	}

	private static void setStatus( LocalVPNStatus newStatus )
	{
		LocalVPNStatus oldStatus = status;
		status = newStatus;
		if( statusListener != null )
		{
			// Called on the thread running onStartCommand, which is the main thread for a service.
			statusListener.onStatusChange( oldStatus, newStatus );
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null && ACTION_STOP.equals( intent.getAction() ) )
		{
			setStatus( LocalVPNStatus.VPN_DISCONNECTING );
			// The extra must be the exact name of a LocalVPNStatus constant, which Tracker sends
			// with name().
			setStatus( LocalVPNStatus.valueOf( intent.getStringExtra( EXTRA_END_STATUS ) ) );
			stopSelf();
		}
		else
		{
			setStatus( LocalVPNStatus.VPN_CONNECTING );
			setStatus( LocalVPNStatus.VPN_CONNECTED );
		}
		// The service is not restarted after its process is killed; a later Tracker.startVpn
		// starts it again.
		return START_NOT_STICKY;
	}
}
