/*
 * Reports one physical display, id 0; any other id gets a null token.
 */
package com.ixdelin.scrcpy.stubs;

import android.os.Binder;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in for the system server's DisplayControl, whose natives Robolectric lacks: one physical display, id 0,
 * and its token.
 */
@Implements(className = "com.android.server.display.DisplayControl", isInAndroidSdk = false)
public class ShadowDisplayControl {

    private static final IBinder BUILT_IN_DISPLAY_TOKEN = new Binder();

    @Implementation
    protected static long[] getPhysicalDisplayIds() {
        return new long[] {0};
    }

    @Implementation
    protected static IBinder getPhysicalDisplayToken(long physicalDisplayId) {
        return physicalDisplayId == 0 ? BUILT_IN_DISPLAY_TOKEN : null;
    }
}
