/*
 * Serves a loopback port picked at start, which getStreamUri needs to have run first, with one
 * daemon thread per accepted socket: /7.html gets a comma-separated status line, / or /stream get
 * endless silent MP3 frames, and other paths get 404. Listener, peak and unique-address counts
 * change only while a stream is served, under the instance lock; stop closes the listening socket
 * and every open client.
 */
package com.mivorio.dev781143.app1017844;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a SHOUTcast radio server, for the track-info tests. On 127.0.0.1 it
 * serves an endless MP3 stream of silent frames at / and /stream, and the /7.html status page,
 * whose line (current listeners, stream status, peak, max, unique listeners, bitrate, song
 * title) is computed from the stream connections it really has.
 */
public final class ShoutcastServer {
    // MPEG-1 Layer III bitrates in kbps, by header index 1..14.
    private static final int[] BITRATES = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

    private final String songTitle;
    private final int maxListeners, bitrate;
    private final Set<Socket> connections = new HashSet<>();
    private final Set<String> uniqueAddresses = new HashSet<>();
    private int listeners, peakListeners;
    private ServerSocket serverSocket;

    public ShoutcastServer(String songTitle, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "ShoutcastServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getStreamUri() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/stream";
    }

    public void stop() {
        List<Socket> open;
        synchronized (this) {
            open = new ArrayList<>(connections);
        }
        close(serverSocket);
        for (Socket socket : open) close(socket);
    }

    private void accept() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                connections.add(socket);
            }
            Thread client = new Thread(() -> serve(socket), "ShoutcastServer client");
            client.setDaemon(true);
            client.start();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String request = in.readLine();
            // Request headers are read and dropped, so a client asking for Icy-MetaData gets no
            // icy-metaint header or in-stream title blocks, unlike a real SHOUTcast server.
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
            }
            String[] parts = request != null ? request.split(" ") : new String[0];
            String path = parts.length > 1 ? parts[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                byte[] body = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + statusLine() + "</body></html>").getBytes("UTF-8");
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                        + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
            } else if (path.equals("/") || path.equals("/stream")) {
                stream(socket, out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server stopped.
        } finally {
            synchronized (this) {
                connections.remove(socket);
            }
            close(socket);
        }
    }

    private synchronized String statusLine() {
        return listeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueAddresses.size() + ","
                + bitrate + "," + songTitle;
    }

    private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueAddresses.add(socket.getInetAddress().getHostAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\nicy-name: "
                    + songTitle + "\r\n\r\n").getBytes("UTF-8"));
            byte[] frame = silentFrame();
            while (true) {
                out.write(frame);
                out.flush();
                // A frame holds 1152 samples at 44.1 kHz: about 26 ms of sound.
                Thread.sleep(26);
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /**
     * One mono 44.1 kHz MPEG-1 Layer III frame at the listed bitrate nearest below the server's,
     * with all-zero side info and data: silence.
     */
    private byte[] silentFrame() {
        int index = 1;
        while (index < BITRATES.length && BITRATES[index] <= bitrate) index++;
        byte[] frame = new byte[144 * BITRATES[index - 1] * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC4;
        return frame;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
