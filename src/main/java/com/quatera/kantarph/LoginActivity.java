/*
 * Asks for a pincode unless a device id is already stored, then runs two requests in turn.
 * DeviceFromPincode finds the device, and its id is stored; AcceptUserAgreement then accepts the
 * agreement for that device. Both requests report back through requestFinished, which tells them
 * apart by type and either opens MainActivity or shows a message.
 */
package com.quatera.kantarph;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.request.AcceptUserAgreement;
import com.quatera.pokey.request.BaseApiRequest;
import com.quatera.pokey.request.DeviceFromPincode;
import com.quatera.pokey.request.RequestEventListener;
import com.quatera.pokey.util.Debug;

/**
 * The launcher: logs the device in with its pincode once, then goes straight to MainActivity.
 */
public class LoginActivity extends Activity implements RequestEventListener {

    /**
     * Set in every onCreate; getTracker returns null until a LoginActivity has been created in
     * this process.
     */
    private static Tracker tracker;

    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = Tracker.getInstance(getApplicationContext());
        // A stored id means login already finished, so the layout is never set and the activity
        // finishes at once.
        if (tracker.getDeviceId() != null) {
            openMain();
            return;
        }

        setContentView(R.layout.login_activity);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pincode = ((EditText) findViewById(R.id.pincodeEditText)).getText().toString().trim();
                // trim makes a blank entry count as empty, so no request is sent for it.
                if (pincode.isEmpty()) {
                    showMessage(R.string.login_empty_pincode);
                } else {
                    new DeviceFromPincode(LoginActivity.this, pincode).execute();
                }
            }
        });
    }

    @Override
    public void requestFinished(BaseApiRequest request) {
        // optString gives an empty string for a missing id, so a missing result and a missing id
        // both take the failure path below.
        String id = request.getResult() == null ? "" : request.getResult().optString("id");
        Debug.log("Login request finished: " + request.getStatus() + " " + id);
        if (request instanceof DeviceFromPincode) {
            if (request.isValid() && !id.isEmpty()) {
                // Stored before the agreement request because that request's address is built from
                // the stored id, through BaseUrl.getUserAgreementAcceptUrl.
                tracker.setDeviceId(id);
                new AcceptUserAgreement(this).execute();
            } else {
                // A 404 status means the pincode is unknown; any other failure, or a valid answer
                // without an id, shows the general message.
                showMessage(request.getStatus() == 404 ? R.string.login_unknown_pincode : R.string.login_failed);
            }
        } else if (request.isValid()) {
            openMain();
        } else {
            // A failed acceptance clears the id, so the next launch asks for the pincode again
            // instead of skipping login.
            tracker.setDeviceId(null);
            showMessage(R.string.login_failed);
        }
    }

    private void showMessage(int message) {
        ((TextView) findViewById(R.id.loginMessage)).setText(message);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes the login screen off the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }
}
