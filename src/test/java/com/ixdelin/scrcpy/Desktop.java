package com.ixdelin.scrcpy;

import static org.junit.Assert.fail;

import com.ixdelin.scrcpy.stubs.DesktopStandIn;
import com.ixdelin.scrcpy.stubs.DeviceStandIn;

import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;

/**
 * The desktop's part in the tests: starts the server as app_process does, talks to it over the socket stand-in and
 * traps the program's System.exit.
 */
final class Desktop {

    private static volatile Integer exitStatus;

    private final Thread server;
    private final SocketChannel video;
    final DataInputStream in;
    final DataOutputStream out;

    private Desktop(Thread server, SocketChannel video) {
        this.server = server;
        this.video = video;
        in = new DataInputStream(Channels.newInputStream(video));
        out = new DataOutputStream(Channels.newOutputStream(video));
    }

    /** Points the socket stand-in at a directory of its own, and listens there as a reverse tunnel's desktop does. */
    static ServerSocketChannel listen(Path socketDir) throws IOException {
        System.setProperty("cydevia.socket.dir", socketDir.toString());
        ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(socketDir.resolve("cydevia")));
        return channel;
    }

    static Desktop startServer(Path socketDir, String... args) throws Exception {
        DeviceStandIn.DECODED_FRAMES.clear();
        DeviceStandIn.registerDecoder();
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (Arrays.stream(Thread.currentThread().getStackTrace())
                        .anyMatch(frame -> frame.getClassName().equals(CydeviaProjection.class.getName()))) {
                    exitStatus = status;
                    throw new SecurityException("System.exit(" + status + ") trapped");
                }
            }
        });
        Thread server = new Thread(() -> {
            try {
                Server.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        if (!Arrays.asList(args).contains("tunnel_forward=true")) {
            try (ServerSocketChannel listening = listen(socketDir)) {
                server.start();
                return new Desktop(server, listening.accept());
            }
        }
        System.setProperty("cydevia.socket.dir", socketDir.toString());
        server.start();
        return new Desktop(server, DesktopStandIn.connect(socketDir.resolve("cydevia")));
    }

    void sendFormat(int width, int height) throws IOException {
        DesktopStandIn.writeFormat(out, width, height, new byte[] {0, 0, 0, 1, 0x67, 0x42}, new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce});
    }

    /** Sends the end of the stream, closes the socket and waits for the server: the status it exited with. */
    Integer finish() throws Exception {
        DesktopStandIn.writeFrame(out, 0, 4, new byte[0]);
        return disconnect();
    }

    /** Closes the socket, as a desktop program that quits does, and waits for the server: the status it exited with. */
    Integer disconnect() throws Exception {
        video.close();
        server.join(20_000);
        return exitStatus;
    }

    static void awaitLog(String message) throws InterruptedException {
        for (int attempt = 0; attempt < 200; attempt++) {
            if (ShadowLog.getLogsForTag("cydevia").stream().anyMatch(log -> log.msg.equals(message))) {
                return;
            }
            Thread.sleep(50);
        }
        fail("never logged: " + message);
    }
}
