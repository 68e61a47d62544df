// Stand-in for the outside player library (org.MediaPlayer.PlayM4), not the real one. It reads the stream
// header that the HCNetSDK stand-in sends ("SIMH", width and height as big-endian u16) and renders plain pixels.
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Keeps up to 16 port slots in one shared instance, and each port goes from allocated to opened
 * (size read from the header) to playing, with at most one port holding sound. Unlike the real
 * player library, which decodes the stream and draws it on the given surface, this stub ignores
 * the SurfaceHolder in play and only counts the bytes passed to inputData. Its getJPEG encodes a
 * flat one-colour picture of the header's size once the port is playing and has received data.
 */
public class Player {
    private static final int MAX_PORTS = 16;

    public static class MPInteger {
        public int value;
    }

    /** State of one port: allocated, stream opened (picture size known), playing. */
    private static final class Port {
        int width, height;
        boolean open, playing;
        long bytesIn;
    }

    private static final Player INSTANCE = new Player();
    private final Port[] mPorts = new Port[MAX_PORTS];
    private int mSoundPort = -1;

    private Player() {
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    private Port port(int port) {
        return port >= 0 && port < MAX_PORTS ? mPorts[port] : null;
    }

    /** A free port, or -1 when all are taken. */
    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORTS; i++) {
            if (mPorts[i] == null) {
                mPorts[i] = new Port();
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean freePort(int port) {
        if (port(port) == null) {
            return false;
        }
        stop(port);
        mPorts[port] = null;
        return true;
    }

    public synchronized boolean openStream(int port, byte[] header, int headerSize, int bufferPoolSize) {
        Port p = port(port);
        if (p == null || p.open || header == null || headerSize < 8 || headerSize > header.length
                || !"SIMH".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(header);
        p.width = b.getShort(4) & 0xFFFF;
        p.height = b.getShort(6) & 0xFFFF;
        p.open = p.width > 0 && p.height > 0;
        return p.open;
    }

    public synchronized boolean closeStream(int port) {
        Port p = port(port);
        if (p == null || !p.open) {
            return false;
        }
        stop(port);
        p.open = false;
        return true;
    }

    public synchronized boolean play(int port, SurfaceHolder holder) {
        Port p = port(port);
        if (p == null || !p.open) {
            return false;
        }
        p.playing = true;
        return true;
    }

    public synchronized boolean stop(int port) {
        Port p = port(port);
        if (p == null || !p.playing) {
            return false;
        }
        p.playing = false;
        if (mSoundPort == port) {
            stopSound();
        }
        return true;
    }

    public synchronized boolean inputData(int port, byte[] buf, int size) {
        Port p = port(port);
        if (p == null || !p.open || buf == null || size < 0 || size > buf.length) {
            return false;
        }
        p.bytesIn += size;
        return true;
    }

    /** Sound on for this port only (any other port's sound goes off). */
    public synchronized boolean playSound(int port) {
        Port p = port(port);
        if (p == null || !p.playing) {
            return false;
        }
        if (mSoundPort != port) {
            stopSound();
            mSoundPort = port;
            System.out.println("[player] port " + port + " sound on (stream " + p.width + "x" + p.height + ")");
        }
        return true;
    }

    public synchronized boolean stopSound() {
        if (mSoundPort >= 0) {
            System.out.println("[player] port " + mSoundPort + " sound off");
        }
        mSoundPort = -1;
        return true;
    }

    /** The port whose sound is on, or -1. */
    public synchronized int getSoundPort() {
        return mSoundPort;
    }

    public synchronized boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = port(port);
        if (p == null || !p.open) {
            return false;
        }
        width.value = p.width;
        height.value = p.height;
        return true;
    }

    /** A JPEG of the current picture into buf; jpegSize gets its length (also when buf is too small). */
    public boolean getJPEG(int port, byte[] buf, int bufSize, MPInteger jpegSize) {
        int w, h;
        synchronized (this) {
            Port p = port(port);
            if (p == null || !p.playing || p.bytesIn == 0) {
                return false;
            }
            w = p.width;
            h = p.height;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        Arrays.fill(row, 0x406080);
        for (int y = 0; y < h; y++) {
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            return false;
        }
        byte[] jpeg = out.toByteArray();
        jpegSize.value = jpeg.length;
        if (buf == null || jpeg.length > Math.min(bufSize, buf.length)) {
            return false;
        }
        System.arraycopy(jpeg, 0, buf, 0, jpeg.length);
        return true;
    }
}
