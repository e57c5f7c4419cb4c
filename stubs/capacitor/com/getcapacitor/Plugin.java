// Stand-in for Capacitor's bridge (the host program): the base of a plugin that BridgeActivity
// creates, loads and hands calls to.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    private BridgeActivity bridge;
    private String name;

    void attach(BridgeActivity bridge, String name) {
        this.bridge = bridge;
        this.name = name;
    }

    public void load() {}

    public Context getContext() { return bridge; }

    public Activity getActivity() { return bridge; }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.emit(name, eventName, data);
    }

    /** Asks for the permissions of the @Permission with this alias; the result goes to callbackName. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                bridge.requestPermissions(this, call, callbackName, permission.strings());
                return;
            }
        }
        call.reject("Unknown permission alias " + alias);
    }

    /** Starts an activity whose result goes to the @ActivityCallback callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startForResult(this, call, callbackName, intent);
    }

    protected void handleOnDestroy() {}
}
