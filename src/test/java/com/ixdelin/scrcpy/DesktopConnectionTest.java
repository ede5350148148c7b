package com.ixdelin.scrcpy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.system.Os;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

@RunWith(RobolectricTestRunner.class)
public class DesktopConnectionTest {

    @Rule
    public TemporaryFolder socketDir = new TemporaryFolder();

    @Test
    public void reverseConnectsTheVideoThenTheControl() throws Exception {
        try (ServerSocketChannel listening = Desktop.listen(socketDir.getRoot().toPath())) {
            DesktopConnection connection = DesktopConnection.open(false, true, false);
            SocketChannel video = listening.accept();
            SocketChannel control = listening.accept();

            video.write(ByteBuffer.wrap(new byte[] {1, 2, 3}));
            byte[] read = new byte[3];
            assertEquals(3, Os.read(connection.getVideoFd(), read, 0, 3));
            assertArrayEquals(new byte[] {1, 2, 3}, read);

            connection.close();
            assertEquals(-1, control.read(ByteBuffer.allocate(1)));
        }
    }
}
