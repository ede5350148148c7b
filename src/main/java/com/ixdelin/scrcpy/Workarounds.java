package com.ixdelin.scrcpy;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public final class Workarounds {

    private Workarounds() {
    }

    public static void prepareMainLooper() {
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
        }
    }

    /**
     * The Meizu framework reads the bound application's info, which a process started by app_process lacks: give it
     * the shell's, whose uid the server runs under.
     */
    public static void fillAppInfo() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            if (activityThread == null) {
                Constructor<?> activityThreadConstructor = activityThreadClass.getDeclaredConstructor();
                activityThreadConstructor.setAccessible(true);
                activityThread = activityThreadConstructor.newInstance();
                Field currentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
                currentActivityThreadField.setAccessible(true);
                currentActivityThreadField.set(null, activityThread);
            }

            Class<?> appBindDataClass = Class.forName("android.app.ActivityThread$AppBindData");
            Constructor<?> appBindDataConstructor = appBindDataClass.getDeclaredConstructor();
            appBindDataConstructor.setAccessible(true);
            Object appBindData = appBindDataConstructor.newInstance();

            ApplicationInfo applicationInfo = new ApplicationInfo();
            applicationInfo.packageName = "com.android.shell";
            Field appInfoField = appBindDataClass.getDeclaredField("appInfo");
            appInfoField.setAccessible(true);
            appInfoField.set(appBindData, applicationInfo);

            Field boundApplicationField = activityThreadClass.getDeclaredField("mBoundApplication");
            boundApplicationField.setAccessible(true);
            boundApplicationField.set(activityThread, appBindData);
        } catch (Exception e) {
            Ln.e("Could not fill app info: " + e);
        }
    }
}
