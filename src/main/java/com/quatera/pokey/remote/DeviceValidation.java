/*
 * Posts the compressed device payload to the device data URL and returns 0 when there is no reply
 * or the status is not 200, 2 when the body is exactly KILL_SWITCH, and 1 otherwise.
 */
package com.quatera.pokey.remote;

import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.util.Debug;

public class DeviceValidation 
{
	public int isValid()
	{
		int ret = 0;
		// Starts empty, and Http fills it with the common payload before compressing it.
		StringBuilder b = new StringBuilder();
		HttpResponse response = Http.getPostResponseForCompressedPayload( BaseUrl.getDataDeviceUrl(), b );
		if( response != null && response.isOk() )
		{
			parseBody( response.body );
			if( response.body.equals( "KILL_SWITCH" ) == false )
			{
				ret = 1;
			}
			else
			{
				Debug.log( "In DeviceValidation:isValid, got KILL_SWITCH" );
				ret = 2;
			}
		}
		else
		{
			Debug.log( "In DeviceValidation:isValid, NOT OK, Got:" + response );
		}
		return ret;
	}
	
	private void parseBody( String body )
	{
		
		String[] lines = body.split( "\n" );
		Debug.log( "In DeviceValidation:isValid, OK, Got:" + body );
		for( String line : lines )
		{
			line.split( "=" );
		}
	}
}
