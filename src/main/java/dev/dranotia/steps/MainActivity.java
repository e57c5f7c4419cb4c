/*
 * Starts the Capacitor bridge activity with four app plugins registered; registration comes before
 * super.onCreate so the bridge it builds includes them.
 */
package dev.dranotia.steps;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(StepsStore.class);
        registerPlugin(TrackingPlugin.class);
        registerPlugin(HistoryPlugin.class);
        registerPlugin(ApkUpdatesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
