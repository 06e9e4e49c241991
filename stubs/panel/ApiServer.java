package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Replacement for the panel's API server, which can't be had here: a small working server on the
 * JDK's HTTP server, on a free port of this machine, state in memory. Under /api/:
 * POST devices (register; 201 with a new id and pincode), GET devices/{id},
 * GET devices/pincode/{pincode}, POST devices/{id}/accept (user agreement), DELETE devices/{id}
 * (ends participation), POST data/device (gzip form payload; key=value lines for an active
 * device, KILL_SWITCH for an ended one, 404 for an unknown one). JSON as {"devices":{...}}.
 */
public class ApiServer implements HttpHandler
{
	private final HttpServer server;
	private final Map<String, JSONObject> devices = new LinkedHashMap<>();
	private final Random random = new Random();
	private int nextId = 1;

	public ApiServer() throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/api/", this );
		server.start();
	}

	public String getBaseUrl()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/api/";
	}

	public void stop()
	{
		server.stop( 0 );
	}

	/** Registers a device with the given fields under the pincode, or a new one when null. */
	public synchronized JSONObject register( JSONObject fields, String pincode ) throws Exception
	{
		while( pincode == null || findByPincode( pincode ) != null )
		{
			pincode = String.format( "%06d", random.nextInt( 1000000 ) );
		}
		JSONObject device = new JSONObject( fields.toString() );
		device.put( "id", String.valueOf( nextId++ ) );
		device.put( "pincode", pincode );
		device.put( "status", "active" );
		device.put( "user_agreement_accepted", false );
		devices.put( device.getString( "id" ), device );
		return device;
	}

	public synchronized JSONObject getDevice( String id )
	{
		return devices.get( id );
	}

	public synchronized void endParticipation( String id ) throws Exception
	{
		devices.get( id ).put( "status", "ended" );
	}

	private JSONObject findByPincode( String pincode )
	{
		for( JSONObject device : devices.values() )
		{
			if( pincode.equals( device.optString( "pincode" ) ) )
			{
				return device;
			}
		}
		return null;
	}

	@Override
	public void handle( HttpExchange exchange ) throws IOException
	{
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring( "/api/".length() ).split( "/" );
		byte[] body = readAll( exchange.getRequestBody() );
		int status = 404;
		String answer = "{\"error\":\"not found\"}";
		try
		{
			synchronized( this )
			{
				JSONObject device = null;
				if( path[0].equals( "devices" ) && path.length == 1 && method.equals( "POST" ) )
				{
					device = register( new JSONObject( new String( body, StandardCharsets.UTF_8 ) ).getJSONObject( "devices" ), null );
					status = 201;
				}
				else if( path[0].equals( "devices" ) && path.length == 3 && path[1].equals( "pincode" ) && method.equals( "GET" ) )
				{
					device = findByPincode( path[2] );
				}
				else if( path[0].equals( "devices" ) && path.length == 2 && method.equals( "GET" ) )
				{
					device = getDevice( path[1] );
				}
				else if( path[0].equals( "devices" ) && path.length == 2 && method.equals( "DELETE" ) && getDevice( path[1] ) != null )
				{
					endParticipation( path[1] );
					device = getDevice( path[1] );
				}
				else if( path[0].equals( "devices" ) && path.length == 3 && path[2].equals( "accept" ) && method.equals( "POST" )
						&& getDevice( path[1] ) != null )
				{
					device = getDevice( path[1] ).put( "user_agreement_accepted", true );
				}
				else if( path[0].equals( "data" ) && path.length == 2 && path[1].equals( "device" ) && method.equals( "POST" ) )
				{
					JSONObject payload = parseForm( new String( readAll( new GZIPInputStream(
							new ByteArrayInputStream( body ) ) ), StandardCharsets.UTF_8 ) );
					JSONObject known = getDevice( payload.optString( "device_id" ) );
					if( known != null )
					{
						known.put( "last_sync", payload );
						status = 200;
						answer = known.getString( "status" ).equals( "ended" ) ? "KILL_SWITCH"
								: "status=active\nuser_agreement_accepted=" + known.getBoolean( "user_agreement_accepted" ) + "\n";
					}
				}
				if( device != null )
				{
					status = status == 201 ? 201 : 200;
					answer = new JSONObject().put( "devices", device ).toString();
				}
			}
		}
		catch( Exception e )
		{
			status = 400;
			answer = "{\"error\":\"" + e.getMessage() + "\"}";
		}
		byte[] bytes = answer.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status, bytes.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}

	private static JSONObject parseForm( String form ) throws Exception
	{
		JSONObject fields = new JSONObject();
		for( String pair : form.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			if( eq > 0 )
			{
				fields.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" ) );
			}
		}
		return fields;
	}

	private static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for( int n; ( n = in.read( buffer ) ) > 0; )
		{
			out.write( buffer, 0, n );
		}
		return out.toByteArray();
	}
}
