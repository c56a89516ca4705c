/*
 * Licence server stand-in: written for this project because these machines cannot reach the outside
 * licence server the player checks against (its fixed URL, read from the `licenceServerUrl` setting).
 * It answers every POST in the reply form LicenceChecker parses, `id,version,unixtime,signature`, for
 * the id and version the player sent, signed with SHA1withRSA by a 4096-bit key this stand-in makes
 * (once per process). No such key is the one the player trusts, so every reply fails the player's signature check:
 * it always refuses. JDK only.
 *
 * Start: java stubs/servers/licence/LicenceServer.java <port>
 * Point the player's `licenceServerUrl` setting at the URL it prints, http://127.0.0.1:<port>/licence_2.php.
 * Each request's form (id, oldid, email, version, ...) is printed to standard output.
 */
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenceServer {
    private final int port;
    private HttpServer server;
    private static KeyPair keyPair;

    public LicenceServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        LicenceServer licence = new LicenceServer(Integer.parseInt(args[0]));
        licence.start();
        System.out.println("Licence stand-in (always refuses) at " + licence.getUrl());
    }

    public void start() throws Exception {
        synchronized (LicenceServer.class) {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(4096);
                keyPair = generator.generateKeyPair();
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/licence_2.php";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("Licence request " + form);
            String data = form.get("id") + "," + form.get("version") + "," + (System.currentTimeMillis() / 1000);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            send(ex, 200, data + "," + Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
