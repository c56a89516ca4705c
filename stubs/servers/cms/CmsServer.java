/*
 * CMS stand-in: written for this project because these machines have no CMS. It is a small HTTP
 * server that answers the CMS's XMDS service (SOAP 1.1) as the player uses it, doing the real work
 * from its content folder and each request: no canned answers. JDK only.
 *
 * Start: java stubs/servers/cms/CmsServer.java <folder> <port>
 * Point the player's CMS address at http://127.0.0.1:<port> with the server key below.
 *
 * Folder format (every file optional):
 *   serverKey            the server key (default "test"); a request with another key gets a SOAP Fault
 *   version              XMDS version answered to GET xmds.php?what (default 5; 3 or 4 for older clients)
 *   displays             hardware keys allowed, one a line; others get a not-ready registration
 *                        (code WAITING). Absent: every display is ready
 *   settings.properties  display settings sent in registerDisplay, one `name=value` a line (# comments);
 *                        `true`/`false` are sent as checkboxes (1/0), anything else as text.
 *                        e.g. collectInterval=60, statsEnabled=true, xmrNetworkAddress=tcp://127.0.0.1:9505
 *   commands.xml         a <commands><CODE><commandString>..</commandString><validationString>..
 *                        </validationString></CODE></commands> element, sent as is with the settings
 *   version_instructions text sent as registerDisplay's version_instructions, e.g. {"file":"7.apk"}
 *   schedule.xml         the schedule, sent as is
 *   layouts/<id>.xlf     layouts, listed in requiredFiles as type layout, id and path <id>
 *   media/<id>.<ext>     library files (id = the name up to the first dot), fetched with getFile
 *   http/<id>.<ext>      library files listed with download="http", fetched from GET /files/<name>
 *   resources/<layoutId>_<regionId>_<mediaId>.html   widget HTML answered to getResource
 *   retryAfter           when present, every SOAP call is answered 429 with Retry-After = its text (s)
 * Sizes and md5 in requiredFiles are computed from the files at each request.
 * Records written under <folder>/records/: register.json (the last registerDisplay's parameters,
 * among them xmrChannel and xmrPubKey), log.xml and stats.xml (each submission appended),
 * status.json (last notifyStatus), inventory.xml (last mediaInventory), screenshot-<n>.jpg.
 * POST android_licence.php always refuses: it answers the id and version sent with a signature
 * that cannot verify.
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CmsServer {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private final File folder;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public CmsServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        CmsServer cms = new CmsServer(new File(args[0]), Integer.parseInt(args[1]));
        cms.start();
        System.out.println("CMS stand-in serving " + args[0] + " at " + cms.getAddress());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            if (path.endsWith("/android_licence.php")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "text/plain", (form.get("id") + "," + form.get("version") + ","
                        + Base64.getEncoder().encodeToString(new byte[512])).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                sendFile(ex, new File(new File(folder, "http"), new File(path.substring(7)).getName()));
            } else if (path.endsWith("xmds.php") && query.equals("what")) {
                send(ex, 200, "text/plain", read("version", "5").trim().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("xmds.php") && query.equals("clock")) {
                send(ex, 200, "text/plain", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("xmds.php") && ex.getRequestMethod().equals("POST")) {
                soap(ex, parseForm(query).getOrDefault("v", "5"));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void soap(HttpExchange ex, String version) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
                .getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0);
        Element op = firstElement(body.getFirstChild());
        Map<String, String> p = new LinkedHashMap<>();
        for (Element e = firstElement(op.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
            p.put(e.getLocalName(), e.getTextContent());
        }
        File retryAfter = new File(folder, "retryAfter");
        if (retryAfter.exists()) {
            ex.getResponseHeaders().add("Retry-After", read("retryAfter", "").trim());
            send(ex, 429, "text/plain", "Too many requests".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = op.getLocalName();
        if (!read("serverKey", "test").trim().equals(p.get("serverKey"))) {
            fault(ex, "Server Key is not valid");
            return;
        }
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        String reply;
        switch (name) {
            case "registerDisplay":
                record("register.json", toJson(p).getBytes(StandardCharsets.UTF_8), false);
                reply = register(p.get("hardwareKey"), version, host);
                break;
            case "requiredFiles":
                reply = requiredFiles(host);
                break;
            case "schedule":
                reply = read("schedule.xml", "<schedule/>");
                break;
            case "getFile":
                File file = libraryFile(p.get("fileType"), p.containsKey("fileId") ? p.get("fileId") : p.get("filePath"), p.containsKey("fileId"));
                if (file == null) {
                    fault(ex, "Unknown file");
                    return;
                }
                byte[] all = Files.readAllBytes(file.toPath());
                int from = (int) Math.min(Long.parseLong(p.get("chunkOffset")), all.length);
                int to = (int) Math.min(from + Long.parseLong(p.get("chuckSize")), all.length);
                respond(ex, name, "file", "base64Binary", Base64.getEncoder().encodeToString(Arrays.copyOfRange(all, from, to)));
                return;
            case "getResource":
                File resource = new File(folder, "resources/" + p.get("layoutId") + "_" + p.get("regionId") + "_" + p.get("mediaId") + ".html");
                if (!resource.isFile()) {
                    fault(ex, "Unknown resource");
                    return;
                }
                reply = new String(Files.readAllBytes(resource.toPath()), StandardCharsets.UTF_8);
                break;
            case "submitLog":
                record("log.xml", (p.get("logXml") + "\n").getBytes(StandardCharsets.UTF_8), true);
                reply = "true";
                break;
            case "submitStats":
                record("stats.xml", (p.get("statXml") + "\n").getBytes(StandardCharsets.UTF_8), true);
                reply = "true";
                break;
            case "notifyStatus":
                record("status.json", p.get("status").getBytes(StandardCharsets.UTF_8), false);
                reply = "true";
                break;
            case "mediaInventory":
                record("inventory.xml", p.get("mediaInventory").getBytes(StandardCharsets.UTF_8), false);
                reply = "true";
                break;
            case "submitScreenshot":
                synchronized (this) {
                    File records = new File(folder, "records");
                    records.mkdirs();
                    String[] shots = records.list((d, n) -> n.startsWith("screenshot-"));
                    record("screenshot-" + (shots.length + 1) + ".jpg", Base64.getMimeDecoder().decode(p.get("screenShot")), false);
                }
                reply = "true";
                break;
            default:
                fault(ex, "Unknown method " + name);
                return;
        }
        respond(ex, name, "message", "string", reply);
    }

    private String register(String hardwareKey, String version, String host) throws Exception {
        File displays = new File(folder, "displays");
        boolean ready = !displays.exists() || Arrays.asList(read("displays", "").split("\\s+")).contains(hardwareKey);
        String message = ready ? "Display is active and ready to start." : "Display is awaiting licensing approval from an Administrator.";
        if (version.equals("3")) {
            return message;
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        StringBuilder xml = new StringBuilder("<display code=\"" + (ready ? "READY" : "WAITING") + "\" message=\"" + esc(message) + "\"");
        if (!ready) {
            return xml.append("/>").toString();
        }
        xml.append(" checkRf=\"").append(crc32(requiredFiles(host))).append("\" checkSchedule=\"").append(crc32(read("schedule.xml", "<schedule/>")))
                .append("\" date=\"").append(now).append("\" localDate=\"").append(now)
                .append("\" version_instructions=\"").append(esc(read("version_instructions", "").trim())).append("\">");
        for (String line : read("settings.properties", "").split("\n")) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                xml.append("<").append(key).append(" type=\"checkbox\">").append(value.equals("true") ? "1" : "0").append("</").append(key).append(">");
            } else {
                xml.append("<").append(key).append(">").append(esc(value)).append("</").append(key).append(">");
            }
        }
        return xml.append(read("commands.xml", "").trim()).append("</display>").toString();
    }

    private String requiredFiles(String host) throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        for (File f : list("layouts")) {
            String id = f.getName().replace(".xlf", "");
            xml.append("<file type=\"layout\" id=\"").append(id).append("\" path=\"").append(id).append(fileAttributes(f));
        }
        for (File f : list("media")) {
            xml.append("<file type=\"media\" id=\"").append(idOf(f)).append("\" path=\"").append(esc(f.getName())).append(fileAttributes(f));
        }
        for (File f : list("http")) {
            xml.append("<file type=\"media\" id=\"").append(idOf(f)).append("\" download=\"http\" path=\"").append(host).append("/files/")
                    .append(esc(f.getName())).append("\" saveAs=\"").append(esc(f.getName())).append(fileAttributes(f));
        }
        for (File f : list("resources")) {
            String n = f.getName().replace(".html", "");
            xml.append("<file type=\"resource\" id=\"").append(esc(n)).append("\" layoutid=\"").append(n, 0, n.indexOf('_'))
                    .append("\" regionid=\"").append(esc(n.substring(n.indexOf('_') + 1, n.lastIndexOf('_'))))
                    .append("\" mediaid=\"").append(esc(n.substring(n.lastIndexOf('_') + 1)))
                    .append("\" updated=\"").append(f.lastModified() / 1000).append("\"/>");
        }
        return xml.append("</files>").toString();
    }

    private String fileAttributes(File f) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            md5.append(String.format("%02x", b));
        }
        return "\" size=\"" + f.length() + "\" md5=\"" + md5 + "\"/>";
    }

    /** V4/V5 ask by id, V3 by the library file name (".xlf" appended for layouts). */
    private File libraryFile(String type, String key, boolean byId) {
        if ("layout".equals(type)) {
            File f = new File(folder, "layouts/" + new File(byId ? key + ".xlf" : key).getName());
            return f.isFile() ? f : null;
        }
        for (File f : list("media")) {
            if (byId ? idOf(f).equals(key) : f.getName().equals(key)) {
                return f;
            }
        }
        return null;
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            send(ex, 206, "application/octet-stream", Arrays.copyOfRange(all, Math.min(from, all.length), all.length));
        } else {
            send(ex, 200, "application/octet-stream", all);
        }
    }

    private void respond(HttpExchange ex, String op, String child, String type, String value) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body><ns1:"
                + op + "Response xmlns:ns1=\"urn:xmds\"><" + child + " xsi:type=\"xsd:" + type + "\">" + esc(value) + "</" + child
                + "></ns1:" + op + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private void fault(HttpExchange ex, String message) throws IOException {
        send(ex, 500, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
                + "\"><SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Sender</faultcode><faultstring>" + esc(message)
                + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized void record(String name, byte[] data, boolean append) throws IOException {
        File records = new File(folder, "records");
        records.mkdirs();
        Files.write(new File(records, name).toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    private String read(String name, String absent) throws IOException {
        File f = new File(folder, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : absent;
    }

    private List<File> list(String dir) {
        File[] files = new File(folder, dir).listFiles(File::isFile);
        List<File> sorted = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        sorted.sort(null);
        return sorted;
    }

    private static String idOf(File f) {
        return f.getName().contains(".") ? f.getName().substring(0, f.getName().indexOf('.')) : f.getName();
    }

    private static Element firstElement(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String crc32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return crc.getValue() + "";
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String toJson(Map<String, String> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(jsonString(e.getKey())).append(":").append(jsonString(e.getValue()));
        }
        return json.append("}").toString();
    }

    private static String jsonString(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
