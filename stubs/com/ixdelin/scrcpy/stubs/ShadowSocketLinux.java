/*
 * Serves read and shutdown from the channels that ShadowLocalSocketImpl records, mapping the
 * channel's end-of-stream -1 to 0.
 */
package com.ixdelin.scrcpy.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Device stand-in: Robolectric's Os.read reads nothing. This one reads the socket of ShadowLocalSocketImpl behind the
 * descriptor, and returns 0 at its end, as the device does; its shutdown ends a read that waits there.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowSocketLinux extends ShadowLinux {

    @Implementation
    protected int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        SocketChannel channel = channel(fd, "read");
        try {
            return Math.max(channel.read(ByteBuffer.wrap(bytes, byteOffset, byteCount)), 0);
        } catch (IOException e) {
            // Every I/O failure becomes EIO, whatever the cause.
            throw new ErrnoException("read", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected void shutdown(FileDescriptor fd, int how) throws ErrnoException {
        SocketChannel channel = channel(fd, "shutdown");
        try {
            if (how != OsConstants.SHUT_WR) {
                channel.shutdownInput();
            }
            if (how != OsConstants.SHUT_RD) {
                channel.shutdownOutput();
            }
        } catch (IOException e) {
            throw new ErrnoException("shutdown", OsConstants.EIO, e);
        }
    }

    /** The channel behind the descriptor: EBADF, as the device's call gives, when it names no socket. */
    private static SocketChannel channel(FileDescriptor fd, String functionName) throws ErrnoException {
        SocketChannel channel = ShadowLocalSocketImpl.CHANNELS.get(fd);
        if (channel == null) {
            throw new ErrnoException(functionName, OsConstants.EBADF);
        }
        return channel;
    }
}
