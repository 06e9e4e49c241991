/*
 * Robolectric tests of the app's API requests, device validation and upload payload building, run
 * against a fresh local ApiServer per test. Requests report back through a callback; run() starts
 * one and waits on the shared finished field until that callback sets it to the same request, then
 * reads its result. Device validation is checked for an active, an ended, an unknown and an
 * unreachable device, and the payload tests check its gzip body and its key-value encoding.
 */
package com.quatera.pokey.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatera.kantarph.Host;
import com.quatera.pokey.Tracker;
import com.quatera.pokey.request.BaseApiRequest;
import com.quatera.pokey.request.Device;
import com.quatera.pokey.request.RegisterDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.ApiServer;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

/** The API calls and the device validation against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private ApiServer server;
    private final Host host = new Host();
    private BaseApiRequest finished;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        System.setProperty("pokey.baseUrl", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject run(BaseApiRequest request) throws Exception {
        // Cleared first, so a callback left over from an earlier run cannot end the wait; each
        // request's callback must set finished for this to return.
        finished = null;
        request.execute();
        host.waitFor(() -> finished == request);
        return request.getResult();
    }

    @Test
    public void registeredDeviceIsFetchedById() throws Exception {
        JSONObject registered = run(new RegisterDevice(r -> finished = r, "p-7", Tracker.DeviceTypes.TABLET,
                Tracker.UsageTypes.SHARED, "PH"));
        // The server formats new pincodes as six digits with leading zeros.
        assertEquals(6, registered.getString("pincode").length());

        JSONObject fetched = run(new Device(r -> finished = r, registered.getString("id")));
        // The constructor arguments come back under the names kind, links.participant and country,
        // so this also checks how RegisterDevice names the fields it posts.
        assertEquals("TABLET", fetched.getString("kind"));
        assertEquals("p-7", fetched.getJSONObject("links").getString("participant"));
        assertEquals("PH", fetched.getString("country"));
    }

    @Test
    public void deviceValidationKeepsGoingEndsOrChangesNothing() throws Exception {
        String id = server.register(new JSONObject(), null).getString("id");
        Tracker.getInstance(RuntimeEnvironment.getApplication()).setDeviceId(id);
        // 1 for an active device, 2 once the server has ended it, and 0 both for an id the server
        // does not know and for a server that has stopped.
        assertEquals(1, new DeviceValidation().isValid());
        server.endParticipation(id);
        assertEquals(2, new DeviceValidation().isValid());
        Tracker.getInstance(null).setDeviceId("unknown");
        assertEquals(0, new DeviceValidation().isValid());
        server.stop();
        assertEquals(0, new DeviceValidation().isValid());
    }

    @Test
    public void postedPayloadIsGzip() throws Exception {
        Tracker.getInstance(RuntimeEnvironment.getApplication()).setDeviceId("d-1");
        // The device id is taken from the Tracker singleton and added after the given text, so it
        // must be set first.
        byte[] body = Http.getCompressedPayload(new StringBuilder("a=1"));
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), "UTF-8");
        // Only the start is compared, since further pairs follow the device id.
        assertTrue(text.startsWith("a=1&device_id=d-1&"));
    }

    @Test
    public void payloadPairsAreJoinedEncodedAndSkippedWhenIncomplete() {
        StringBuilder b = new StringBuilder();
        // Spaces become + and & becomes %26 while the pair separator stays a bare &; a pair with
        // an empty key or a null value is left out, but an empty value is kept as c=.
        Http.addToPayload(b, "a", "x y&z");
        Http.addToPayload(b, "", "1");
        Http.addToPayload(b, "b", null);
        Http.addToPayload(b, "c", "");
        assertEquals("a=x+y%26z&c=", b.toString());
    }
}
