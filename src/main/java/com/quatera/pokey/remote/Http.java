/*
 * Builds form-encoded request payloads, gzips them and posts them with OkHttp. Callers append
 * pairs with addToPayload, and getCompressedPayload then adds the common fields through
 * BasicHttpPayload and compresses the text. postUrl sends that through one shared client, and
 * getPostResponseForCompressedPayload wraps it so a failure gives null instead of an exception.
 */
package com.quatera.pokey.remote;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.quatera.pokey.sync.BasicHttpPayload;
import com.quatera.pokey.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

public class Http
{
	private static final MediaType MEDIA_TYPE_GZIP = MediaType.parse( "application/gzip" );
	/**
	 * Created on the first postUrl call and reused for every later one.
	 */
	private static OkHttpClient client;

	public static byte[] getCompressedPayload( StringBuilder b ) throws IOException
	{
		BasicHttpPayload.add( b, true );
		ByteArrayOutputStream os = new ByteArrayOutputStream( b.length() );
		GZIPOutputStream gos = new GZIPOutputStream( os );
		gos.write( b.toString().getBytes() );
		// The stream must be closed before toByteArray so the gzip trailer is written.
		gos.close();
		byte[] compressed = os.toByteArray();
		os.close();
		return compressed;
	}

	public static HttpResponse postUrl( String url, StringBuilder b ) throws IOException
	{
		if( client == null )
		{
			client = new OkHttpClient();
		}
		
		Debug.log( "POST: " + url );

		RequestBody rb = RequestBody.create( MEDIA_TYPE_GZIP, getCompressedPayload( b ) );
		Request.Builder builder = new Request.Builder();
		builder.url( url );
		builder.post( rb );
		builder.header( "Content-Encoding", "gzip" );
		builder.header( "Content-Type", "application/x-www-form-urlencoded" );
		Request req = builder.build();
		Response res = client.newCall( req ).execute();
		
		return new HttpResponse( res );
	}

	public static HttpResponse getPostResponseForCompressedPayload( String url, StringBuilder b )
	{
		// Stays null when posting throws, so callers must check for null before reading it.
		HttpResponse response = null;
		try
		{
			response = Http.postUrl( url, b );
		}
		catch( Exception e )
		{
			Debug.log( "Warning could not post to server..." );
		}
		return response;
	}

	public static void addToPayload( StringBuilder b, String key, String value )
	{
		// A pair with a null value, or with a null or empty key, is dropped silently.
		if( key != null && value != null && key.length() != 0 )
		{
			if( b.length() > 0 )
			{
				b.append( "&" );
			}
			b.append( key );
			b.append( "=" );
			try
			{
				// Only the value is URL-encoded: adding a with x y to an empty builder gives
				// a=x+y, and then adding b with 1 gives a=x+y&b=1.
				b.append( URLEncoder.encode( value, "UTF-8" ) );
			}
			catch( Exception e )
			{
				Debug.log( "Warning UnsupportedEncodingException..." );
			}
		}
	}
}
