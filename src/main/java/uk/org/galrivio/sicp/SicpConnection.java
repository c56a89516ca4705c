/*
 * Sends a command to the SICP port on the local host, then reads replies on a background thread.
 * send opens a fresh socket, writes and flushes the data, and starts the reader. The reader hands
 * each length-prefixed reply to SicpCommands and stores whether it was acknowledged in ok, or
 * stores an exception message in error. close shuts the socket before it stops the reader.
 */
package uk.org.galrivio.sicp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SicpConnection {

    /** The display's SICP control port, a setting so that a stand-in can listen elsewhere. */
    public static int port = 5000;

    private Socket socket;
    private Thread thread;
    /**
     * Set by the reader thread from each processed reply, so it reflects only the most recent
     * reply.
     */
    private boolean ok = false;
    private String error = "";

    public void send(byte[] data) throws IOException {
        socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", port);
        // A connection attempt times out after 1000 ms and throws to the caller before any reader
        // thread starts.
        socket.connect(socketAddress, 1000);
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();

        // create thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends on interrupt, on a closed socket, or at end of stream, when
                    // read returns -1.
                    while (!Thread.interrupted() && !socket.isClosed()) {
                        byte[] resp = new byte[64];
                        int count = socket.getInputStream().read(resp);
                        if (count < 0) {
                            break;
                        }
                        int offsetRead = 0;
                        while (count > 0) {
                            // each response starts with its own length
                            int len = resp[offsetRead];
                            if (len <= 0) {
                                break;
                            }
                            if (len > 0 && len <= count) {
                                byte[] resLine = new byte[len];
                                System.arraycopy(resp, offsetRead, resLine, 0, len);
                                SicpCommands.processResponse(resLine);
                                ok = SicpCommands.isAcknowledged(resLine);
                            }
                            count = count - len;
                            offsetRead = offsetRead + len;
                            if (count <= 0) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends the reader and leaves its message here, including the
                    // exception a blocked read gets when close shuts the socket.
                    error = e.getMessage();
                }
            }
        };

        thread = new Thread(runnable, "SICPDefResponse");
        thread.start();
    }

    public void close() {
        if (socket != null && !socket.isClosed()) {
            // close socket
            try { socket.close(); } catch (IOException e) {}
            socket = null;
        }
        if (thread != null && thread.isAlive()) {
            // stop thread
            try {
                thread.interrupt();
                thread.join();
            } catch (InterruptedException e) {}
        }
    }

    public boolean getOk() {
        return ok;
    }

    public String getError() {
        return error;
    }
}
