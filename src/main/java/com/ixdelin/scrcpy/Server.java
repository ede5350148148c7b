package com.ixdelin.scrcpy;

import eu.dranovo.hackendebug.screenrecord.BuildConfig;

/**
 * The entry point that app_process starts on the device.
 */
public final class Server {

    private Server() {
    }

    static Thread startInitThread(Options options) {
        Thread thread = new Thread(() -> Ln.i("Server version " + BuildConfig.VERSION_NAME));
        thread.start();
        return thread;
    }

    public static void main(String... args) throws Exception {
        Options options = Options.parse(args);
        CydeviaProjection.project(options);
    }
}
