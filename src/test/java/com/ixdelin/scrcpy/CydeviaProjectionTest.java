package com.ixdelin.scrcpy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ActivityThread;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.view.DisplayInfo;

import com.ixdelin.scrcpy.stubs.DesktopStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.DataOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

@RunWith(RobolectricTestRunner.class)
public class CydeviaProjectionTest {

    @Rule
    public TemporaryFolder socketDir = new TemporaryFolder();

    @Test
    public void refitsTheVideoWhenTheDeviceRotates() throws Exception {
        Desktop desktop = Desktop.startServer(socketDir.getRoot().toPath());
        desktop.sendFormat(640, 480);
        Desktop.awaitLog("decoder started");

        ShadowDisplayManager.changeDisplay(0, "+land");
        DisplayInfo display = DisplayManagerGlobal.getInstance().getDisplayInfo(0);
        Rect fitted = new CydeviaProjection().getRect(display.logicalWidth, display.logicalHeight, 640, 480);
        Desktop.awaitLog("setSurfaceSize( " + display.logicalWidth + ", " + display.logicalHeight + ")");
        Desktop.awaitLog("setSurfaceSize( " + fitted.width() + ", " + fitted.height() + ")");
        Desktop.awaitLog("setSurfacePosition( " + (float) fitted.left + ", " + (float) fitted.top + ")");
        assertEquals(Integer.valueOf(0), desktop.finish());
    }

    @Test
    public void fillsTheAppInfoOnAMeizuDevice() throws Exception {
        ShadowBuild.setBrand("meizu");
        Desktop desktop = Desktop.startServer(socketDir.getRoot().toPath());
        desktop.sendFormat(640, 480);
        Desktop.awaitLog("decoder started");
        assertEquals("com.android.shell", ActivityThread.currentPackageName());
        assertEquals(Integer.valueOf(0), desktop.finish());
    }

    @Test
    public void endsWhenTheDesktopQuits() throws Exception {
        Desktop desktop = Desktop.startServer(socketDir.getRoot().toPath());
        desktop.sendFormat(640, 480);
        Desktop.awaitLog("decoder started");
        assertEquals(Integer.valueOf(0), desktop.disconnect());
    }

    @Test
    public void stopsReceivingOnANegativeLength() throws Exception {
        CydeviaProjection projection = new CydeviaProjection();
        try (ServerSocketChannel listening = Desktop.listen(socketDir.getRoot().toPath());
                DesktopConnection connection = DesktopConnection.open(false, false, false);
                SocketChannel video = listening.accept()) {
            DataOutputStream out = new DataOutputStream(Channels.newOutputStream(video));
            out.writeLong(-1);
            out.writeInt(-1);
            out.writeInt(-1);
            for (int value : new int[] {640, 480, -6, 6}) {
                out.writeInt(value);
            }
            // a frame that a receiver still running would queue
            DesktopStandIn.writeFrame(out, 0, 0, new byte[] {1});
            projection.startReceivingVideoStream(connection.getVideoFd());
        }
        assertNull(projection.getCurrentFormat());
        assertEquals(0, projection.samples.size());
    }

    @Test
    public void dropsABacklogOfOverAThousandFrames() throws Exception {
        CydeviaProjection projection = new CydeviaProjection();
        try (ServerSocketChannel listening = Desktop.listen(socketDir.getRoot().toPath());
                DesktopConnection connection = DesktopConnection.open(false, false, false)) {
            Thread receiving = new Thread(() -> projection.startReceivingVideoStream(connection.getVideoFd()));
            receiving.start();
            try (SocketChannel video = listening.accept()) {
                DataOutputStream out = new DataOutputStream(Channels.newOutputStream(video));
                for (int pts = 1; pts <= 1002; pts++) {
                    DesktopStandIn.writeFrame(out, pts, 0, new byte[] {(byte) pts});
                }
            }
            receiving.join();
        }
        assertEquals(1, projection.samples.size());
        assertEquals(1002, projection.samples.peek().bufferInfo.presentationTimeUs);
    }
}
