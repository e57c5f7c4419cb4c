// Stand-in for the device's Health Connect service: the device reports extension level 13 for
// each SDK that has extensions, the level at which Health Connect reads in the background.
package stubs.healthconnect;

import android.os.ext.SdkExtensions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SdkExtensions.class)
public class ShadowSdkExtensions {
    @Implementation
    protected static int getExtensionVersion(int sdk) {
        // A fixed level, not the one a real device reports.
        return sdk >= 30 ? 13 : 0;
    }
}
