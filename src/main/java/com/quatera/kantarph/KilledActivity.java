/*
 * Displays a fixed layout and does nothing else: it reads no state and sends nothing.
 */
package com.quatera.kantarph;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown once participation has ended.
 */
public class KilledActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.killed_activity);
    }
}
