/*
 * Wraps one bind and unbind pair on TrackerService for a screen. BIND_AUTO_CREATE creates the
 * service when needed, and it then ticks running-time broadcasts. The connection callbacks only
 * log, because the returned binder carries nothing.
 */
package com.quatera.pokey.communication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quatera.pokey.TrackerService;
import com.quatera.pokey.util.Debug;

/**
 * Binds a screen to TrackerService; while bound the service sends the running time.
 */
public class ServiceConnector
{
	private final Context context;
	private boolean bound = false;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			Debug.log( "ServiceConnector: connected" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			Debug.log( "ServiceConnector: disconnected" );
		}
	};

	public ServiceConnector( Context context )
	{
		this.context = context;
	}

	public void bind()
	{
		// bindService returns false when the service could not be bound, and bound keeps that
		// answer.
		bound = context.bindService( new Intent( context, TrackerService.class ), connection, Context.BIND_AUTO_CREATE );
	}

	public void unbind()
	{
		// Call only after a successful bind on this context; the platform throws for a connection
		// it does not know.
		context.unbindService( connection );
		bound = false;
	}

	public boolean isBound()
	{
		return bound;
	}
}
