/*
 * POSTs its JSON body, wrapped under a devices key, to the user agreement accept URL, and counts
 * status 200 or 201 as success.
 */
package com.quatera.pokey.request;

import com.quatera.pokey.configuration.BaseUrl;

public class AcceptUserAgreement extends BaseApiRequest
{
	public AcceptUserAgreement( RequestEventListener listener )
	{
		super( listener );
		method = Methods.POST;
		requestRootName = "devices";
	}

	@Override
	public boolean checkStatus( int status )
	{
		return( status == 201 || status == 200 );
	}

	@Override
	public String getUrl()
	{
		return BaseUrl.getUserAgreementAcceptUrl();
	}
	
}
