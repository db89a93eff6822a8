// Stand-in for the outside streaming library: one connection's socket and writer thread. No
// protocol is spoken; the frames handed to it are written to the socket as they are.
package com.dorsara.libstream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

final class StreamConnection implements Runnable {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    // Frames beyond this many queued bytes are dropped, as an encoder drops them under congestion.
    private static final int MAX_QUEUED_BYTES = 1024 * 1024;

    private final Streamer mStreamer;
    private final String mHost;
    private final int mPort;
    private final boolean mUdp;
    private final boolean mSendsAudio;

    private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    private final AtomicLong mQueued = new AtomicLong();
    private final AtomicLong mSent = new AtomicLong();
    private volatile boolean mRecord;
    private volatile boolean mClosed;
    private volatile Socket mSocket;
    private volatile DatagramSocket mDatagramSocket;
    private Thread mThread;
    private int mId;

    private StreamConnection(Streamer streamer, String host, int port, boolean udp, Streamer.MODE mode) {
        mStreamer = streamer;
        mHost = host;
        mPort = port;
        mUdp = udp;
        mSendsAudio = mode != Streamer.MODE.VIDEO_ONLY;
    }

    private static boolean usable(String host, int port) {
        return host != null && !host.isEmpty() && port > 0 && port <= 0xFFFF;
    }

    /**
     * rtmp/rtsp over TCP, with their usual default ports; null when the config can't be used.
     */
    static StreamConnection tcp(Streamer streamer, ConnectionConfig config) {
        final URI uri;
        try {
            uri = new URI(config.uri);
        } catch (Exception e) {
            return null;
        }
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        int port = uri.getPort();
        if (port == -1) {
            switch (scheme) {
                case "rtmp": port = 1935; break;
                case "rtmps": port = 443; break;
                case "rtsp": port = 554; break;
                case "rtsps": port = 322; break;
                default: return null;
            }
        }
        return usable(uri.getHost(), port) ? new StreamConnection(streamer, uri.getHost(), port, false, config.mode) : null;
    }

    /**
     * srt/rist over UDP; null when the config can't be used.
     */
    static StreamConnection udp(Streamer streamer, String host, int port, Streamer.MODE mode) {
        return usable(host, port) ? new StreamConnection(streamer, host, port, true, mode) : null;
    }

    static StreamConnection udp(Streamer streamer, String uri, Streamer.MODE mode) {
        try {
            final URI parsed = new URI(uri);
            return udp(streamer, parsed.getHost(), parsed.getPort(), mode);
        } catch (Exception e) {
            return null;
        }
    }

    void open(int id) {
        mId = id;
        mThread = new Thread(this, "StreamConnection-" + id);
        mThread.start();
    }

    /**
     * Queues an encoded frame; frames are never changed after encoding, so connections share them.
     */
    void send(byte[] frame) {
        // Only captured audio ever reaches this method, so a VIDEO_ONLY connection in this stub
        // drops every frame and sends nothing, where a real streamer would carry its video.
        if (!mRecord || !mSendsAudio || mQueued.get() + frame.length > MAX_QUEUED_BYTES) {
            return;
        }
        mQueued.addAndGet(frame.length);
        mQueue.offer(frame);
    }

    long bytesSent() {
        return mSent.get();
    }

    long bytesQueued() {
        return mQueued.get();
    }

    @Override
    public void run() {
        final Streamer.Listener listener = mStreamer.mListener;
        try {
            final InetSocketAddress address = new InetSocketAddress(mHost, mPort);
            final OutputStream out;
            if (mUdp) {
                mDatagramSocket = new DatagramSocket();
                // Connecting a DatagramSocket only fixes the peer address and sends nothing, so
                // srt and rist targets report CONNECTED without any reply, unlike SRT or RIST,
                // which need a handshake first.
                mDatagramSocket.connect(address);
                out = null;
            } else {
                mSocket = new Socket();
                mSocket.connect(address, CONNECT_TIMEOUT_MS);
                out = mSocket.getOutputStream();
            }
            // Both states follow the bare socket connect with no protocol exchange or
            // authentication, so this stub never reports SETUP or AUTH_FAIL.
            mStreamer.post(() -> listener.onConnectionStateChanged(mId, Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS, null));
            mRecord = true;
            mStreamer.post(() -> listener.onConnectionStateChanged(mId, Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS, null));
            while (!mClosed) {
                final byte[] frame = mQueue.take();
                if (mUdp) {
                    mDatagramSocket.send(new DatagramPacket(frame, frame.length));
                } else {
                    out.write(frame);
                    out.flush();
                }
                mQueued.addAndGet(-frame.length);
                mSent.addAndGet(frame.length);
            }
        } catch (InterruptedException e) {
            // closed
        } catch (IOException | RuntimeException e) {
            if (!mClosed) {
                mRecord = false;
                mStreamer.post(() -> listener.onConnectionStateChanged(mId, Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.CONN_FAIL, Streamer.error(e)));
            }
        } finally {
            closeSockets();
        }
    }

    void close() {
        mClosed = true;
        mRecord = false;
        closeSockets();
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    private void closeSockets() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignore) {
        }
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
    }
}
