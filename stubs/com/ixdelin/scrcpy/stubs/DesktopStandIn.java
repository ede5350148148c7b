package com.ixdelin.scrcpy.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Desktop stand-in: the desktop program's part. It connects to the device's socket file (tunnel_forward=true) or
 * listens on it, reads the dummy byte and the device meta when asked, then sends the SPS and PPS of an H.264 Annex-B
 * file as the format, each other NAL unit as a frame, and an end-of-stream frame.
 * Arguments: FILE WIDTH HEIGHT, then the server's tunnel_forward, send_dummy_byte, send_device_meta and control.
 */
public final class DesktopStandIn {

    private static final int NAL_IDR = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;

    private DesktopStandIn() {
    }

    public static void main(String... args) throws Exception {
        byte[] stream = Files.readAllBytes(Paths.get(args[0]));
        int width = Integer.parseInt(args[1]);
        int height = Integer.parseInt(args[2]);
        List<String> options = Arrays.asList(args).subList(3, args.length);
        boolean control = options.contains("control=true");
        Path socketPath = ShadowLocalSocketImpl.socketPath("cydevia");

        SocketChannel video;
        SocketChannel controlChannel = null;
        if (options.contains("tunnel_forward=true")) {
            video = connect(socketPath);
            if (options.contains("send_dummy_byte=true")) {
                System.out.println("dummy byte: " + Channels.newInputStream(video).read());
            }
            if (control) {
                controlChannel = connect(socketPath);
            }
        } else {
            Files.deleteIfExists(socketPath);
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(socketPath));
                System.out.println("listening on " + socketPath);
                video = server.accept();
                if (control) {
                    controlChannel = server.accept();
                }
            } finally {
                Files.deleteIfExists(socketPath);
            }
        }
        if (options.contains("send_device_meta=true")) {
            DataInputStream in = new DataInputStream(Channels.newInputStream(video));
            byte[] name = new byte[64];
            in.readFully(name);
            System.out.println("device: " + new String(name, StandardCharsets.UTF_8).trim() + " " + in.readInt() + "x" + in.readInt());
        }

        List<byte[]> units = nalUnits(stream);
        DataOutputStream out = new DataOutputStream(Channels.newOutputStream(video));
        byte[] sps = units.stream().filter(unit -> nalType(unit) == NAL_SPS).findFirst().orElseThrow();
        byte[] pps = units.stream().filter(unit -> nalType(unit) == NAL_PPS).findFirst().orElseThrow();
        writeFormat(out, width, height, sps, pps);
        System.out.println("sent format " + width + "x" + height + ", csd-0 " + sps.length + " bytes, csd-1 " + pps.length + " bytes");

        long pts = 0;
        int frames = 0;
        for (byte[] unit : units) {
            int type = nalType(unit);
            if (type == NAL_SPS || type == NAL_PPS) {
                continue;
            }
            writeFrame(out, pts, type == NAL_IDR ? 1 : 0, unit);
            pts += 1_000_000 / 30;
            frames++;
        }
        writeFrame(out, pts, 4, new byte[0]);
        out.flush();
        System.out.println("sent " + frames + " frames and end of stream");
        video.close();
        if (controlChannel != null) {
            controlChannel.close();
        }
    }

    public static SocketChannel connect(Path socketPath) throws IOException, InterruptedException {
        // the server may not be listening yet
        for (int attempt = 1; ; attempt++) {
            try {
                return SocketChannel.open(UnixDomainSocketAddress.of(socketPath));
            } catch (IOException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The format header (three -1), then width, height, the lengths of csd-0 and csd-1, and both. */
    public static void writeFormat(DataOutputStream out, int width, int height, byte[] sps, byte[] pps) throws IOException {
        out.writeLong(-1);
        out.writeInt(-1);
        out.writeInt(-1);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(sps.length);
        out.writeInt(pps.length);
        out.write(sps);
        out.write(pps);
    }

    public static void writeFrame(DataOutputStream out, long pts, int flags, byte[] data) throws IOException {
        out.writeLong(pts);
        out.writeInt(data.length);
        out.writeInt(flags);
        out.write(data);
    }

    /** The NAL units of an Annex-B stream, each with its start code. */
    static List<byte[]> nalUnits(byte[] stream) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                starts.add(i > 0 && stream[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        List<byte[]> units = new ArrayList<>();
        for (int k = 0; k < starts.size(); k++) {
            int end = k + 1 < starts.size() ? starts.get(k + 1) : stream.length;
            units.add(Arrays.copyOfRange(stream, starts.get(k), end));
        }
        return units;
    }

    private static int nalType(byte[] unit) {
        return unit[unit[2] == 1 ? 3 : 4] & 0x1f;
    }
}
