/*
 * Starts the Capacitor bridge activity with AospGeolocation registered before super.onCreate
 * builds the bridge.
 */
package com.fenberen.engineer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AospGeolocation.class);
        super.onCreate(savedInstanceState);
    }
}
