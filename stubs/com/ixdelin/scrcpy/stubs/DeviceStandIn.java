/*
 * Runs Server.main in a Robolectric test, passing the arguments through a system property; exits 0
 * only if the test passed.
 */
package com.ixdelin.scrcpy.stubs;

import android.media.MediaFormat;

import com.ixdelin.scrcpy.Server;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in: starts the server on Robolectric's device as app_process does on a phone, with the arguments of its
 * command line, after registering the device's H.264 decoder stand-in. The program's own System.exit ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {

    private static final int BUFFER_SIZE = 1 << 20;

    /** Each frame that the decoder stand-in decoded, in order. */
    public static final List<byte[]> DECODED_FRAMES = new CopyOnWriteArrayList<>();

    public static void main(String... args) {
        // Robolectric loads this class again in its sandbox: hand the arguments over in a property
        System.setProperty("cydevia.server.args", String.join("\n", args));
        Result result = new JUnitCore().run(DeviceStandIn.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The hardware decoder stand-in: passes each frame's bytes through to the output and logs it. */
    public static void registerDecoder() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                (input, output) -> {
                    // Output gets the encoded bytes unchanged, unlike a real H.264 decoder, which
                    // emits decoded pictures.
                    byte[] frame = new byte[input.remaining()];
                    input.get(frame);
                    output.put(frame);
                    DECODED_FRAMES.add(frame);
                    StringBuilder firstBytes = new StringBuilder();
                    for (int i = 0; i < Math.min(frame.length, 8); i++) {
                        firstBytes.append(String.format(" %02x", frame[i]));
                    }
                    System.out.println("decoder: frame " + DECODED_FRAMES.size() + " of " + frame.length + " bytes:" + firstBytes);
                }));
    }

    @Test
    public void run() throws Exception {
        registerDecoder();
        String args = System.getProperty("cydevia.server.args", "");
        Server.main(args.isEmpty() ? new String[0] : args.split("\n"));
    }
}
