/*
 * Looks up a device by pincode with a GET and unwraps the reply from its devices key, keeping the
 * pincode so a listener can read it back.
 */
package com.quatera.pokey.request;

import com.quatera.pokey.configuration.BaseUrl;

public class DeviceFromPincode extends BaseApiRequest
{
	private String pincode = "";

	public DeviceFromPincode( RequestEventListener listener, String pincode )
	{
		super( listener );
		this.method = Methods.GET;
		this.pincode = pincode;
		this.requestRootName = "devices";
	}

	public String getPincode()
	{
		return this.pincode;
	}

	@Override
	public boolean checkStatus( int status )
	{
		return( status == 201 || status == 200 );
	}

	@Override
	public String getUrl()
	{
		return BaseUrl.getPincodeUrl( pincode );
	}
}
