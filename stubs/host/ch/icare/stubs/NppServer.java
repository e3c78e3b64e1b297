// Stand-in for the app's server, which cannot be had here. It keeps devices, accounts, the
// catalogue (read from stubs/catalogue.txt) and uploaded photos in memory, and answers the app's
// calls on 127.0.0.1 only. Run on its own: mvn -q test-compile exec:java (see README).
package ch.icare.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class NppServer {
    public static final int PORT = 8765;
    /** The credentials the app sends for update downloads. */
    private static final String UPDATE_AUTH = "<update-user>:<update-password>";
    private static final String[] CAUSES = {"NEW_PRODUCT", "PIC_MISSING", "PIC_UPDATE", "PIC_EXISTS", "NOT_FOLLOWED"};

    /** An account that devices register to; the stand-in knows the ones its callers add. */
    public static class Account {
        public final String login;
        public final String regKey;
        public String password;
        public String tmpPassword;
        public String connectionMode = "ONLINE";
        public int minPhoto = 5;
        public String country = "CH";
        public boolean bypassAllowed = true;
        public boolean showGuidelines = true;
        public int pwdTimeout = 60;

        Account(String login, String regKey) {
            this.login = login;
            this.regKey = regKey;
        }
    }

    /** A device's registration: the account it belongs to and its state ACT, REG or RST. */
    public static class Device {
        public final Account account;
        public String state;

        public Device(Account account, String state) {
            this.account = account;
            this.state = state;
        }
    }

    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    /** The full catalogue, code to "photo;cause;status". */
    private final Map<String, String> fullCatalogue = new LinkedHashMap<>();
    /** Incremental updates by id, each a list of "code;photo;cause;status" lines. */
    private final TreeMap<Long, List<String>> increments = new TreeMap<>();
    private long fullId = 1;
    public int catalogCriteria;
    public String allowedBarcodes = "";
    public int upceConversion;
    /** Flows by id: the product's form, and its photos' chunks by file name. */
    public final Map<String, Map<String, String>> flows = new HashMap<>();
    private final Map<String, Map<String, TreeMap<Integer, byte[]>>> chunks = new HashMap<>();
    /** Photos whose chunks have all arrived, by flow and file name. */
    public final Map<String, Map<String, byte[]>> photos = new HashMap<>();
    /** Every chunk accepted, as "file name#index", in order of arrival. */
    public final List<String> receivedChunks = new ArrayList<>();
    /** Products whose photos arrived; CATGETLOCKEDPRODUCTS lists them. */
    public final Set<String> lockedProducts = new LinkedHashSet<>();
    /** Failure settings a test may turn on: refuse chunk N once, refuse update starts, corrupt downloads. */
    public int failChunkOnce = -1;
    public boolean refuseUpdateStart;
    public boolean corruptDownloads;
    /** When set, downloads wait for it to open (at most 10 s), so a test can act mid-download. */
    public java.util.concurrent.CountDownLatch downloadGate;

    private final HttpServer http;
    private final Random random = new Random();
    private int nextFlow = 1;
    private int nextFollowUp = 1;

    public NppServer(File catalogue) throws IOException {
        readCatalogue(catalogue);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/npp/", this::handle);
        http.createContext("/legal", exchange -> send(exchange, 200, "text/html",
                "<html><body><h1>Terms of service</h1></body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws Exception {
        NppServer server = new NppServer(new File(args.length > 0 ? args[0] : "stubs/catalogue.txt"));
        server.addAccount("demo", "DEMO-KEY");
        server.start();
        System.out.println("Server stand-in on http://127.0.0.1:" + PORT + "/npp (account demo, key DEMO-KEY)");
    }

    public Account addAccount(String login, String regKey) {
        Account account = new Account(login, regKey);
        accounts.put(login, account);
        return account;
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public long lastUpdateId() {
        return increments.isEmpty() ? fullId : increments.lastKey();
    }

    /**
     * Reads the catalogue file: "criteria N", "allowedbarcodes FLAGS", "upceconv N", "full ID",
     * then "code;photo;cause;status" lines of the full catalogue, and after "update ID" the lines
     * of that incremental update.
     */
    private void readCatalogue(File file) throws IOException {
        List<String> target = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split(" ");
            switch (words[0]) {
                case "criteria": catalogCriteria = Integer.parseInt(words[1]); break;
                case "allowedbarcodes": allowedBarcodes = words[1]; break;
                case "upceconv": upceConversion = Integer.parseInt(words[1]); break;
                case "full": fullId = Long.parseLong(words[1]); break;
                case "update":
                    target = new ArrayList<>();
                    increments.put(Long.parseLong(words[1]), target);
                    break;
                default:
                    if (target != null) {
                        target.add(line);
                    } else {
                        fullCatalogue.put(line.substring(0, line.indexOf(';')), line.substring(line.indexOf(';') + 1));
                    }
            }
        }
    }

    /** The catalogue as of an update id: the full one with the increments up to it applied. */
    private Map<String, String> catalogueAt(long updateId) {
        Map<String, String> catalogue = new LinkedHashMap<>(fullCatalogue);
        for (Map.Entry<Long, List<String>> increment : increments.headMap(updateId, true).entrySet()) {
            for (String line : increment.getValue()) {
                String[] f = line.split(";");
                if (f[3].equals("0")) {
                    catalogue.remove(f[0]);
                } else {
                    catalogue.put(f[0], f[1] + ";" + f[2] + ";" + f[3]);
                }
            }
        }
        return catalogue;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/npp/".length());
            if (path.startsWith("updatesdownload/")) {
                download(exchange, path.substring("updatesdownload/".length()));
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("upload")) {
                upload(exchange, body);
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            String deviceId = exchange.getRequestHeaders().getFirst("device");
            JSONObject answer = answer(path, deviceId, exchange.getRequestHeaders().getFirst("login"), form);
            if (answer == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String endpoint, String deviceId, String login, Map<String, String> form)
            throws Exception {
        Device device = devices.get(deviceId);
        JSONObject out = new JSONObject();
        switch (endpoint) {
            case "regcheck":
                if (device == null) {
                    return fail(out, "UNKNOWN_DEVICE");
                }
                return out.put("result", true).put("state", device.state).put("login", device.account.login);
            case "register": {
                Account account = accounts.get(login);
                if (account == null || !account.regKey.equals(form.get("reg"))) {
                    return fail(out, "WRONG_REG");
                }
                device = new Device(account, account.password == null ? "REG" : "ACT");
                devices.put(deviceId, device);
                return out.put("result", true).put("state", device.state);
            }
            case "setpwd":
                if (device == null) {
                    return fail(out, "UNKNOWN_DEVICE");
                }
                if (device.state.equals("RST") && !device.account.tmpPassword.equals(form.get("pwd_tmp"))) {
                    return fail(out, "WRONG_TMPPWD");
                }
                device.account.password = form.get("pwd");
                device.account.tmpPassword = null;
                device.state = "ACT";
                return out.put("result", true);
            case "login": {
                if (device == null || !device.state.equals("ACT")) {
                    return fail(out, "UNKNOWN_DEVICE");
                }
                Account a = device.account;
                if (!a.password.equals(form.get("pwd"))) {
                    return fail(out, "WRONG_PWD");
                }
                return out.put("result", true).put("catlastupd", lastUpdateId()).put("connectionmode", a.connectionMode)
                        .put("minphoto", a.minPhoto).put("country", a.country).put("bypassallowed", a.bypassAllowed)
                        .put("showguidelines", a.showGuidelines).put("pwdtimeout", a.pwdTimeout);
            }
            case "resetpwd":
                if (device == null) {
                    return fail(out, "UNKNOWN_DEVICE");
                }
                device.account.tmpPassword = Integer.toString(100000 + random.nextInt(900000));
                device.state = "RST";
                return out.put("result", true);
            case "unregister":
                devices.remove(deviceId);
                return out.put("result", true);
            case "lookup": {
                String code = String.format("%13s", form.get("barcode_code")).replace(' ', '0');
                String entry = catalogueAt(lastUpdateId()).get(code);
                if (entry == null) {
                    return out.put("result", true).put("cause", CAUSES[0]);
                }
                String[] f = entry.split(";");
                int cause = Integer.parseInt(f[1]);
                return out.put("result", f[0].equals("1")).put("cause", cause < CAUSES.length ? CAUSES[cause] : "UNKNOWN");
            }
            case "catinitupdate": {
                long current = Long.parseLong(form.get("cat_currentupdateid"));
                long last = lastUpdateId();
                if (current >= last) {
                    return fail(out, "UNKNOWN");
                }
                boolean incremental = current >= fullId;
                int totalInc = 0;
                for (long id = current + 1; incremental && id <= last; id++) {
                    totalInc += kiloBytes(file("inc", id));
                }
                return out.put("result", true).put("updatestatus", incremental ? 1 : 0).put("lastupdateid", last)
                        .put("nextincupdateid", current + 1).put("fullupdatesize", kiloBytes(file("full", last)))
                        .put("totalincsize", totalInc).put("nextincupdatesize", incremental ? kiloBytes(file("inc", current + 1)) : 0)
                        .put("filesamount", incremental ? (int) (last - current) : 1).put("updatecellmaxsize", 2048);
            }
            case "catupdatestart": {
                long requested = Long.parseLong(form.get("cat_requpdid"));
                boolean full = form.get("cat_updatemode").equals("0");
                if (refuseUpdateStart || (full ? requested > lastUpdateId() : !increments.containsKey(requested))) {
                    return fail(out, "UNKNOWN");
                }
                return out.put("result", true).put("updatefollowupid", nextFollowUp++)
                        .put("filename", (full ? "full-" : "inc-") + requested + ".gz");
            }
            case "catupdateend": {
                long current = Long.parseLong(form.get("cat_currentupdid"));
                boolean more = form.get("cat_updatemode").equals("1") && increments.containsKey(current + 1)
                        && form.get("cat_updfailcause").equals("0");
                return out.put("result", true).put("nextupdateid", more ? current + 1 : 0)
                        .put("nextupdatefilesize", more ? kiloBytes(file("inc", current + 1)) : 0);
            }
            case "catgetlockedproducts": {
                Set<String> locked = new LinkedHashSet<>(lockedProducts);
                for (Map.Entry<String, String> entry : catalogueAt(lastUpdateId()).entrySet()) {
                    if (entry.getValue().endsWith(";2")) {
                        locked.add(entry.getKey());
                    }
                }
                return out.put("result", true).put("catalogcriteria", catalogCriteria).put("allowedbarcodes", allowedBarcodes)
                        .put("upceconv", upceConversion).put("listofproducts", String.join(";", locked));
            }
            case "startflow": {
                // a restarted flow goes on with the product's last flow, so its chunks add up
                String flowId = null;
                for (Map.Entry<String, Map<String, String>> flow : flows.entrySet()) {
                    if (form.get("pic_tn").equals("RESTART") && flow.getValue().get("pic_bc").equals(form.get("pic_bc"))) {
                        flowId = flow.getKey();
                    }
                }
                if (flowId == null) {
                    flowId = "F" + nextFlow++;
                }
                flows.put(flowId, form);
                return out.put("result", true).put("flow_id", flowId);
            }
            default:
                return null;
        }
    }

    private static JSONObject fail(JSONObject out, String cause) throws Exception {
        return out.put("result", false).put("cause", cause);
    }

    private static int kiloBytes(byte[] data) {
        return (data.length + 1023) / 1024;
    }

    /** A gzipped update file: "full" a SQLite nppcat.db at the id, "inc" the increment's lines. */
    private byte[] file(String kind, long id) throws Exception {
        byte[] plain;
        if (kind.equals("full")) {
            File db = File.createTempFile("nppcat", ".db");
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
                try (Statement s = c.createStatement()) {
                    s.execute("CREATE TABLE nppcatalog (ExternalCode TEXT PRIMARY KEY, PhotoNeeded INTEGER, Cause INTEGER, UpdateStatus INTEGER)");
                }
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO nppcatalog VALUES (?, ?, ?, ?)")) {
                    for (Map.Entry<String, String> entry : catalogueAt(id).entrySet()) {
                        String[] f = entry.getValue().split(";");
                        insert.setString(1, entry.getKey());
                        insert.setInt(2, Integer.parseInt(f[0]));
                        insert.setInt(3, Integer.parseInt(f[1]));
                        insert.setInt(4, Integer.parseInt(f[2]));
                        insert.executeUpdate();
                    }
                }
            }
            plain = Files.readAllBytes(db.toPath());
            db.delete();
        } else {
            plain = (String.join("\n", increments.get(id)) + "\n").getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(plain);
        }
        return bytes.toByteArray();
    }

    private void download(HttpExchange exchange, String name) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(UPDATE_AUTH.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"updates\"");
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        if (downloadGate != null) {
            downloadGate.await(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        String[] parts = name.replace(".gz", "").split("-");
        byte[] data;
        synchronized (this) {
            data = corruptDownloads ? "not a gzip file".getBytes(StandardCharsets.UTF_8) : file(parts[0], Long.parseLong(parts[1]));
        }
        send(exchange, 200, "application/gzip", data);
    }

    /** Stores a chunk at its index; once all of a photo's chunks are there the photo is assembled. */
    private synchronized void upload(HttpExchange exchange, byte[] body) throws IOException {
        String flowId = exchange.getRequestHeaders().getFirst("flowid");
        String filename = exchange.getRequestHeaders().getFirst("filename");
        int number = Integer.parseInt(exchange.getRequestHeaders().getFirst("number"));
        int total = Integer.parseInt(exchange.getRequestHeaders().getFirst("total"));
        if (!flows.containsKey(flowId) || number == failChunkOnce) {
            failChunkOnce = -1;
            send(exchange, 500, "text/plain", new byte[0]);
            return;
        }
        TreeMap<Integer, byte[]> parts = chunks.computeIfAbsent(flowId, k -> new HashMap<>())
                .computeIfAbsent(filename, k -> new TreeMap<>());
        parts.put(number, body);
        receivedChunks.add(filename + "#" + number);
        if (parts.size() == total) {
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            for (byte[] part : parts.values()) {
                photo.write(part);
            }
            photos.computeIfAbsent(flowId, k -> new LinkedHashMap<>()).put(filename, photo.toByteArray());
            lockedProducts.add(String.format("%13s", exchange.getRequestHeaders().getFirst("ean")).replace(' ', '0'));
        }
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
