/*
 * Forwards each charging-state broadcast to the tracker service as a start call, with a code
 * picked from the plug source.
 */
package com.quatera.pokey.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.quatera.pokey.TrackerService;

public class BatteryStatusReceiver extends BroadcastReceiver
{
	/**
	 * Handler for battery connect / disconnect
	 * updates the Service
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
		// A missing extra reads as -1, and it, unplugged and wireless all fall through to the
		// default code.
		int plugged = intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 );
		switch(plugged)
		{
			case BatteryManager.BATTERY_PLUGGED_AC:
				TrackerService.start( context, 253 );
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				TrackerService.start( context, 252 );
				break;
			default:
				TrackerService.start( context, 254 );
				break;
		}
    }
}
