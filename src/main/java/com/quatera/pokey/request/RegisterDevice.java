/*
 * Builds the device registration POST. The constructor fills requestBody with the OS name and
 * release, the participant link, the device kind, the usage type and the country, so the sent JSON
 * looks like
 * {"devices":{"os":"android","os_version":...,"links":{"participant":id},"kind":...,"usage_type":...,"country":...}}.
 * The setters can be called again before execute to replace a value, and the getters read back
 * what was stored. Status 200 or 201 counts as success.
 */
package com.quatera.pokey.request;

import android.os.Build;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.util.Debug;

import org.json.JSONObject;

public class RegisterDevice extends BaseApiRequest
{
	public RegisterDevice( RequestEventListener listener, String participantId, Tracker.DeviceTypes deviceType,
			Tracker.UsageTypes usageType, String country )
	{
		super( listener );
		this.method = Methods.POST;
		this.requestRootName = "devices";
		try
		{
			requestBody.put( "os", "android" );
			requestBody.put( "os_version", Build.VERSION.RELEASE );
		}
		catch( Exception e )
		{
			Debug.log( "Exception raised in register device: " + e.toString() );
		}

		this.setParticipantId( participantId );
		this.setDeviceType( deviceType );
		this.setUsageType( usageType );
		this.setCountry( country );

	}

	public void setCountry( String country )
	{
		// An empty country adds no country key at all, so getCountry then returns an empty string.
		if( country.length() > 0 )
		{
			try
			{

				requestBody.put( "country", country );
				Debug.log( "RegisterDevice setCountry OK, country: " + country );
			}
			catch( Exception e )
			{
				Debug.log( "Exception raised in register device country: " + e.toString() );
			}
		}

	}

	public void setUsageType( Tracker.UsageTypes usageType )
	{
		try
		{
			// Sends the enum constant's toString form.
			requestBody.put( "usage_type", usageType.toString() );
		}
		catch( Exception e )
		{
			Debug.log( "Exception raised in register device: " + e.toString() );
		}
	}

	public void setParticipantId( String id )
	{
		// A fresh links object replaces any earlier one, so only one participant is kept.
		JSONObject links = new JSONObject();

		try
		{
			links.put( "participant", id );
			requestBody.put( "links", links );
		}
		catch( Exception e )
		{
			Debug.log( "Exception raised in register device: " + e.toString() );
		}
	}

	public void setDeviceType( Tracker.DeviceTypes deviceType )
	{
		try
		{
			requestBody.put( "kind", deviceType.toString() );
		}
		catch( Exception e )
		{
			Debug.log( "Exception raised in register device: " + e.toString() );
		}
	}

	public String getDeviceType( String type )
	{
		String result = "";

		try
		{
			// Gives an empty string when no kind has been stored.
			result = requestBody.getString( "kind" );
		}
		catch( Exception e )
		{
			Debug.log( "Exception raised in register device: " + e.toString() );
		}
		return result;
	}

	public String getCountry()
	{
		String result = "";

		try
		{
			result = requestBody.getString( "country" );
		}
		catch( Exception e )
		{
			Debug.log( "Exception raised in register device getCountry: " + e.toString() );
		}
		return result;
	}

	@Override
	public boolean checkStatus( int status )
	{
		return( status == 201 || status == 200 );
	}

	@Override
	public String getUrl()
	{
		return BaseUrl.getRegisterDeviceUrl();
	}
}
