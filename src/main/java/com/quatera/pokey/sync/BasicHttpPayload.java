/*
 * Appends the shared device fields to a payload being built through Http.addToPayload, reading the
 * current tracker and the last power source recorded by TrackerService.
 */
package com.quatera.pokey.sync;

import android.os.Build;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;
import com.quatera.pokey.remote.Http;

/**
 * The fields that every sync payload starts with: the device, and with withState its state.
 */
public class BasicHttpPayload
{
	public static void add( StringBuilder b, boolean withState )
	{
		// Passing null takes the existing tracker, so one must already have been made with a
		// context.
		Tracker tracker = Tracker.getInstance( null );
		Http.addToPayload( b, "device_id", tracker.getDeviceId() );
		Http.addToPayload( b, "os", "android" );
		Http.addToPayload( b, "os_version", Build.VERSION.RELEASE );
		Http.addToPayload( b, "manufacturer", Build.MANUFACTURER );
		Http.addToPayload( b, "model", Build.MODEL );
		if( withState )
		{
			// Null until TrackerService has received a power-source code in this process.
			Http.addToPayload( b, "power_source", TrackerService.getPowerSource() );
			Http.addToPayload( b, "stop_time", String.valueOf( tracker.getTrackerStopTime() ) );
			Http.addToPayload( b, "stop_reason", String.valueOf( tracker.getTrackerStopReason() ) );
		}
	}
}
