/*
 * Shows an H.264 stream that arrives over a socket on the device's own display, using two layered
 * system surfaces. A receiver thread parses framed packets from the video file descriptor into a
 * shared sample queue. It also turns format packets into a MediaFormat that it publishes under a
 * lock. A rendering thread waits for that format, creates a black background layer and a
 * letterboxed video layer, and feeds queued samples to a MediaCodec decoder that draws into the
 * video layer. An end-of-stream sample, a codec error or clearing the two volatile flags stops
 * both loops; project wires the threads, the connection and the shutdown together.
 */
package com.ixdelin.scrcpy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.Surface;
import android.view.SurfaceControl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedTransferQueue;

/**
 * Holds state shared by the receiver thread, the rendering thread and the codec callback thread.
 * The volatile flags and the concurrent queues connect them, and currentFormat is read and written
 * only under lock.
 */
public class CydeviaProjection {
    /**
     * Full-screen layer painted black, kept just below the video layer so that whatever is
     * underneath stays hidden around the letterboxed video.
     */
    Surface backgroundSurface;
    /**
     * Output surface handed to the decoder in configure; released together with the decoder when
     * decoding ends.
     */
    Surface renderingSurface;
    /**
     * Written by other threads (stopReceivingVideo, decodeAsync on end of stream), so volatile
     * makes the receiver loop see the change on its next header.
     */
    volatile boolean keepReceivingVideo = false;
    volatile boolean keepRenderingVideo = false;
    /**
     * Monitor for getCurrentFormat and setCurrentFormat only; the field it guards is written by
     * both the receiver and the codec callback thread.
     */
    Object lock = new Object();
    /**
     * Null until the first format packet arrives; waitForFormat spins on this and the rotation
     * listener ignores rotations while it is null.
     */
    MediaFormat currentFormat;
    MediaCodec decoder;

    /**
     * Input buffer indices offered by the codec callback thread; decodeAsync blocks in take()
     * until one is present, one index per queued sample.
     */
    LinkedTransferQueue<Integer> availableInputBuffers = new LinkedTransferQueue<>();
    /**
     * Unbounded producer/consumer queue from the receiver thread to the decoding loop; the
     * receiver empties it completely once it exceeds 1000 entries.
     */
    ConcurrentLinkedQueue<H264Sample> samples = new ConcurrentLinkedQueue<>();
    private static final boolean CHECK_SLEEP_TIME = false;
    private static final long ONE_MILLION = 1000000L;
    /**
     * Initial and growth step for readExactly's buffer: 65536 bytes.
     */
    private static final int READ_CHUNK_SIZE = 1 << 16;
    /**
     * Pacing state for preRender: wall-clock time in microseconds at which the previous frame was
     * due; zero means no frame has been paced yet.
     */
    private long mPrevMonoUsec;
    private long mPrevPresentUsec;
    /**
     * When non-zero, preRender uses this as every frame's spacing instead of the timestamp
     * difference.
     */
    private long mFixedFrameDurationUsec;
    /**
     * Set to make preRender re-anchor the presentation clock on the next frame.
     */
    private boolean mLoopReset;
    HandlerThread handlerThread;
    Thread renderingThread;
    /**
     * Handler on the "codec" HandlerThread, so codec callbacks run off the rendering thread that
     * is blocked in decodeAsync.
     */
    Handler asyncDecodeHandler;
    /**
     * Read through bitRate into every MediaFormat built by processMediaFormat.
     */
    final int DEFAULT_BIT_RATE = 8_000_000;
    volatile int bitRate = DEFAULT_BIT_RATE;

    /**
     * Top z-order; the video layer takes this value and the background one less, so the video
     * always draws over the black fill.
     */
    static final int MAX_LAYER_Z = Integer.MAX_VALUE;
    /**
     * Timeout, in microseconds, for each dequeue call in decodeSync: 1000 us, i.e. 1 ms.
     */
    long mediaCodecTimeoutUs = 1000;

