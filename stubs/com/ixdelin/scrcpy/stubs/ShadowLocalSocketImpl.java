/*
 * Maps each local socket name to a Unix-domain socket file and records each connected channel in
 * CHANNELS under an unopened descriptor object.
 */
package com.ixdelin.scrcpy.stubs;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device stand-in: Robolectric has no local sockets. This shadow of android.net.LocalSocketImpl puts each abstract
 * name on a Unix-domain socket file of that name, in the directory that the system property cydevia.socket.dir names
 * (the temp dir by default).
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    /** The connected channel behind each socket's descriptor, for ShadowSocketLinux's read. */
    static final Map<FileDescriptor, SocketChannel> CHANNELS = new ConcurrentHashMap<>();

    private final FileDescriptor fd = new FileDescriptor();
    private ServerSocketChannel serverChannel;
    private Path serverPath;
    private SocketChannel channel;

    public static Path socketPath(String abstractName) {
        return Paths.get(System.getProperty("cydevia.socket.dir", System.getProperty("java.io.tmpdir")), abstractName);
    }

    /**
     * Does nothing, unlike Android, which creates the socket here.
     */
    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        serverPath = socketPath(endpoint.getName());
        // Deleting an old file lets bind succeed where Android fails on a name in use.
        Files.deleteIfExists(serverPath);
        serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        serverChannel.bind(UnixDomainSocketAddress.of(serverPath));
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        ((ShadowLocalSocketImpl) Shadow.extract(socket)).attach(serverChannel.accept());
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        attach(SocketChannel.open(UnixDomainSocketAddress.of(socketPath(address.getName()))));
    }

    private void attach(SocketChannel socketChannel) {
        channel = socketChannel;
        CHANNELS.put(fd, socketChannel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected void close() throws IOException {
        CHANNELS.remove(fd);
        if (channel != null) {
            channel.close();
        }
        if (serverChannel != null) {
            serverChannel.close();
            Files.deleteIfExists(serverPath);
        }
    }
}
