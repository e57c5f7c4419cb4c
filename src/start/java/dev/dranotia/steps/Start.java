package dev.dranotia.steps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: boots MainActivity under Robolectric and plays the web layer's part. It reads the file
 * named by -Dcalls, one call a line ("Plugin.method {json options}"), hands each to the bridge,
 * waits for it to settle and prints the outcome and each event. It also plays the device's and
 * user's part: permission requests are answered as a user who allows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.addEventListener((plugin, event, data) -> System.out.println("event " + plugin + "." + event + " " + data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            JSObject options = new JSObject(space < 0 ? "{}" : line.substring(space + 1));
            System.out.println(describe(settle(activity, target, options)));
        }
        controller.pause().stop().destroy();
    }

    /** Hands "Plugin.method" to the bridge and runs the main looper until the call settles. */
    public static PluginCall settle(BridgeActivity activity, String target, JSObject options) throws InterruptedException {
        int dot = target.indexOf('.');
        PluginCall call = activity.call(target.substring(0, dot), target.substring(dot + 1), options);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!call.isSettled() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            answer(activity);
            synchronized (call) { if (!call.isSettled()) call.wait(5); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** The user allows each permission the app asks for. */
    private static void answer(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    public static String describe(PluginCall call) {
        if (!call.isSettled()) return "pending (did not settle in 30 s)";
        if (call.getResult() != null) return "resolve " + call.getResult();
        Exception cause = call.getException();
        return "reject " + call.getErrorMessage() + (call.getErrorCode() == null ? "" : " " + call.getErrorCode())
                + (cause == null ? "" : " (cause: " + cause.getMessage() + ")");
    }
}
