// Stand-in for the device's Health Connect service, which Robolectric neither runs nor shadows.
// install() publishes the "healthconnect" system service, so the real connect-client talks to a
// platform HealthConnectManager whose calls ShadowHealthConnectManager answers from the records
// kept here. allow() is the user allowing permissions on Health Connect's permission screen.
package stubs.healthconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.StepsRecord;
import android.os.IInterface;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;

public final class HealthConnectDevice {
    /** The step records written through insertRecords, as the service stores them. */
    static final List<StepsRecord> STEPS = new CopyOnWriteArrayList<>();

    private HealthConnectDevice() {}

    /** Publishes the service with no records. Each binder call is answered by the manager's shadow. */
    public static void install() {
        STEPS.clear();
        // Every method of this binder proxy returns null, so only the calls that
        // ShadowHealthConnectManager answers give results; no real service stands behind it.
        IInterface service = (IInterface) Proxy.newProxyInstance(HealthConnectDevice.class.getClassLoader(),
                new Class<?>[] {IHealthConnectService.class}, (proxy, method, arguments) -> null);
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, service);
    }

    /** The user allows these permissions: the package manager records them as granted. */
    public static void allow(Context context, String... permissions) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(permissions);
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        List<String> allowed = Arrays.asList(permissions);
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (allowed.contains(info.requestedPermissions[i])) {
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
    }
}
