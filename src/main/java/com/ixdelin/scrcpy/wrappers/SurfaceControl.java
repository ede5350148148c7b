package com.ixdelin.scrcpy.wrappers;

import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;

import com.ixdelin.scrcpy.Ln;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

/**
 * Wrappers over android.view.SurfaceControl's hidden statics; each failure is logged, not thrown.
 */
public final class SurfaceControl {

    private static final Class<?> CLASS = android.view.SurfaceControl.class;
    private static final String DISPLAY_CONTROL_CLASS = "com.android.server.display.DisplayControl";

    private SurfaceControl() {
    }

    public static IBinder getBuiltInDisplay() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 0 is the built-in display's id
                return (IBinder) CLASS.getMethod("getBuiltInDisplay", int.class).invoke(null, 0);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return (IBinder) CLASS.getMethod("getInternalDisplayToken").invoke(null);
            }
            Class<?> displayControlClass = getDisplayControlClass();
            long[] displayIds = (long[]) displayControlClass.getMethod("getPhysicalDisplayIds").invoke(null);
            return (IBinder) displayControlClass.getMethod("getPhysicalDisplayToken", long.class).invoke(null, displayIds[0]);
        } catch (Exception e) {
            Ln.e("Could not get the built-in display: " + e);
            return null;
        }
    }

    /** DisplayControl is the system server's: load it, and its native library, from the services jar. */
    private static Class<?> getDisplayControlClass() throws Exception {
        try {
            return Class.forName(DISPLAY_CONTROL_CLASS);
        } catch (ClassNotFoundException e) {
            ClassLoader classLoader = new PathClassLoader("/system/framework/services.jar", ClassLoader.getSystemClassLoader());
            Class<?> displayControlClass = classLoader.loadClass(DISPLAY_CONTROL_CLASS);
            Method loadLibrary = Runtime.class.getDeclaredMethod("loadLibrary0", Class.class, String.class);
            loadLibrary.setAccessible(true);
            loadLibrary.invoke(Runtime.getRuntime(), displayControlClass, "android_servers");
            return displayControlClass;
        }
    }

    public static void setDisplayPowerMode(IBinder displayToken, int mode) {
        try {
            CLASS.getMethod("setDisplayPowerMode", IBinder.class, int.class).invoke(null, displayToken, mode);
        } catch (Exception e) {
            Ln.e("Could not set the display power mode: " + e);
        }
    }

    public static void openTransaction() {
        try {
            CLASS.getMethod("openTransaction").invoke(null);
        } catch (Exception e) {
            Ln.e("Could not open a transaction: " + e);
        }
    }

    public static void closeTransaction() {
        try {
            CLASS.getMethod("closeTransaction").invoke(null);
        } catch (Exception e) {
            Ln.e("Could not close a transaction: " + e);
        }
    }

    public static void setDisplayProjection(IBinder displayToken, int orientation, Rect layerStackRect, Rect displayRect) {
        try {
            try {
                CLASS.getMethod("setDisplayProjection", IBinder.class, int.class, Rect.class, Rect.class)
                        .invoke(null, displayToken, orientation, layerStackRect, displayRect);
            } catch (NoSuchMethodException e) {
                // the platform has no static: go through a transaction
                Object transaction = Class.forName("android.view.SurfaceControl$Transaction").getDeclaredConstructor().newInstance();
                transaction.getClass().getMethod("setDisplayProjection", IBinder.class, int.class, Rect.class, Rect.class)
                        .invoke(transaction, displayToken, orientation, layerStackRect, displayRect);
                transaction.getClass().getMethod("apply").invoke(transaction);
            }
        } catch (Exception e) {
            Ln.e("Could not set the display projection: " + e);
        }
    }
}
