/*
 * Sends debug messages to the Android log under a fixed tag, unless a tag is given.
 */
package com.quatera.pokey.util;

import android.util.Log;

public class Debug
{
	private static final String TAG = "Pokey";

	public static void log( String msg )
	{
		log( TAG, msg );
	}

	public static void log( String tag, String msg )
	{
		Log.d( tag, msg );
	}
}
