/*
 * Base for JSON API calls that run asynchronously. A subclass sets method and requestRootName,
 * fills requestBody, and supplies the URL and the statuses it accepts, and execute then runs the
 * call on a background task. The response sets status and valid, and its JSON is stored in result,
 * unwrapped from the root key when one is set. When the call is done, the listener is handed the
 * request itself, so it reads the outcome through getStatus, isValid and getResult.
 */
package com.quatera.pokey.request;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.quatera.pokey.util.Debug;

import java.io.IOException;

import org.json.JSONObject;

public abstract class BaseApiRequest
{
	private final MediaType MEDIA_TYPE_JSON = MediaType.parse( "application/json; charset=utf-8" );

	public enum Methods
	{
		POST, GET, DELETE, PUT
	}

	/**
	 * Stays -1 until a response has been received.
	 */
	protected int status = -1;
	protected Methods method = Methods.GET;
	protected boolean valid = false;
	protected String requestRootName = null;

	private RequestEventListener listener = null;

	protected JSONObject requestBody = new JSONObject();
	protected JSONObject result = new JSONObject();
	/**
	 * Reused by every toString call, so the root key is overwritten rather than added a second
	 * time.
	 */
	private JSONObject root = new JSONObject();

	public BaseApiRequest( RequestEventListener listener )
	{
		this.listener = listener;
	}

	public JSONObject getResult()
	{
		return this.result;
	}

	public final int getStatus()
	{
		return status;
	}

	public final boolean isValid()
	{
		return this.valid;
	}
	
	private Request getMethod()
	{
		Request.Builder b = new Request.Builder();
		b.url( getUrl() );
		switch( method )
		{
		case POST:
			b.post( getEntity() );
			b.header( "Content-Type", "application/json" );
			break;
		case GET:
			b.get();
			break;
		case DELETE:
			b.delete();
			break;
		case PUT:
			b.put( getEntity() );
			b.header( "Content-Type", "application/json" );
			break;
		default:
			b.get();
		}
		return b.build();
	}

	private RequestBody getEntity()
	{
		byte[] bytes = null;
		try
		{
			bytes = this.toString().getBytes( "UTF-8" );
		}
		catch( Exception e )
		{
		}
		return RequestBody.create( MEDIA_TYPE_JSON, bytes );
	}

	/**
	 * Wraps the body under the root key, for example {"devices":{"os":"android"}}, and returns an
	 * empty string if the put fails.
	 */
	@Override
	public String toString()
	{
		String s = "";
		try
		{
			this.root.put( this.requestRootName, this.requestBody );
		}
		catch( Exception e )
		{
			return s;
		}
		s = this.root.toString();
		return s;
	}

	public final void execute()
	{
		new RequestTask().execute();
	}

	public abstract boolean checkStatus( int status );

	public abstract String getUrl();

	@SuppressLint( "NewApi" )
	private class RequestTask extends AsyncTask<Void, Void, JSONObject>
	{
		private OkHttpClient client;

		@Override
		protected JSONObject doInBackground( Void... params )
		{
			JSONObject object = null;

			// Reset first, so an attempt that gets no response reports false.
			BaseApiRequest.this.valid = false;
			this.client = new OkHttpClient();
			Request req = getMethod();
			Response res = null;
			try
			{
				res = client.newCall( req ).execute();
			}
			catch( IOException e )
			{
				Debug.log( "IOException while getting response" );
				Debug.log( Log.getStackTraceString( e ) );
			}

			if( res != null )
			{
				BaseApiRequest.this.status = res.code();
				BaseApiRequest.this.valid = BaseApiRequest.this.checkStatus( BaseApiRequest.this.status );
				String body = "";

				try
				{
					body = res.body().string();
				}
				catch( Exception e )
				{
					// Leaves result as it was before this call.
					return object;
				}

				try
				{
					BaseApiRequest.this.result = new JSONObject( body );
					if( BaseApiRequest.this.requestRootName != null )
					{
						// With root devices, a body {"devices":{"id":5}} leaves result as
						// {"id":5}, while a missing root key or a non-JSON body sets result to
						// null.
						BaseApiRequest.this.result = BaseApiRequest.this.result
								.getJSONObject( BaseApiRequest.this.requestRootName );
					}
				}
				catch( Exception e )
				{
					BaseApiRequest.this.result = null;
				}
				object = BaseApiRequest.this.result;
			}
			return object;
		}

		@Override
		protected void onPostExecute( JSONObject result )
		{
			// Runs on the main thread after doInBackground, and the returned object is not passed
			// on.
			if( BaseApiRequest.this.listener != null )
			{
				BaseApiRequest.this.listener.requestFinished( BaseApiRequest.this );
			}
		}
	}
}
