/*
 * Relays power-saver changes to the tracker service, but only while the service is already
 * running, with one start code for saver on and another for saver off.
 */
package com.quatera.pokey.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quatera.pokey.TrackerService;
import com.quatera.pokey.util.Debug;

public class PowerSaveModeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		if( TrackerService.isRunning( context ) )
		{
			PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
			// The current mode is read from PowerManager rather than from the intent.
			if( powerManager.isPowerSaveMode() )
			{
				TrackerService.start( context, 264 );
				Debug.log( "POWERSAVER: Power saver enabled" );
			}
			else
			{
				TrackerService.start( context, 263 );
				Debug.log( "POWERSAVER: Power saver disabled" );
			}
		}
	}
}
