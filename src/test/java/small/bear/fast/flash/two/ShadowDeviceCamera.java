package small.bear.fast.flash.two;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test helper: the host's camera hands one shared Parameters object to every caller, while a
 * device's camera gives each getParameters call its own copy. This camera does the latter, so the
 * worker and the UI thread don't edit one object at once, as on a device.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    @Override
    @Implementation
    protected synchronized Camera.Parameters getParameters() {
        return copyOf(super.getParameters());
    }

    @Override
    @Implementation
    protected synchronized void setParameters(Camera.Parameters params) {
        super.setParameters(copyOf(params));
    }

    private static Camera.Parameters copyOf(Camera.Parameters params) {
        Camera.Parameters copy = Camera.getEmptyParameters();
        copy.copyFrom(params);
        return copy;
    }
}
