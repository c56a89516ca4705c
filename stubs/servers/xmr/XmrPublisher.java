/*
 * Stand-in XMR publisher, written for this project: these machines have no CMS push server, so this one does its
 * work for runs and tests. It binds a ZeroMQ XPUB socket (a PUB socket that also reports the subscriptions it gets)
 * on tcp://127.0.0.1:<port>, the address the CMS stand-in gives the display as xmrNetworkAddress, and sends what the
 * player's XmrSubscriberThread reads: three string frames each time,
 *   heartbeat: "H", "", ""                         (every 30 s)
 *   message:   <channel>, <target>, <payload>
 * The message is JSON {"action","createdDt":"yyyy-MM-dd'T'HH:mm:ssZ","ttl":<s>,...} sealed for the display with the
 * scheme in the player's workaround/XmrPayloadHelper: a fresh AES key wrapped with RSA/ECB/PKCS1Padding under the
 * display's public key (target, base64), and base64(12-byte IV || AES/GCM/NoPadding of the JSON) (payload).
 * Channel and public key are those the display sent in its last registerDisplay, read for every action from the
 * CMS stand-in's <cmsFolder>/records/register.json ("xmrChannel", "xmrPubKey").
 *
 * Start (from the project folder):
 *   mvn -B -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=xmr.XmrPublisher \
 *       -Dexec.arguments="<cmsFolder>,<port>[,<action>[,args]]"
 * (comma-separated: -Dexec.args would also replace the arguments of the build's aapt step and break it)
 * With an action: waits up to 60 s for the display to subscribe, sends the action and exits.
 * Without: runs, sending heartbeats, and reads one action per line from standard input until it ends.
 * Actions: collectNow | screenShot | revertToSchedule | clearStatsAndLogs | licenceCheck
 *        | changeLayout <layoutId> <duration s> [<downloadRequired> (false)] [<changeMode> (replace)]
 *        | commandAction <commandCode>
 */
package xmr;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class XmrPublisher {
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private ZContext context;
    private ZMQ.Socket socket;
    private ScheduledExecutorService heartbeats;
    // The socket is used by the caller's thread and the heartbeat thread, one at a time, in turn.
    private final ReentrantLock lock = new ReentrantLock(true);

    public XmrPublisher(int port) {
        this.port = port;
    }

    public String getAddress() {
        return "tcp://127.0.0.1:" + port;
    }

    public void start() {
        context = new ZContext();
        context.setLinger(1000);
        socket = context.createSocket(SocketType.XPUB);
        socket.setXpubVerbose(true);
        socket.setReceiveTimeOut(100);
        socket.bind(getAddress());
        heartbeats = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "xmr-heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeats.scheduleAtFixedRate(this::heartbeat, 0, 30, TimeUnit.SECONDS);
    }

    public void stop() {
        heartbeats.shutdownNow();
        lock.lock();
        try {
            context.close();
        } finally {
            lock.unlock();
        }
    }

    /** Waits until a subscriber has subscribed to the channel; false on timeout. */
    public boolean awaitSubscriber(String channel, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            byte[] frame;
            lock.lock();
            try {
                frame = socket.recv(0);
            } finally {
                lock.unlock();
            }
            if (frame != null && frame.length > 0 && frame[0] == 1
                    && new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8).equals(channel))
                return true;
        }
        return false;
    }

    public void heartbeat() {
        sendFrames("H", "", "");
    }

    private void sendFrames(String topic, String target, String payload) {
        lock.lock();
        try {
            socket.sendMore(topic);
            socket.sendMore(target);
            socket.send(payload);
        } finally {
            lock.unlock();
        }
    }

    /** Seals the JSON text for the holder of publicKey (base64 X.509) and sends it on the channel. */
    public void send(String channel, String publicKey, String json) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(aesKey);
        random.nextBytes(iv);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        String target = Base64.getEncoder().encodeToString(rsa.doFinal(aesKey));

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(sealed, 0, payload, iv.length, sealed.length);

        sendFrames(channel, target, Base64.getEncoder().encodeToString(payload));
    }

    /** The JSON text of an action created at createdMillis and living ttl seconds; args as on the command line. */
    public static String message(long createdMillis, int ttl, String action, String... args) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder json = new StringBuilder("{\"action\":").append(quote(action))
                .append(",\"createdDt\":").append(quote(format.format(new Date(createdMillis))))
                .append(",\"ttl\":").append(ttl);
        if (action.equals("changeLayout")) {
            json.append(",\"layoutId\":").append(Integer.parseInt(args[0]))
                    .append(",\"duration\":").append(Integer.parseInt(args[1]))
                    .append(",\"downloadRequired\":").append(args.length > 2 && Boolean.parseBoolean(args[2]))
                    .append(",\"changeMode\":").append(quote(args.length > 3 ? args[3] : "replace"));
        } else if (action.equals("commandAction")) {
            json.append(",\"commandCode\":").append(quote(args[0]));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A string value of the flat JSON object in register.json. */
    private static String registered(File cmsFolder, String name) throws Exception {
        String text = new String(Files.readAllBytes(new File(cmsFolder, "records/register.json").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        if (!m.find())
            throw new Exception("records/register.json has no " + name + ": has the display registered (XMDS v5)?");
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer value = new StringBuffer();
        while (esc.find()) {
            String e = esc.group(1);
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                    : e.equals("n") ? '\n' : e.equals("r") ? '\r' : e.equals("t") ? '\t' : e.charAt(0);
            esc.appendReplacement(value, Matcher.quoteReplacement(String.valueOf(c)));
        }
        esc.appendTail(value);
        return value.toString();
    }

    private static void act(XmrPublisher publisher, File cmsFolder, String[] words) throws Exception {
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        String json = message(System.currentTimeMillis(), 300, words[0], args);
        publisher.send(registered(cmsFolder, "xmrChannel"), registered(cmsFolder, "xmrPubKey"), json);
        System.out.println("sent " + json);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: XmrPublisher <cmsFolder> <port> [<action> [args]]");
            System.exit(2);
        }
        File cmsFolder = new File(args[0]);
        XmrPublisher publisher = new XmrPublisher(Integer.parseInt(args[1]));
        publisher.start();
        System.out.println("XMR stand-in publishing on " + publisher.getAddress());
        try {
            if (args.length > 2) {
                String[] words = new String[args.length - 2];
                System.arraycopy(args, 2, words, 0, words.length);
                if (!publisher.awaitSubscriber(registered(cmsFolder, "xmrChannel"), 60000))
                    throw new Exception("no display subscribed within 60 s");
                publisher.heartbeat();
                act(publisher, cmsFolder, words);
            } else {
                System.out.println("one action per line: collectNow, screenShot, changeLayout <layoutId> <duration>"
                        + " [downloadRequired] [changeMode], revertToSchedule, commandAction <code>, clearStatsAndLogs, licenceCheck");
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty())
                        continue;
                    try {
                        act(publisher, cmsFolder, line.trim().split("\\s+"));
                    } catch (Exception e) {
                        System.out.println("not sent: " + e);
                    }
                }
            }
        } finally {
            publisher.stop();
        }
    }
}
