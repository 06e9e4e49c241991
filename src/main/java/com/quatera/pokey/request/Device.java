/*
 * Fetches one device by id with a GET, unwraps the reply from its devices key, and counts 200 or
 * 201 as success.
 */
package com.quatera.pokey.request;

import com.quatera.pokey.configuration.BaseUrl;

public class Device extends BaseApiRequest
{
	private String id = null;

	public Device( RequestEventListener listener, String id )
	{
		super( listener );
		this.id = id;
		this.method = Methods.GET;
		this.requestRootName = "devices";
	}

	@Override
	public boolean checkStatus( int status )
	{
		return( status == 201 || status == 200 );
	}

	@Override
	public String getUrl()
	{
		return BaseUrl.getDeviceUrl( id );
	}
}
