/*
 * Stand-in for the Appstore's licence service: the licence check always refuses, and the mode
 * reported is PRODUCTION, so the server's receipt check stays in force.
 */
package stubs.amazon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.drm.model.RequestId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(LicensingService.class)
public class ShadowLicensingService {

    @Implementation
    protected static RequestId verifyLicense(Context context, LicensingListener listener) {
        RequestId requestId = new RequestId();
        // The SDK's own response builder, com.amazon.device.drm.a.c.a, has a name that Java source
        // can't spell (the class com.amazon.device.drm.a.c hides its package), so it is reached here.
        Object builder = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                LicensingService.class.getClassLoader(), "com.amazon.device.drm.a.c.a"));
        ReflectionHelpers.callInstanceMethod(builder, "a", ClassParameter.from(RequestId.class, requestId));
        ReflectionHelpers.callInstanceMethod(builder, "a",
                ClassParameter.from(LicenseResponse.RequestStatus.class, LicenseResponse.RequestStatus.NOT_LICENSED));
        LicenseResponse response = ReflectionHelpers.callInstanceMethod(builder, "a");
        new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(response));
        return requestId;
    }

    @Implementation
    protected static String getAppstoreSDKMode() {
        // A fixed answer in this stub; the SDK reports the sandbox mode when the app runs under
        // the Appstore's testing tools.
        return AppstoreSDKModes.PRODUCTION.name();
    }
}