    /**
     * Runs one projection session and returns when it ends. After the connection opens, a receiver
     * thread and a rendering thread start. The calling thread waits for rendering, shuts the
     * socket's read side so the receiver unblocks, and then waits for the receiver. The finally
     * block clears both loop flags and interrupts every thread, and try-with-resources closes the
     * connection after that.
     */
    public static void project(Options options) throws IOException {
        Ln.d("Starting projection");
        Ln.i("Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
        final Device device = new Device(options);
        Ln.d("Codec options=" + options.getCodecOptions());

        // Its thread is interrupted in the finally block, so it does not outlive the session.
        Thread initThread = Server.startInitThread(options);
        try (DesktopConnection connection = DesktopConnection.open(options.isTunnelForward(), options.getControl(),
                options.getSendDummyByte())) {
            // Metadata is sent before any thread starts, so it precedes all video traffic on the
            // connection.
            if (options.getSendDeviceMeta()) {
                Size videoSize = device.getScreenInfo().getVideoSize();
                connection.sendDeviceMeta(Device.getDeviceName(), videoSize.getWidth(), videoSize.getHeight());
            }
            CydeviaProjection projection = new CydeviaProjection();


            Thread rendering = null;
            Thread receiving = null;
            try {
                // Receiver: it returns from startReceivingVideoStream only on an IOException or a
                // cleared flag, then queues an empty end-of-stream sample so decodeAsync stops
                // after the samples already queued.
                receiving = new Thread(() -> {
                    // start this immediately
                    Ln.d("Starting to receive frames");
                    projection.startReceivingVideoStream(connection.getVideoFd());
                    // no more frames come: the renderer ends after those that came
                    MediaCodec.BufferInfo endOfStream = new MediaCodec.BufferInfo();
                    endOfStream.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    projection.samples.add(new H264Sample(new byte[0], endOfStream));
                });
                receiving.start();


                // Renderer: needs a prepared main looper before using the system surface and codec
                // APIs below.
                rendering = new Thread(() -> {
                    // hack for preparing the main looper!
                    Workarounds.prepareMainLooper();

                    // The brand check is case-insensitive, so any capitalisation of "meizu"
                    // matches.
                    if (Build.BRAND.equalsIgnoreCase("meizu")) {
                        Workarounds.fillAppInfo();
                    }
                    try {
                        // Blocks for the whole decoding session; a normal return ends in
                        // System.exit inside startRenderingVideo.
                        projection.startRenderingVideo(device);
                        // Reaching this line lands in the catch below, which logs the stack and
                        // rethrows it wrapped in RuntimeException, ending this thread.
                        throw new InterruptedException("Finished rendering");
                    } catch (Exception e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        Ln.e("startRenderingVideo: " + e);
                        Ln.e(errors.toString());
                        throw new RuntimeException(e);
                    }
                });
                rendering.start();

                // Returns whether rendering ended normally or by an uncaught exception.
                rendering.join();
                // rendering only ends here when it failed: wake the receiver, which waits on the socket and stops at its end
                Os.shutdown(connection.getVideoFd(), OsConstants.SHUT_RD);

                // Returns once the receiver's blocked read sees the shut-down socket, fails with
                // an IOException and breaks its loop.
                receiving.join();
            } catch (Exception e) {
                e.printStackTrace();
                Ln.d("Screen streaming stopped: " + e);
            } finally {
                // Clearing the flags first lets both loops notice on their next check; the
                // interrupts below then wake threads that are sleeping or blocked in take().
                projection.stopRenderingVideo();
                projection.stopReceivingVideo();
                Ln.d("Finishing");
                initThread.interrupt();
                if (receiving != null) {
                    try {
                        receiving.interrupt();
                    } catch (Exception e) {

                        Ln.e("Could not interrupt streaming thread");
                    }
                }
                if (rendering != null) {
                    try {
                        rendering.interrupt();
                    } catch (Exception e) {
                        Ln.e("Could not interrupt rendering thread");
                    }
                }
            }
        }
        Ln.d("Done");
    }


    /**
     * Moves a SurfaceControl's top-left corner to (x, y) on screen. On API 29 and below it uses
     * the static global transaction, which is why openTransaction and closeTransaction are invoked
     * with a null receiver. Above that it builds a SurfaceControl.Transaction and applies it at
     * once. Failures are logged and swallowed, so the layer just keeps its old position.
     */
    static void setSurfacePosition(Object sc, float x, float y) {
        Ln.d("setSurfacePosition( " + x + ", "+ y + ")");
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

                Method openTransaction = sc.getClass().getMethod("openTransaction");
                openTransaction.invoke(null);
                Method setPosition = sc.getClass().getMethod("setPosition", float.class, float.class);
                setPosition.invoke(sc, x, y);

                Method closeTransaction = sc.getClass().getMethod("closeTransaction");
                closeTransaction.invoke(null);
            } else {

                Class transactionClass = Class.forName("android.view.SurfaceControl$Transaction");
                Object transaction = transactionClass.getDeclaredConstructor().newInstance();
                Method setPosition = transaction.getClass().getMethod("setPosition", sc.getClass(), float.class, float.class);
                setPosition.invoke(transaction, sc, x, y);

                Method apply = transaction.getClass().getMethod("apply");
                apply.invoke(transaction);
            }

        } catch (Exception setPositionE) {
            Ln.e("cannot set surface position: " + setPositionE);
            setPositionE.printStackTrace();
        }
    }
    /**
     * Resizes a SurfaceControl in the same two ways as setSurfacePosition. On newer releases the
     * call is setBufferSize on a transaction, which changes the buffer the decoder or canvas draws
     * into. Failures are logged only.
     */
    static void setSurfaceSize(Object sc, int w, int h) {
        Ln.d("setSurfaceSize( " + w + ", "+ h + ")");
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

                Method openTransaction = sc.getClass().getMethod("openTransaction");
                openTransaction.invoke(null);
                Method setSize = sc.getClass().getMethod("setSize", int.class, int.class);
                setSize.invoke(sc, w, h);

                Method closeTransaction = sc.getClass().getMethod("closeTransaction");
                closeTransaction.invoke(null);
            } else {

                Class transactionClass = Class.forName("android.view.SurfaceControl$Transaction");
                Object transaction = transactionClass.getDeclaredConstructor().newInstance();
                Method setSize = transaction.getClass().getMethod("setBufferSize", sc.getClass(), int.class, int.class);
                setSize.invoke(transaction, sc, w, h);

                Method apply = transaction.getClass().getMethod("apply");
                apply.invoke(transaction);
            }

        } catch (Exception setSizeE) {
            Ln.e("cannot set surface position: " + setSizeE);
            setSizeE.printStackTrace();
        }
    }
    /**
     * Wraps a SurfaceControl in a drawable Surface. From API 29 this uses the public constructor;
     * before that it creates an empty Surface reflectively and copies the control into it. It
     * returns null when a reflective step fails, and callers receive that null unchecked.
     */
    static Surface createSurface(Object sc) {


        try {
            Surface surface;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                surface = new Surface((SurfaceControl) sc);
            } else {
                Constructor constructor = Surface.class.getDeclaredConstructor();
                surface = (Surface) constructor.newInstance();
                Method copyFrom = Surface.class.getMethod("copyFrom", Class.forName("android.view.SurfaceControl"));
                copyFrom.invoke(surface, sc);
            }
          return surface;
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException | ClassNotFoundException e) {
            Ln.e("Cannot create surface");
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Creates a new SurfaceSession through its no-argument constructor, logging every declared
     * constructor first; returns null on any failure.
     */
    static Object getSurfaceSession() {
        try {
            Class cls = Class.forName("android.view.SurfaceSession");
            Constructor[] dcs = cls.getDeclaredConstructors();
            for (Constructor constructor : dcs) {
                Ln.d(">>>Got constructor: " + constructor.toString());
            }
            // The listing above is only logging; this no-argument constructor is the only one
            // used.
            Constructor constructor = cls.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Ln.e("getSurfaceSession: " + e);
            return null;
        }
    }
    /**
     * Each call creates its own SurfaceSession, so the background and video layers each have a
     * separate session.
     */
    static Object createSurfaceControl(int w, int h,  int layerStack, int zLayer, int flags) {
        Object surfaceSession = getSurfaceSession();
        return buildSurfaceControl(surfaceSession, w, h, layerStack, zLayer, flags);
    }
    /**
     * Builds a shown, opaque layer of w by h named "duplilasc" with the given flags plus 4 and
     * z-order zLayer. Below API 26 it uses the SurfaceControl constructor and sizes and shows it
     * inside a synchronous global transaction; from API 26 it uses SurfaceControl.Builder. Any
     * failure returns null. The layerStack argument is only logged here.
     */
    static Object buildSurfaceControl(Object surfaceSession, int w, int h,  int layerStack, int zLayer, int flags) {
        Ln.d("Building surface " + w + "x" + h+ " - " + layerStack + " zLayer=" + zLayer);
        try {
            Object sc ;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Ln.d("Creating for sdk < 0 " + w + " x " + h);


                Class SurfaceControlClass = Class.forName("android.view.SurfaceControl");

                Constructor ctor = SurfaceControlClass.getConstructor(
                        Class.forName("android.view.SurfaceSession"),
                        String.class, int.class, int.class, int.class, int.class);
                // 4 is the hidden flag of SurfaceControl
                sc = ctor.newInstance(surfaceSession,
                        "duplilasc",
                        w,
                        h,
                        PixelFormat.OPAQUE,
                        flags | 4);

                // Static global transaction, closed synchronously with closeTransactionSync below
                // so size and visibility apply before the layer is used.
                Method openTransaction = SurfaceControlClass.getMethod("openTransaction");
                openTransaction.invoke(null);
                Method setSize = SurfaceControlClass.getMethod("setSize", int.class, int.class);
                setSize.invoke(sc, w, h);
                Method show = SurfaceControlClass.getMethod("show");
                show.invoke(sc);

                Method closeTransaction = SurfaceControlClass.getMethod("closeTransactionSync");
                closeTransaction.invoke(null);

            } else {

                // Builder path: name, flags, visibility and buffer size are all set before
                // build().
                Class builderClass = Class.forName("android.view.SurfaceControl$Builder");

                Constructor ctor = builderClass.getConstructor(Class.forName("android.view.SurfaceSession"));
                Object builder = ctor.newInstance(surfaceSession);

                Method setName = builderClass.getMethod("setName", String.class);
                setName.invoke(builder, "duplilasc");

                Method setFlags = builderClass.getMethod("setFlags", int.class);
                // 4 is the hidden flag of SurfaceControl
                setFlags.invoke(builder, flags | 4);
                // setHidden is looked up separately and its absence is tolerated, so builds still
                // succeed where the method does not exist.
                try {
                    Method setHidden = builderClass.getMethod("setHidden", boolean.class);
                    setHidden.invoke(builder, false);
                }
                catch (Exception e) {
                    Ln.d("this system doesn't support set hidden");
                }

                Method setBufferSize = builderClass.getMethod("setBufferSize", int.class, int.class);
                setBufferSize.invoke(builder, w, h);

                Method buildMethod = builderClass.getMethod("build");
                sc = buildMethod.invoke(builder);
            }

            // set the z-order layer of the surface
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                Ln.d("setting layer to " + zLayer);

                // Z-order uses the same version split as setSurfacePosition: global transaction up
                // to API 29, an applied Transaction after.
                Method openTransaction = sc.getClass().getMethod("openTransaction");
                openTransaction.invoke(null);
                Method setLayer = sc.getClass().getMethod("setLayer", int.class);
                setLayer.invoke(sc, zLayer);

                Method closeTransaction = sc.getClass().getMethod("closeTransaction");
                closeTransaction.invoke(null);
            } else {

                Class transactionClass = Class.forName("android.view.SurfaceControl$Transaction");
                Object transaction = transactionClass.getDeclaredConstructor().newInstance();
                Method setLayer = transaction.getClass().getMethod("setLayer", Class.forName("android.view.SurfaceControl"), int.class);
                setLayer.invoke(transaction, sc, zLayer);

                Method apply = transaction.getClass().getMethod("apply");
                apply.invoke(transaction);
            }

            // A failing show() is logged but still returns the layer, since the builder or
            // constructor path above has already set visibility.
            try {
                Method show = sc.getClass().getMethod("show");
                show.invoke(sc);
                Ln.d("show called successfully");

            }
            catch (Exception e) {
                e.printStackTrace();
                Ln.d("Could not call show()");
            }
            return sc;

        } catch (Exception e) {
            // The log prefix reads getSurfaceSession, but it reports failures of this method.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Ln.e("getSurfaceSession: " + e);
            Ln.e(errors.toString());
            return null;
        }
    }

    /**
     * Receiver loop. Each packet starts with a 16-byte big-endian header: an 8-byte presentation
     * time in microseconds, a 4-byte payload size and 4-byte MediaCodec flags. A header of three
     * -1 values is followed by a format packet instead of a payload. The loop runs until
     * keepReceivingVideo is cleared or a read throws IOException, which includes the socket
     * closing.
     */
    void startReceivingVideoStream(FileDescriptor videoFd) {

        // Reused for every header, because readExactly fills exactly 16 bytes each time.
        byte[] header = new byte[16];


        // Turns the built-in display on before frames arrive, so the layers are visible.
        IBinder display = com.ixdelin.scrcpy.wrappers.SurfaceControl.getBuiltInDisplay();
        // 2 is the normal display power mode
        com.ixdelin.scrcpy.wrappers.SurfaceControl.setDisplayPowerMode(display, 2);
        keepReceivingVideo = true;
        while (keepReceivingVideo) {
            try {
                readExactly(videoFd, header, 16);

                // Example: bytes 00..00 0F 42 40 | 00 00 10 00 | 00 00 00 01 give pts 1000000,
                // size 4096 and flags 1 (BUFFER_FLAG_KEY_FRAME).
                ByteBuffer headerBuf = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
                long pts = headerBuf.getLong();
                int size = headerBuf.getInt();
                int flags = headerBuf.getInt();


                // a header of all -1 announces a new media format
                if (pts == -1 && size == -1 && flags == -1) {
                    // Reads the format body from the same stream; the loop continues at the next
                    // header.
                    processMediaFormat(videoFd);
                    continue;
                }

                // offset stays 0 because each payload gets its own array starting at index 0,
                // which decodeAsync copies whole.
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.presentationTimeUs = pts;
                bufferInfo.size = size;
                bufferInfo.offset = 0;

                // pass the sender's flags through unchanged
                bufferInfo.flags = flags;

                try {
                    // The payload is read fully before queuing, so each sample is one complete
                    // access unit as framed by the sender.
                    byte[] sampleBuffer = readExactly(videoFd, size);


                    H264Sample sample = new H264Sample(sampleBuffer, bufferInfo);

                    // Adds at the tail; the decoding loop polls from the head, keeping arrival
                    // order.
                    samples.add(sample);

                    // Overflow guard: past 1000 pending samples every queued sample is discarded,
                    // not just the oldest, so decoding resumes from whatever arrives next.
                    if (samples.size() > 1000) {
                        Ln.d("too many samples...clearing");
                        samples.clear();
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // An IOException ends the loop, including end of stream and the read-side shutdown
                // done by project. An ErrnoException instead escapes as RuntimeException from
                // readExactly.
                e.printStackTrace();
                break;
            }
        }
        Ln.d("Stopped receiving video");


    }
    /**
     * Only clears the flag; a thread blocked in a read keeps waiting until data or end of stream
     * arrives.
     */
    void stopReceivingVideo() {
        try {
            keepReceivingVideo = false;
        }
        catch (Exception e) {

        }
    }
    /**
     * Rendering side. It creates a full-screen black background layer and a video layer above it,
     * then installs a rotation listener that resizes both. Then, for each session, it waits for a
     * format, letterboxes the video layer, and runs a decoder until decoding stops. After the loop
     * the process exits.
     */
    void startRenderingVideo(Device device) throws IOException, InterruptedException {
        Ln.d("start rendering video");



        // The content rectangle is captured once here; rotations re-read it in the listener
        // instead of updating this local.
        final Rect contentRect = device.getScreenInfo().getContentRect();
        // Background one step below the top z-order; its size is the whole content area.
        final Object backgroundSurfaceControl = createSurfaceControl(contentRect.width(), contentRect.height(),device.getLayerStack(), MAX_LAYER_Z - 1, 0x20000);
        backgroundSurface = createSurface(backgroundSurfaceControl);
        Canvas canvas = backgroundSurface.lockCanvas(null);
        canvas.drawColor(Color.BLACK);
        backgroundSurface.unlockCanvasAndPost(canvas);

        // Video layer at the top z-order; its size and position are set from getRect once the
        // video dimensions are known.
        final Object renderingSurfaceControl = createSurfaceControl(contentRect.width(), contentRect.height(), device.getLayerStack(),MAX_LAYER_Z, 0);
        renderingSurface = createSurface(renderingSurfaceControl);



        // Runs outside this thread, whenever Device reports a rotation. It uses the latest format,
        // which the codec callback may have replaced, to recompute the letterbox for the new
        // screen shape.
        device.setRotationListener(new Device.RotationListener() {
            @Override
            public void onRotation(int rotation) {
                MediaFormat format = getCurrentFormat();
                if (format == null) {
                    return;
                }

                // The background is resized first and then repainted, since a resized buffer does
                // not keep the earlier black fill.
                final Rect contentRect = device.getScreenInfo().getContentRect();
                setSurfaceSize(backgroundSurfaceControl, contentRect.width(), contentRect.height());
                Canvas canvas = backgroundSurface.lockCanvas(null);
                canvas.drawColor(Color.BLACK);
                backgroundSurface.unlockCanvasAndPost(canvas);


                int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                // Example: a 1080x2340 portrait screen and 1920x1080 video give Rect(0, 866, 1080,
                // 1473), so the video is 607 pixels tall and centred vertically.
                final Rect size = getRect(contentRect.width(), contentRect.height(), videoWidth, videoHeight);

                setSurfaceSize(renderingSurfaceControl, size.width(), size.height());
                setSurfacePosition(renderingSurfaceControl, size.left, size.top);
                Ln.d("onRotation - calculated size: videoRotation=" + (format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION):0)
                        + " | screen=" + contentRect.width() + "x" + contentRect.height() + " | video=" + videoWidth +"x" + videoHeight + "| calculated=" + size.width() + "x" + size.height());

            }
        });




        // Set before the decode loop; onError, stopRenderingVideo or end of stream clear it.
        keepRenderingVideo = true;
        // Stored so the codec error callback can interrupt this thread out of a blocking take().
        renderingThread = Thread.currentThread();

        while (keepRenderingVideo) {
            // Blocks by polling every millisecond until the receiver has parsed at least one
            // format packet.
            MediaFormat format = waitForFormat();
            Ln.d( "Starting decoder " + format);

            int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            final Rect size = getRect(contentRect.width(), contentRect.height(), videoWidth, videoHeight);

            setSurfaceSize(renderingSurfaceControl, size.width(), size.height());
            setSurfacePosition(renderingSurfaceControl, size.left, size.top);
            Ln.d("initially calculated size: videoRotation=" + (format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION):0)
                    + " | screen=" + contentRect.width() + "x" + contentRect.height() + " | video=" + videoWidth +"x" + videoHeight + "| calculated=" + size.width() + "x" + size.height());




            try {
                // The MIME type comes from the parsed format, which processMediaFormat always sets
                // to AVC.
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // A fresh callback thread per decoder; it is quit in the finally block below.
                    handlerThread = new HandlerThread("codec");
                    handlerThread.start();
                    asyncDecodeHandler = new Handler(handlerThread.getLooper());
                    // The callback must be set before configure for MediaCodec to run in
                    // asynchronous mode.
                    decoder.setCallback(callback, asyncDecodeHandler);
                }
                // Output goes straight to renderingSurface, and releaseOutputBuffer with render
                // true shows a frame there; no output bytes are read back.
                decoder.configure(format, renderingSurface, null, 0);
                Ln.d("decoder setting callback: " + callback);
                Ln.d("decoder configured: " + format);
                // On API 23 and up the callbacks start firing after start, filling
                // availableInputBuffers.
                decoder.start();
                Ln.d("decoder started");
                // Both decode methods return when keepRenderingVideo is cleared, at end of stream,
                // or in decodeAsync also on interruption.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decodeAsync(decoder, device, renderingSurfaceControl);
                }
                else {
                    decodeSync(decoder);
                }

            }
            finally {
                Ln.d("Finishing stoping decoders");

                // Stops and releases the decoder and then both surfaces, because the decoder draws
                // into renderingSurface. One failure skips the remaining releases in this block.
                if (decoder != null) {
                    try {
                        decoder.stop();
                        decoder.release();
                        // These surfaces are created once before the loop, so a later pass of the
                        // loop would configure a decoder with a released surface.
                        renderingSurface.release();
                        backgroundSurface.release();
                    }
                    catch (Exception e) {
                        Ln.e("Could not stop projection");
                        e.printStackTrace();
                    }
                }
                // Quitting the looper stops callback delivery from the released decoder.
                if (handlerThread != null) {

                    try {
                        handlerThread.quit();
                        handlerThread.interrupt();
                    }
                    catch (Exception e) {
                        e.printStackTrace();

                    }
                }
                Ln.d("decoder finished");

            }
        }
        Ln.d("done decoding");
        // Ends the whole process once decoding is over, so the caller's code after its join and
        // after this call only runs when rendering fails.
        System.exit(0);
    }

    /**
     * Asks the display to map the full screen rectangle to a video-sized rectangle at the given
     * orientation, inside a wrappers transaction that is always closed, even if the projection
     * call throws.
     */
    private void setDisplayProjection(int orientation, int videoWidth, int videoHeight, int screenWidth, int screenHeight) {
        Ln.d("Setting projection video: " + videoWidth + "x" + videoHeight + " - screen:" + screenWidth + "x"+ screenHeight + " orientation=" + orientation);
        IBinder display = com.ixdelin.scrcpy.wrappers.SurfaceControl.getBuiltInDisplay();
        com.ixdelin.scrcpy.wrappers.SurfaceControl.openTransaction();
        try {
            com.ixdelin.scrcpy.wrappers.SurfaceControl.setDisplayProjection(display, orientation, new Rect(0, 0, screenWidth, screenHeight), new Rect(0, 0, videoWidth, videoHeight));

        }
        finally {
            com.ixdelin.scrcpy.wrappers.SurfaceControl.closeTransaction();
        }
    }

    /**
     * Feeds samples to a codec running in callback mode. Each sample costs one input index taken
     * from availableInputBuffers; take() blocks until the codec frees a buffer. An end-of-stream
     * sample clears both flags and leaves through the catch, restoring the interrupt status. The
     * codec itself never receives that end-of-stream sample.
     */
    private  void decodeAsync(MediaCodec decoder, Device device, Object scRendering) {
        try {
            while (keepRenderingVideo) {
                // Non-blocking: with no sample queued the loop spins and re-checks the flag.
                H264Sample sample = samples.poll();

                if (sample != null) {
                    // Blocks until onInputBufferAvailable offers an index or this thread is
                    // interrupted, as onError and project do.
                    int inputIndex = availableInputBuffers.take();

                    // The index was already taken, so it is left unused when the loop stops here.
                    if ((sample.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) ==  MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        Ln.d("!!!! Received end of stream!!!");
                        keepRenderingVideo = false;
                        keepReceivingVideo = false;
                        throw new InterruptedException("Received end of stream");

                    }
                    if ((sample.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        Ln.d("BUFFER_FLAG_CODEC_CONFIG");
                    }

                    // The whole payload goes in at position 0; bufferInfo.size equals the array
                    // length because the receiver read exactly that many bytes.
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                    inputBuffer.put(sample.buffer);

                    // The sender's flags pass straight through, so codec-config and key-frame
                    // packets reach the decoder with their meaning intact.
                    decoder.queueInputBuffer(inputIndex, 0, sample.bufferInfo.size, sample.bufferInfo.presentationTimeUs, sample.bufferInfo.flags);

                }
            }
        }  catch (InterruptedException e) {
            // Reached on end of stream, or when onError or project interrupts take().
            Ln.d("Probably interrupted: " + e);
            e.printStackTrace();
            // Restores the interrupt flag that InterruptedException cleared, so later blocking
            // calls on this thread see it.
            Thread.currentThread().interrupt();
        }
        Ln.d("decodeAsync finished:");

    }
    /**
     * Polling decoder for releases before API 23, using a 1 ms timeout for each dequeue. After
     * each input attempt it drains at most one output buffer, showing it if it holds data, and it
     * stops on an output end-of-stream flag.
     */
    private void decodeSync(MediaCodec decoder) {
        while (keepRenderingVideo) {
            // A negative index means no free input buffer in 1 ms; the output side is still
            // checked below.
            int inputBufferIndex = decoder.dequeueInputBuffer(mediaCodecTimeoutUs);

            if (inputBufferIndex >= 0) {
                H264Sample sample = null;
                // Busy-waits for the receiver while holding the input buffer index.
                while (keepRenderingVideo && sample == null) {
                    sample = samples.poll();
                }
                if ((sample.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Ln.d("!!!! Received end of stream!!!");
                }
                if ((sample.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    Ln.d("MediaCodec output - output format changed");
                    Ln.d("Got codec config " + sample.bufferInfo.flags);
                }

                ByteBuffer buffer = decoder.getInputBuffer(inputBufferIndex);
                buffer.put(sample.buffer);


                decoder.queueInputBuffer(inputBufferIndex, 0, sample.bufferInfo.size, sample.bufferInfo.presentationTimeUs, sample.bufferInfo.flags);
            }

            // A new BufferInfo on each pass receives the output metadata.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, mediaCodecTimeoutUs);
            // Negative results (try later, format or buffers changed) hold no buffer, so nothing
            // is released.
            if (outputBufferIndex < 0) {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Ln.d("MediaCodec output - output format changed");
                }
                continue;
            }

            // Empty output buffers, such as a bare end-of-stream marker, are returned to the codec
            // without being shown.
            final boolean render = bufferInfo.size > 0;
            decoder.releaseOutputBuffer(outputBufferIndex, render);
            if (render) {
                Ln.d("Should render output");
            }


            // End of stream only stops this loop here; the receiver's flag is cleared separately
            // by project.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Ln.d("end of stream!!!");
                keepRenderingVideo = false;
                break;
            }
        }
    }
    /**
     * Only clears the flag; a thread blocked in take() also needs the interrupt that project
     * sends.
     */
    void stopRenderingVideo() {
        try {
            keepRenderingVideo = false;
        }
        catch (Exception e) {

        }

    }


    /**
     * Callbacks for the asynchronous codec, all run on the "codec" HandlerThread. Input indices
     * are queued for decodeAsync, output buffers are released straight to the surface, and errors
     * end decoding.
     */
    MediaCodec.Callback callback = new MediaCodec.Callback() {

        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            // Never blocks, since LinkedTransferQueue is unbounded.
            availableInputBuffers.put(index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
            final boolean render = bufferInfo.size > 0;
            // Uses the decoder field rather than the mediaCodec argument; both refer to the
            // decoder in use while only one exists.
            decoder.releaseOutputBuffer(index, render);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Ln.d("end of stream!!!");
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            Ln.e("Decoding error: " + e + " message=" + e.getMessage() + " " + e.getDiagnosticInfo() + " isRecoverable=" + e.isRecoverable());
            e.printStackTrace();
            // the decoder takes no more input: end the decoding, which may wait for an input buffer
            keepRenderingVideo = false;
            renderingThread.interrupt();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            // Replaces the format parsed from the stream with the codec's view of it, which the
            // rotation listener then uses for its width and height.
            setCurrentFormat(mediaFormat);
            Ln.d("MediaCodec output - output format changed: " + mediaFormat.toString());
        }
    };

    /**
     * Sleeps until a frame with this presentation time is due, keeping gaps between frames as they
     * appear in the timestamps. The first call only records the current clock and timestamp.
     * Example: previous pts 1000000 and this pts 1033333 give a 33333 us delta, so it sleeps until
     * 33.3 ms after the previous due time.
     */
    public void preRender(long presentationTimeUsec) {
        // Zero serves as the "not started" marker for the clock anchor.
        if (mPrevMonoUsec == 0) {
            // Latch current time as first frame time, mapped to media stream.
            mPrevMonoUsec = System.nanoTime() / 1000;
            mPrevPresentUsec = presentationTimeUsec;
        } else {
            // Re-anchors using 1000000 / 30 = 33333 us, so the first frame after a reset waits one
            // 30 fps frame.
            if (mLoopReset) {
                // treat the first frame after a loop reset as one frame at 30 fps after the previous one
                mPrevPresentUsec = presentationTimeUsec - ONE_MILLION / 30;
                mLoopReset = false;
            }
            // Compute the desired time for the next frame.
            long frameDelta;
            // A fixed duration overrides the timestamps, so frames go out evenly whatever their
            // pts.
            if (mFixedFrameDurationUsec != 0) {
                frameDelta = mFixedFrameDurationUsec;
            } else {
                frameDelta = presentationTimeUsec - mPrevPresentUsec;
            }
            // A backward jump waits zero; equal timestamps only log; a gap over 10 s is shortened
            // to a 5 s wait.
            if (frameDelta < 0) {
                Ln.w("Weird, video times went backward");
                frameDelta = 0;
            } else if (frameDelta == 0) {
                Ln.i("Warning: current frame and previous frame had same timestamp");
            } else if (frameDelta > 10 * ONE_MILLION) {
                Ln.i("Inter-frame pause was " + (frameDelta / ONE_MILLION) +
                        "sec, capping at 5 sec");
                frameDelta = 5 * ONE_MILLION;
            }

            // Due time is measured from the previous due time, not the previous wake-up, so
            // oversleeping does not add up over frames.
            long desiredUsec = mPrevMonoUsec + frameDelta;  // when we want to wake up
            long nowUsec = System.nanoTime() / 1000;
            // Stops within 100 us of the due time to save a final very short sleep.
            while (nowUsec < desiredUsec - 100) {
                long sleepTimeUsec = desiredUsec - nowUsec;
                // sleep in chunks of at most half a second
                if (sleepTimeUsec > 500 * 1000) {
                    sleepTimeUsec = 500 * 1000;
                }
                try {
                    // Example: 1500 us remaining becomes sleep(1 ms, 500000 ns). Interrupts are
                    // ignored and the loop recomputes the time left.
                    Thread.sleep(sleepTimeUsec / 1000, (int)(sleepTimeUsec % 1000) * 1000);
                } catch (InterruptedException ie) {
                    // ignore
                }
                nowUsec = System.nanoTime() / 1000;
            }

            // Advance times using calculated time values, not actual.
            mPrevMonoUsec += frameDelta;
            mPrevPresentUsec += frameDelta;
        }
    }
    /**
     * Fits the video inside the screen keeping its aspect ratio and centres it, returning the
     * rectangle in screen coordinates. The axis with the larger video-to-screen ratio fills the
     * screen and the other is floored and centred. Zero sizes produce infinite or NaN ratios.
     */
    Rect getRect(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        float widthRatio = (float) videoWidth / screenWidth;
        float heightRatio = (float) videoHeight / screenHeight;
        float left = 0;
        float top = 0;
        float width;
        float height;
        // Example: screen 1080x2340 and video 1920x1080 give ratios 1.78 and 0.46, so width fills:
        // height = floor(1080*1080/1920) = 607 and top = (2340-607)/2 = 866.5.
        if (widthRatio > heightRatio) {
            // the image width is the one that touch the margins
            width = screenWidth;
            // keep the same ratio
            height = (int)Math.floor((double)videoHeight * screenWidth / videoWidth);
            top = (screenHeight - height)/2.0f;
        }
        else {
            // Example: screen 1920x1080 and video 1080x1920 give height 1080, width
            // floor(1080*1080/1920) = 607 and left 656.5, so the result is Rect(656, 0, 1263,
            // 1080).
            height = screenHeight;
            width =  (int)Math.floor((double)videoWidth * screenHeight/ videoHeight);
            left = (screenWidth - width)/2.0f;
        }
        // The cast truncates the half-pixel offsets, so a centred layer can sit half a pixel
        // towards the top or left.
        return new Rect((int)left, (int)top, (int)(left + width), (int)(top + height));

    }
    /**
     * Background layer two steps below the top z-order, i.e. under the background made by
     * startRenderingVideo, built the same way.
     */
    private Surface createBackgroundSurface(int width, int height, int layerStack) {
        Object bgSurfaceControl = createSurfaceControl(width, height,layerStack, MAX_LAYER_Z - 2, 0x20000);
        return createSurface(bgSurfaceControl);
    }

    /**
     * Time span covered by the queued samples in milliseconds: last pts minus first pts, in queue
     * order. Fewer than two samples give 0.
     */
    long getSamplesDurationMillis() {
        // The size check and the later peek and scan are separate reads of a queue the receiver
        // keeps changing, so each result is rechecked.
        if (samples.size() < 2) {
            return 0;
        }
        // Null when the renderer emptied the queue after the size check.
        H264Sample firstSample = samples.peek();
        if (firstSample == null) {
            return 0;
        }
        H264Sample lastSample = null;
        // A full walk to the tail, because ConcurrentLinkedQueue has no last-element access.
        for (H264Sample sample : samples) {
            lastSample = sample;
        }
        if (lastSample == null || lastSample == firstSample) {
            return 0;
        }
        // Example: first pts 1000000 and last pts 1250000 give 250 ms; out-of-order timestamps can
        // make this negative.
        return (lastSample.bufferInfo.presentationTimeUs - firstSample.bufferInfo.presentationTimeUs) / 1000;

    }

    /**
     * Polls every millisecond until the queued samples cover strictly more than durationMillis; it
     * has no timeout and ignores interrupts.
     */
    void waitForSamplesAccumulated(long durationMillis) {
        while (getSamplesDurationMillis() <= durationMillis) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                // just ignore
            }
        }
    }
    /**
     * Locked so a format set by the receiver or the codec callback is seen whole by the rendering
     * and rotation threads.
     */
    MediaFormat getCurrentFormat() {
        synchronized (lock) {
            return currentFormat;
        }
    }
    void setCurrentFormat(MediaFormat format) {
        synchronized (lock) {
            currentFormat = format;
        }
    }

    /**
     * Spins with 1 ms sleeps and swallows interrupts, so it only returns once a format exists.
     */
    MediaFormat waitForFormat() {
        while (true) {
            MediaFormat format = getCurrentFormat();
            if (format != null) {
                return format;
            }
            try {
                Thread.sleep(1);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads a format packet body: width, height and the lengths of csd-0 and csd-1 as big-endian
     * 4-byte ints, then the two byte blocks. It builds an AVC decoder format from them and
     * publishes it for waitForFormat.
     */
    private void processMediaFormat(FileDescriptor videoFd) throws IOException {
        // The 16 bytes here come right after the all -1 header that selected this method.
        ByteBuffer headerBuffer = ByteBuffer.wrap(readExactly(videoFd, 16)).order(ByteOrder.BIG_ENDIAN);
        int videoWidth = headerBuffer.getInt();
        int videoHeight = headerBuffer.getInt();
        int csd0Length = headerBuffer.getInt();
        int csd1Length = headerBuffer.getInt();

        // A negative length makes readExactly throw IOException, which ends the receiver loop; a
        // zero length gives an empty buffer.
        ByteBuffer csd0 = ByteBuffer.wrap(readExactly(videoFd, csd0Length));

        ByteBuffer csd1 = ByteBuffer.wrap(readExactly(videoFd, csd1Length));

        // The MIME type is always AVC, whatever codec produced the stream.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        // csd-0 and csd-1 carry the AVC codec-specific data the decoder needs before the first
        // frame.
        format.setByteBuffer("csd-0", csd0);
        format.setByteBuffer("csd-1", csd1);
        // The encoder-side keys set here (colour format, bit rate, frame rate, I-frame interval,
        // repeat delay) come from fixed values or the bitRate field, not from the stream.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // 100 ms
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000*100);

        setCurrentFormat(format);
    }

    /**
     * Fills bufferArray[0..count) from fd, looping over short reads. A read of 0 or less means the
     * peer closed, reported as IOException. An ErrnoException is rethrown unchecked. A count of 0
     * reads nothing.
     */
    void readExactly(FileDescriptor fd, byte[] bufferArray, int count) throws IOException {
        int readed = 0;
        // The array must hold at least count bytes; readed is both the write offset and the
        // progress so far.
        while (count > 0) {
            try {
                // Each call asks for everything still missing, so a short read just shrinks count
                // for the next pass.
                int currentReaded = Os.read(fd, bufferArray, readed, count);
                if (currentReaded <= 0) {
                    // the socket was closed
                    throw new IOException("End of stream reached before requested number of bytes could be read");
                }
                readed += currentReaded;
                count-=currentReaded;
            } catch (ErrnoException e) {
                throw new RuntimeException(e);
            }

        }

    }

    /**
     * Returns a new array of exactly count bytes read from fd. A negative count throws IOException
     * and zero returns an empty array without reading. The buffer doubles as it fills, capped at
     * the bytes still owed.
     */
    byte[] readExactly(FileDescriptor fd, int count) throws IOException {
        if (count < 0) {
            throw new IOException("Invalid length: " + count);
        }
        // grow the buffer as data arrives instead of allocating the announced length upfront
        byte[] buffer = new byte[Math.min(count, READ_CHUNK_SIZE)];
        // Allocation stops at the announced length, so the returned array is exactly count bytes
        // long once reading completes.
        int readed = 0;
        while (count > 0) {
            // Grows only when full. Example: count 200000 starts at 65536, grows to min(200000,
            // 131072) = 131072, then to min(200000, 262144) = 200000.
            if (readed == buffer.length) {
                int newLength = (int) Math.min((long) readed + count, (long) buffer.length * 2);
                buffer = Arrays.copyOf(buffer, newLength);
            }
            try {
                // Reads at most the free space in the buffer, never beyond the announced length,
                // since the buffer never exceeds count.
                int currentReaded = Os.read(fd, buffer, readed, buffer.length - readed);
                if (currentReaded <= 0) {
                    // the socket was closed
                    throw new IOException("End of stream reached before requested number of bytes could be read");
                }
                readed += currentReaded;
                count-=currentReaded;
            } catch (ErrnoException e) {
                throw new RuntimeException(e);
            }

        }
        // On return readed equals the length of the buffer, so every byte has been filled.
        return buffer;
    }


    /**
     * One queued access unit: its payload bytes and the MediaCodec metadata from its packet
     * header. The end-of-stream marker queued by project has an empty array and only the
     * end-of-stream flag.
     */
    static class H264Sample {
        byte[] buffer;
        MediaCodec.BufferInfo bufferInfo;



        /**
         * Stores both references as given; the receiver allocates a fresh array and BufferInfo for
         * each sample.
         */
        H264Sample(byte[] buffer, MediaCodec.BufferInfo bufferInfo) {
            this.buffer = buffer;
            this.bufferInfo = bufferInfo;
        }
    }



}
