/*
 * Builds every API address by appending a path to one base that is read on each call, so setting
 * the property later still redirects later requests.
 */
package com.quatera.pokey.configuration;

import com.quatera.pokey.Tracker;

/**
 * The API server's address: the system property "pokey.baseUrl", by default a server on this
 * machine.
 */
public class BaseUrl
{
	private static String getBaseUrl()
	{
		return System.getProperty( "pokey.baseUrl", "http://localhost:8080/api/" );
	}

	public static String getRegisterDeviceUrl()
	{
		return getBaseUrl() + "devices";
	}

	public static String getDeviceUrl( String id )
	{
		return getBaseUrl() + "devices/" + id;
	}

	public static String getPincodeUrl( String pincode )
	{
		return getBaseUrl() + "devices/pincode/" + pincode;
	}

	/**
	 * Reads the stored device id through the current tracker, so a device id must have been saved
	 * first; LoginActivity saves it before sending the acceptance request.
	 */
	public static String getUserAgreementAcceptUrl()
	{
		return getDeviceUrl( Tracker.getInstance( null ).getDeviceId() ) + "/accept";
	}

	public static String getDataDeviceUrl()
	{
		return getBaseUrl() + "data/device";
	}
}
