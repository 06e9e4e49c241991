/*
 * Holds the status code and body text of one OkHttp response, with checks for common statuses.
 */
package com.quatera.pokey.remote;

import com.squareup.okhttp.Response;
import com.quatera.pokey.util.Debug;

import java.io.IOException;

public class HttpResponse
{
	public String body = "";
	public int statusCode = 0;
	public boolean clientError = false;

	/**
	 * Leaves the status at 0, so every status check returns false.
	 */
	public HttpResponse(){}
	
	public HttpResponse( Response r )
	{
		statusCode = r.code();
		try
		{
			body = r.body().string();
		}
		catch( IOException e )
		{
			// The status code is still kept, and body stays an empty string.
			clientError = true;
			Debug.log( "Warning there was an error in getting the body from the HTTP response" );
		}
	}

	public boolean isOk()
	{
		return statusCode == 200;
	}

	public boolean notAuthenticated()
	{
		return statusCode == 401;
	}

	public boolean invalidRequest()
	{
		return statusCode == 400;
	}

	public boolean internalServerError()
	{
		return statusCode == 500;
	}
}
