package com.ixdelin.scrcpy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.hardware.display.DisplayManagerGlobal;
import android.os.Build;
import android.view.DisplayInfo;

import com.ixdelin.scrcpy.stubs.DesktopStandIn;
import com.ixdelin.scrcpy.stubs.DeviceStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Rule
    public TemporaryFolder socketDir = new TemporaryFolder();

    @Test
    public void showsTheStreamFromTheStartToTheExit() throws Exception {
        Desktop desktop = Desktop.startServer(socketDir.getRoot().toPath(),
                "tunnel_forward=true", "send_dummy_byte=true", "send_device_meta=true");

        assertEquals(0, desktop.in.read());
        byte[] name = new byte[64];
        desktop.in.readFully(name);
        assertEquals(Build.MODEL, new String(name, StandardCharsets.UTF_8).trim());
        DisplayInfo display = DisplayManagerGlobal.getInstance().getDisplayInfo(0);
        assertEquals(display.logicalWidth, desktop.in.readInt());
        assertEquals(display.logicalHeight, desktop.in.readInt());

        byte[][] frames = {{0, 0, 0, 1, 0x65, 1}, {0, 0, 0, 1, 0x41, 2, 3}, {0, 0, 0, 1, 0x41, 4}};
        desktop.sendFormat(640, 480);
        for (int i = 0; i < frames.length; i++) {
            DesktopStandIn.writeFrame(desktop.out, i * 33_333L, i == 0 ? 1 : 0, frames[i]);
        }
        assertEquals(Integer.valueOf(0), desktop.finish());
        assertArrayEquals(frames, DeviceStandIn.DECODED_FRAMES.toArray(new byte[0][]));
    }

    @Test
    public void refusesAnUnknownKeyOrABadValue() {
        assertThrows(IllegalArgumentException.class, () -> Options.parse("tunnel_forward=true", "bit_rate=8000000"));
        assertThrows(IllegalArgumentException.class, () -> Options.parse("control=yes"));
    }
}
