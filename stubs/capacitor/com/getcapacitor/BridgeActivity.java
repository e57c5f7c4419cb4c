// Stand-in for Capacitor's bridge (the host program). It keeps the registered plugin classes,
// creates and loads them in onCreate, hands each call from the web layer to the @PluginMethod,
// routes permission and activity results to the named callback, and passes events on.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends a plain Activity with no WebView, unlike Capacitor's BridgeActivity, which is an
 * AppCompatActivity hosting the web layer in a WebView.
 */
public class BridgeActivity extends Activity {
    /** Receives each event a plugin sends to the web layer. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private int nextRequestCode = 1;

    private static final class Pending {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;
        final boolean forActivity;

        Pending(Plugin plugin, PluginCall call, String callbackName, boolean forActivity) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
            this.forActivity = forActivity;
        }
    }

    public void registerPlugin(Class<? extends Plugin> type) { registered.add(type); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> type : registered) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                String name = type.getAnnotation(CapacitorPlugin.class).name();
                plugin.attach(this, name);
                plugins.put(name, plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not create plugin " + type.getName(), error);
            }
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void addEventListener(EventListener listener) { listeners.add(listener); }

    /** Hands a call from the web layer to the plugin's @PluginMethod; the call settles later. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin, methodName, PluginMethod.class);
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
            return call;
        }
        // Runs the plugin method at once on the calling thread, whereas Capacitor's bridge posts
        // plugin method calls onto its own plugin thread.
        invoke(plugin, method, call, call);
        return call;
    }

    void emit(String pluginName, String eventName, JSObject data) {
        for (EventListener listener : listeners) listener.onEvent(pluginName, eventName, data);
    }

    void requestPermissions(Plugin plugin, PluginCall call, String callbackName, String[] permissions) {
        // Asks through a numbered legacy permission request answered in
        // onRequestPermissionsResult, whereas Capacitor's plugins request permissions through an
        // ActivityResultLauncher they register when loaded.
        requestPermissions(permissions, remember(plugin, call, callbackName, false));
    }

    /** A permission request intent is asked of the system, as an AndroidX activity does. */
    void startForResult(Plugin plugin, PluginCall call, String callbackName, Intent intent) {
        int code = remember(plugin, call, callbackName, true);
        if (RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS), code);
        } else {
            startActivityForResult(intent, code);
        }
    }

    private synchronized int remember(Plugin plugin, PluginCall call, String callbackName, boolean forActivity) {
        int code = nextRequestCode++;
        pending.put(code, new Pending(plugin, call, callbackName, forActivity));
        return code;
    }

    private synchronized Pending take(int requestCode) { return pending.remove(requestCode); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Pending request = take(requestCode);
        if (request == null) return;
        if (request.forActivity) {
            deliver(request, RESULT_OK, new Intent()
                    .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                    .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
            return;
        }
        Method method = find(request.plugin, request.callbackName, PermissionCallback.class);
        if (method == null) request.call.reject("No permission callback " + request.callbackName);
        else invoke(request.plugin, method, request.call, request.call);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Pending request = take(requestCode);
        if (request != null) deliver(request, resultCode, data);
    }

    private void deliver(Pending request, int resultCode, Intent data) {
        Method method = find(request.plugin, request.callbackName, ActivityCallback.class);
        if (method == null) request.call.reject("No activity callback " + request.callbackName);
        else invoke(request.plugin, method, request.call, request.call, new ActivityResult(resultCode, data));
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    private static Method find(Plugin plugin, String name, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) return method;
        }
        return null;
    }

    /** Calls the method with the arguments; what it throws rejects the call. */
    private static void invoke(Plugin plugin, Method method, PluginCall call, Object... arguments) {
        try {
            method.invoke(plugin, arguments);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            call.reject(String.valueOf(cause.getMessage()), cause instanceof Exception ? (Exception) cause : error);
        } catch (IllegalAccessException error) {
            call.reject(error.getMessage(), error);
        }
    }
}
