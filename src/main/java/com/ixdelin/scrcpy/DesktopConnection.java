package com.ixdelin.scrcpy;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The sockets to the desktop program, which reaches the device's abstract socket through an adb tunnel.
 */
public final class DesktopConnection implements Closeable {

    private static final String SOCKET_NAME = "cydevia";
    private static final int DEVICE_NAME_FIELD_LENGTH = 64;

    private final LocalSocket videoSocket;
    private final LocalSocket controlSocket;

    private DesktopConnection(LocalSocket videoSocket, LocalSocket controlSocket) {
        this.videoSocket = videoSocket;
        this.controlSocket = controlSocket;
    }

    private static LocalSocket connect(String abstractName) throws IOException {
        LocalSocket localSocket = new LocalSocket();
        localSocket.connect(new LocalSocketAddress(abstractName));
        return localSocket;
    }

    public static DesktopConnection open(boolean tunnelForward, boolean control, boolean sendDummyByte) throws IOException {
        LocalSocket videoSocket;
        LocalSocket controlSocket = null;
        if (tunnelForward) {
            try (LocalServerSocket localServerSocket = new LocalServerSocket(SOCKET_NAME)) {
                videoSocket = localServerSocket.accept();
                if (sendDummyByte) {
                    // tells the desktop that the tunnel reaches the device
                    videoSocket.getOutputStream().write(0);
                }
                if (control) {
                    controlSocket = localServerSocket.accept();
                }
            }
        } else {
            videoSocket = connect(SOCKET_NAME);
            if (control) {
                controlSocket = connect(SOCKET_NAME);
            }
        }
        return new DesktopConnection(videoSocket, controlSocket);
    }

    public FileDescriptor getVideoFd() {
        return videoSocket.getFileDescriptor();
    }

    public void sendDeviceMeta(String deviceName, int width, int height) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(DEVICE_NAME_FIELD_LENGTH + 8);
        byte[] deviceNameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        buffer.put(deviceNameBytes, 0, Math.min(deviceNameBytes.length, DEVICE_NAME_FIELD_LENGTH));
        buffer.position(DEVICE_NAME_FIELD_LENGTH);
        buffer.putInt(width);
        buffer.putInt(height);
        videoSocket.getOutputStream().write(buffer.array());
    }

    @Override
    public void close() throws IOException {
        videoSocket.close();
        if (controlSocket != null) {
            controlSocket.close();
        }
    }
}
