/*
 * Drives LoginActivity against an ApiServer started for each test, with pokey.baseUrl pointing the
 * app's requests at it. The tests cover a full login that ends on MainActivity, a blank pincode
 * refused before any request, and an unknown pincode that leaves no device id stored. Host
 * delivers started services and waits for the asynchronous replies.
 */
package com.quatera.kantarph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.quatera.pokey.Tracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ApiServer server;
    private final Host host = new Host();
    private Activity login;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        // Must be set before the first request, since BaseUrl reads the property on each call.
        System.setProperty("pokey.baseUrl", server.getBaseUrl());
        // Built after the property is set, so every request from this screen reaches the test
        // server.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String logIn(String pincode) {
        ((EditText) login.findViewById(R.id.pincodeEditText)).setText(pincode);
        login.findViewById(R.id.loginButton).performClick();
        // Read right after the click, so it holds only messages set synchronously, such as the
        // empty-pincode one; request results arrive later.
        return ((TextView) login.findViewById(R.id.loginMessage)).getText().toString();
    }

    @Test
    public void pincodeLogsInAcceptsTheAgreementAndOpensTheMainScreen() throws Exception {
        // Registers a device under pincode 424242 on the server; the returned object carries the
        // id checked below.
        JSONObject device = server.register(new JSONObject(), "424242");
        logIn("424242");
        // open waits until LoginActivity starts MainActivity, which happens only after both
        // requests succeeded.
        MainActivity main = (MainActivity) host.open(login);
        assertTrue(server.getDevice(device.getString("id")).getBoolean("user_agreement_accepted"));
        // Tracker.getInstance with the activity resolves to the application context, so this is
        // the same tracker LoginActivity used.
        assertEquals(device.getString("id"), Tracker.getInstance(login).getDeviceId());
        assertTrue(main.mProgressDialog == null || !main.mProgressDialog.isShowing());

        // A second launch with the id stored finishes at once and starts MainActivity without
        // showing the login form.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyPincodeShowsAMessageWithoutARequest() {
        // A single space is trimmed to empty, so the message appears at once and no request is
        // sent.
        assertEquals(login.getString(R.string.login_empty_pincode), logIn(" "));
        assertFalse(login.isFinishing());
    }

    @Test
    public void unknownPincodeShowsAMessageAndStays() throws Exception {
        logIn("000000");
        // Waits for the reply, because the message is set only when the request finishes.
        host.waitFor(() -> ((TextView) login.findViewById(R.id.loginMessage)).length() > 0);
        assertEquals(login.getString(R.string.login_unknown_pincode), ((TextView) login.findViewById(R.id.loginMessage)).getText().toString());
        assertFalse(login.isFinishing());
        // setDeviceId is called only after a valid reply with an id, so nothing was stored.
        assertNull(Tracker.getInstance(RuntimeEnvironment.getApplication()).getDeviceId());
    }
}
