/*
 * Boots the app and then drives it one call at a time. boot clears the last run's static
 * singletons, creates the manifest's providers and sets up MainActivity. settle hands one call to
 * the bridge and pumps the main looper until the call settles. Between rounds, answer replies to
 * any new permission request. describe turns the settled call into one printed line. The tests
 * reuse boot, settle and describe, so they take the same path as the start.
 */
package dev.dranotia.steps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.healthconnect.HealthConnectDevice;
import stubs.updates.UpdateServer;

/**
 * The start: boots MainActivity under Robolectric and plays the web layer's part. It reads the file
 * named by -Dcalls, one call a line ("Plugin.method {json options}"), hands each to the bridge,
 * waits for it to settle and prints the outcome and each event. It also plays the device's and
 * user's part: a line "health-steps START END COUNT" (ISO instants) writes a steps record into
 * Health Connect through the real client, and permission requests are answered as a user who allows.
 * With -Dupdates=DIR the stand-in update server serves DIR's files under /updates/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // The server opens before boot and closes only after the activity is destroyed, so it
        // serves every call in the file.
        String updates = System.getProperty("updates");
        UpdateServer server = updates == null ? null : new UpdateServer(Paths.get(updates));
        ActivityController<MainActivity> controller = boot();
        MainActivity activity = controller.get();
        // The listener is added after setup, so events sent while the plugins load are not
        // printed.
        activity.addEventListener((plugin, event, data) -> System.out.println("event " + plugin + "." + event + " " + data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            // Needs three more words, for example "health-steps 2026-03-01T08:00:00Z
            // 2026-03-01T09:00:00Z 500". Instant.parse wants the ISO-8601 instant form.
            if (words[0].equals("health-steps")) {
                HealthSteps.write(activity, Instant.parse(words[1]), Instant.parse(words[2]), Long.parseLong(words[3]));
                continue;
            }
            // The target ends at the first plain space and the rest must be one JSON object.
            // "StepsStore.snapshot" alone gets the options "{}".
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            JSObject options = new JSObject(space < 0 ? "{}" : line.substring(space + 1));
            System.out.println(describe(settle(activity, target, options)));
        }
        // Destroying the activity lets the bridge run each plugin's destroy handling before the
        // server closes.
        controller.pause().stop().destroy();
        if (server != null) server.close();
    }

    /**
     * Starts the app as Android does: the device's Health Connect service is there, the manifest's
     * content providers (WorkManager's initialisation among them) are created when the process
     * starts, then the launcher activity.
     */
    public static ActivityController<MainActivity> boot() throws Exception {
        // The device's service is installed first, so the client finds it from the first provider
        // or plugin that asks.
        HealthConnectDevice.install();
        // Each boot is a new process: Robolectric keeps static state between tests, so the last
        // process's app initializer and WorkManager go.
        for (Field singleton : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
            singleton.setAccessible(true);
            // The fields are private statics, so setAccessible is needed before setting them to
            // null.
            singleton.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS is needed for providers to be filled in. Acquiring a client makes
        // Robolectric create each provider, as at process start, and close only releases the
        // client.
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            context.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // setup takes the activity through create, start and resume, so the plugins are loaded
        // when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Hands "Plugin.method" to the bridge and runs the main looper until the call settles. */
    public static PluginCall settle(BridgeActivity activity, String target, JSObject options) throws InterruptedException {
        return settle(activity, target, options, true);
    }

    /** As settle, with a user who allows (or denies) each permission the app asks for. */
    public static PluginCall settle(BridgeActivity activity, String target, JSObject options, boolean allow)
            throws InterruptedException {
        int dot = target.indexOf('.');
        // The target splits at its first dot, so "StepsStore.saveDay" calls method saveDay on
        // plugin StepsStore.
        PluginCall call = activity.call(target.substring(0, dot), target.substring(dot + 1), options);
        // Robolectric's clock stands still, so the 30 s limit counts real waits.
        for (int i = 0; i < 3000 && !call.isSettled(); i++) {
            // Each round does three things. It runs what was posted to the main thread, answers a
            // permission request if one is new, and then waits up to 10 ms on the call for
            // background work. So 3000 rounds is about 30 s.
            shadowOf(Looper.getMainLooper()).idle();
            answer(activity, allow);
            synchronized (call) { if (!call.isSettled()) call.wait(10); }
        }
        // One more idle runs whatever the settling posted, before the caller reads the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    /**
     * getLastRequestedPermission keeps returning the same request until a new one is made.
     * Comparing by identity with the last one answered makes each request get exactly one reply.
     */
    private static ShadowActivity.PermissionsRequest answered;

    private static void answer(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            if (allow) HealthConnectDevice.allow(activity, request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Delivered as the system's permission controller does, which ends the pending request.
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                    new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    /**
     * A settled call with no result is reported as a rejection, for example "reject Activity
     * conflict ACTIVITY_CONFLICT" when a code is set. The cause's message follows in brackets when
     * there is a cause.
     */
    public static String describe(PluginCall call) {
        if (!call.isSettled()) return "pending (did not settle in 30 s)";
        if (call.getResult() != null) return "resolve " + call.getResult();
        Exception cause = call.getException();
        return "reject " + call.getErrorMessage() + (call.getErrorCode() == null ? "" : " " + call.getErrorCode())
                + (cause == null ? "" : " (cause: " + cause.getMessage() + ")");
    }
}
