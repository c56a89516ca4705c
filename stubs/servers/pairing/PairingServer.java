/*
 * Pairing server stand-in: written for this project because these machines cannot reach the outside
 * pairing server the player's connect-by-code screen uses (its fixed host, read from the
 * `pairingServerUrl` setting). It does the real work from its requests: hands out codes, and once
 * told which CMS a code belongs to, answers that CMS's address and key to the device holding the code.
 * JDK only.
 *
 * Start: java stubs/servers/pairing/PairingServer.java <port>
 * Point the player's `pairingServerUrl` setting at http://127.0.0.1:<port>.
 *   POST /generateCode (form hardwareId, type, version) -> {"user_code":..,"device_code":..}; the user
 *        code is printed to standard output and shown by the player.
 *   GET  /getDetails?user_code=..&device_code=.. -> {"cmsAddress":..,"cmsKey":..} once paired (then the
 *        codes are used up), otherwise {"message":..}.
 *   Tell it (as a CMS user entering the code would):
 *        curl "http://127.0.0.1:<port>/pair?user_code=<code>&cmsAddress=http://127.0.0.1:<cmsPort>&cmsKey=test"
 */
package pairing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PairingServer {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final int port;
    private final SecureRandom random = new SecureRandom();
    // user code -> device code, and user code -> {cmsAddress, cmsKey} once paired
    private final Map<String, String> deviceCodes = new HashMap<>();
    private final Map<String, String[]> pairings = new HashMap<>();
    private HttpServer server;

    public PairingServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        PairingServer pairing = new PairingServer(Integer.parseInt(args[0]));
        pairing.start();
        System.out.println("Pairing stand-in at " + pairing.getAddress());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Links a handed-out user code to a CMS; false when no such code is waiting. */
    public synchronized boolean pair(String userCode, String cmsAddress, String cmsKey) {
        if (!deviceCodes.containsKey(userCode))
            return false;
        pairings.put(userCode, new String[] { cmsAddress, cmsKey });
        return true;
    }

    private synchronized String generateCode(Map<String, String> form) {
        StringBuilder userCode = new StringBuilder();
        for (int n = 0; n < 6; n++)
            userCode.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        String deviceCode = UUID.randomUUID().toString();
        deviceCodes.put(userCode.toString(), deviceCode);
        System.out.println("Code " + userCode + " for " + form.get("type") + " display " + form.get("hardwareId"));
        return "{\"user_code\":\"" + userCode + "\",\"device_code\":\"" + deviceCode + "\"}";
    }

    private synchronized String getDetails(Map<String, String> query) {
        String userCode = query.get("user_code");
        String deviceCode = deviceCodes.get(userCode);
        if (deviceCode == null || !deviceCode.equals(query.get("device_code")))
            return "{\"message\":\"Unknown code\"}";
        String[] cms = pairings.remove(userCode);
        if (cms == null)
            return "{\"message\":\"Waiting for the code to be entered\"}";
        deviceCodes.remove(userCode);
        return "{\"cmsAddress\":" + json(cms[0]) + ",\"cmsKey\":" + json(cms[1]) + "}";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (path.endsWith("/generateCode")) {
            send(ex, 200, generateCode(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        } else if (path.endsWith("/getDetails")) {
            send(ex, 200, getDetails(query));
        } else if (path.endsWith("/pair")) {
            boolean paired = pair(query.get("user_code"), query.get("cmsAddress"), query.get("cmsKey"));
            send(ex, paired ? 200 : 404, paired ? "{\"message\":\"Paired\"}" : "{\"message\":\"Unknown code\"}");
        } else {
            send(ex, 404, "{\"message\":\"Not found\"}");
        }
    }

    private static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty())
            return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
