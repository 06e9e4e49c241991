/*
 * A single test used as a runnable command: it starts a local ApiServer, builds LoginActivity with
 * a launcher intent and prints its screen, and with a pincode property it also logs in and prints
 * the next screen.
 */
package com.quatera.kantarph;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import panel.ApiServer;

/**
 * The start command (README): starts the API server replacement, opens the launcher as the
 * system does and prints what it shows; with -Dpincode=N the server knows a device under N, the
 * app logs in with it and the main screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        System.setProperty("pokey.baseUrl", server.getBaseUrl());
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built with a launcher intent, so the login screen starts as the system would start it.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        System.out.println(Host.screen(login));

        // An empty default skips the login part, so without the property only the first screen is
        // printed.
        String pincode = System.getProperty("pincode", "");
        if (!pincode.isEmpty()) {
            // The server keeps a given pincode unless another device already has it.
            server.register(new JSONObject().put("os", "android"), pincode);
            ((EditText) login.findViewById(R.id.pincodeEditText)).setText(pincode);
            login.findViewById(R.id.loginButton).performClick();
            System.out.println(Host.screen(host.open(login)));
        }
        // Reached only when nothing above throws; the server is not stopped on failure.
        server.stop();
    }
}
