// Stand-in written for this project for the SICP control server of a TPV display, a device these
// machines lack. A TCP server that reads SICP packets ([MsgSize][Control][Group][Data0][Data1...][Checksum],
// Checksum = XOR of all bytes before it), answers each well-formed packet with the ACK report
// (06 <Control> 00 00 06 <Checksum>) and a packet with a wrong checksum with the NACK report (data 0x15),
// and logs what it received to stdout and to the log file.
// Start: java stubs/servers/sicp/SicpServer.java [port (default 5000)] [log file (default sicp.log)]
package sicp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SicpServer {

    private static final int REPORT_ACK = 0x06;
    private static final int REPORT_NACK = 0x15;

    private final int port;
    private final File log;
    private ServerSocket serverSocket;

    public SicpServer(int port, File log) {
        this.port = port;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        File log = new File(args.length > 1 ? args[1] : "sicp.log");
        SicpServer server = new SicpServer(port, log);
        server.start();
        System.out.println("SICP stand-in on 127.0.0.1:" + server.getPort() + ", log " + log.getAbsolutePath());
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "sicp-connection").start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "sicp-accept");
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The port listened on (the given one, or the one chosen when 0 was given). */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int size;
            while ((size = in.read()) >= 0) {
                byte[] packet = new byte[Math.max(size, 1)];
                packet[0] = (byte) size;
                int read = 1;
                while (read < packet.length) {
                    int n = in.read(packet, read, packet.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                if (read < packet.length || size < 5) {
                    record(socket, packet, read, "malformed, no reply");
                    break;
                }
                boolean ok = checksum(packet, size - 1) == packet[size - 1];
                out.write(report(packet[1], ok ? REPORT_ACK : REPORT_NACK));
                out.flush();
                record(socket, packet, read, ok ? "ACK" : "NACK (checksum)");
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static byte[] report(byte control, int report) {
        byte[] packet = { 6, control, 0, 0, (byte) report, 0 };
        packet[5] = checksum(packet, 5);
        return packet;
    }

    private static byte checksum(byte[] data, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    private synchronized void record(Socket socket, byte[] packet, int length, String answer) throws IOException {
        StringBuilder line = new StringBuilder("received");
        for (int i = 0; i < length; i++) {
            line.append(String.format(" %02X", packet[i]));
        }
        line.append(" from ").append(socket.getRemoteSocketAddress()).append(": ").append(answer);
        System.out.println(line);
        try (Writer writer = new FileWriter(log, true)) {
            writer.write(line + "\n");
        }
    }
}
