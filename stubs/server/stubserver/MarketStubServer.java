/*
 * Stand-in for the market servers that can't be had here: the aeeserver API
 * (http://market.example:7700/aeeserver/...), the hot-word config (appmarket.example:11001), the
 * WeChat bind QR (www.market.example) and the gift-pack pay URL (appmarket.example,
 * market.example). Not part of the app. It answers from one JSON data file (default
 * stubs/market-data.json) and serves the APKs, icons, screenshots and advert images that file
 * names, which it makes at start under /files/, and the ad app stand-in's slot images. Purchases
 * always answer unpaid; only appids a data file lists in accounts[].purchased count as bought.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MarketStubServer {

    public static final int[] DEFAULT_PORTS = {7700, 11001, 80};
    static final String FILES_URL = "http://market.example:7700/files/";
    static final String CHARGE_URL = "http://pay.example/weixin/Account/WatchPay?";

    /** Shape of the data file. */
    static class Data {
        int page_size = 15;
        Market market = new Market();
        List<String> hot_words = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<App> apps = new ArrayList<>();
        List<Advert> adverts = new ArrayList<>();
        Account new_account = new Account();
        List<Account> accounts = new ArrayList<>();
    }

    static class Market {
        String appid = "1000";
        String packagename = "com.jx.market";
        int version_code = 136;
        String version_name = "1.3.6";
        String desc = "";
        String update_level = "0";
    }

    static class Category {
        String id;
        String name;
        String icon = "#888888";
        int seq;
    }

    static class App {
        String appid;
        String packagename;
        String name;
        String icon = "#888888";
        String author = "";
        String desc = "";
        String version_name = "1.0";
        int version_code = 1;
        String price = "0";
        String category;
        int star;
        List<String> thumbs = new ArrayList<>();
    }

    static class Advert {
        String appid = "0";
        String adimg = "#888888";
        String type = "1";
        String url = "";
    }

    static class Account {
        String imei = "";
        String android_id = "";
        String userid = "";
        int watch_userid;
        String money = "0";
        String phone = "";
        String status = "0";
        String message = "";
        String regist_status = "0";
        List<String> purchased = new ArrayList<>();
    }

    /** A served file: bytes and content type. */
    static class Served {
        final byte[] bytes;
        final String type;

        Served(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Map<String, Served> files = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;
    boolean verbose;

    public MarketStubServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        makeFiles();
    }

    public static MarketStubServer start(Path dataFile) throws IOException {
        return start(dataFile, DEFAULT_PORTS);
    }

    public static MarketStubServer start(Path dataFile, int... ports) throws IOException {
        MarketStubServer server = new MarketStubServer(dataFile);
        server.listen(ports);
        return server;
    }

    void listen(int... ports) throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "market-stub");
            t.setDaemon(true);
            return t;
        });
        try {
            for (int port : ports) {
                HttpServer http = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
                http.createContext("/", this::handle);
                http.setExecutor(executor);
                http.start();
                servers.add(http);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        for (HttpServer http : servers) {
            http.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/market-data.json");
        int[] ports = DEFAULT_PORTS;
        if (args.length > 1) {
            String[] parts = args[1].split(",");
            ports = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                ports[i] = Integer.parseInt(parts[i].trim());
            }
        }
        MarketStubServer server = new MarketStubServer(dataFile);
        server.verbose = true;
        server.listen(ports);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("market stub server on 127.0.0.1 ports " + java.util.Arrays.toString(ports)
                + " with " + dataFile);
        new CountDownLatch(1).await();
    }

    // ---- files made at start ----

    private void makeFiles() throws IOException {
        System.setProperty("java.awt.headless", "true");
        Market m = data.market;
        files.put(apkPath(m.packagename, m.version_code),
                new Served(makeApk(m.packagename, m.version_code, m.version_name), "application/vnd.android.package-archive"));
        for (App app : data.apps) {
            files.put(apkPath(app.packagename, app.version_code),
                    new Served(makeApk(app.packagename, app.version_code, app.version_name), "application/vnd.android.package-archive"));
            files.put("icon/" + app.appid + ".png", new Served(makePng(app.icon, 72, 72), "image/png"));
            for (int i = 0; i < app.thumbs.size(); i++) {
                files.put("thumb/" + app.appid + "-" + i + ".png", new Served(makePng(app.thumbs.get(i), 160, 200), "image/png"));
            }
        }
        for (Category c : data.categories) {
            files.put("cat/" + c.id + ".png", new Served(makePng(c.icon, 48, 48), "image/png"));
        }
        for (int i = 0; i < data.adverts.size(); i++) {
            Advert a = data.adverts.get(i);
            files.put("adv/" + i + ".png", new Served(makePng(a.adimg, 320, 120), "image/png"));
            if (isLocalPage(a.url)) {
                String html = "<html><head><meta charset=\"utf-8\"><title>" + a.url + "</title></head><body><h1>"
                        + a.url + "</h1></body></html>";
                files.put(a.url, new Served(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
            }
        }
    }

    private static boolean isLocalPage(String url) {
        return url != null && !url.startsWith("http") && url.endsWith(".html");
    }

    static String apkPath(String pkg, int versionCode) {
        return "apk/" + pkg + "-" + versionCode + ".apk";
    }

    /** A tiny zip with stored entries and fixed times, so its bytes depend only on the arguments. */
    static byte[] makeApk(String pkg, int versionCode, String versionName) throws IOException {
        Random random = new Random(pkg.hashCode() * 31L + versionCode);
        byte[] payload = new byte[16384 + random.nextInt(32768)];
        random.nextBytes(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            String manifest = "package=" + pkg + "\nversionCode=" + versionCode + "\nversionName=" + versionName + "\n";
            storeEntry(zip, "AndroidManifest.txt", manifest.getBytes(StandardCharsets.UTF_8));
            storeEntry(zip, "assets/payload.bin", payload);
        }
        return out.toByteArray();
    }

    private static void storeEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCompressedSize(bytes.length);
        entry.setCrc(crc.getValue());
        entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    static byte[] makePng(String colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/market/game/getconfig")) {
                send(ex, 200, "text/plain; charset=utf-8", String.join(",", data.hot_words));
            } else if (path.equals("/market/regist/getQrCode")) {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(qrCode(query)));
            } else if (path.equals("/market/game/getpayurl")) {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(payUrl(query)));
            } else if (path.startsWith("/aeeserver/")) {
                JsonObject body = parseBody(raw);
                JsonObject reply = api(path.substring("/aeeserver/".length()), body);
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "no such action");
                } else {
                    send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply));
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        log(ex, code);
    }

    /** Serves a made file; honours "Range: bytes=N-", "bytes=N-M" and "bytes=-N". */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        Served file = files.get(name);
        if (file == null && name.matches("ad/\\w+\\.png")) {
            // the ad app stand-in (stubs/server/adapp) names ad/<slot code>.png for each slot
            file = new Served(makePng("#D0021B", 320, 120), "image/png");
        }
        if (file == null) {
            send(ex, 404, "text/plain; charset=utf-8", "no such file");
            return;
        }
        int total = file.bytes.length;
        int from = 0;
        int to = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).trim().split("-", -1);
            try {
                if (parts[0].isEmpty()) {
                    from = Math.max(0, total - Integer.parseInt(parts[1]));
                } else {
                    from = Integer.parseInt(parts[0]);
                    if (!parts[1].isEmpty()) {
                        to = Math.min(to, Integer.parseInt(parts[1]));
                    }
                }
                code = 206;
            } catch (NumberFormatException e) {
                from = 0;
                to = total - 1;
            }
            if (code == 206 && (from >= total || from > to)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, "text/plain; charset=utf-8", "range not satisfiable");
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", file.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (code == 206) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        int length = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file.bytes, from, length);
            }
        }
        log(ex, code);
    }

    private void log(HttpExchange ex, int code) {
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                    + ex.getRequestURI() + " -> " + code);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JsonObject parseBody(byte[] raw) {
        try {
            JsonElement element = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A field as text: "" when missing or null; arrays and objects as their JSON. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    /** The "base" object; also accepted when it arrives as JSON text. */
    private static JsonObject base(JsonObject body) {
        JsonElement e = body.get("base");
        if (e != null && e.isJsonObject()) {
            return e.getAsJsonObject();
        }
        if (e != null && e.isJsonPrimitive()) {
            return parseBody(e.getAsString().getBytes(StandardCharsets.UTF_8));
        }
        return new JsonObject();
    }

    /** Builds a JSON object from key, value pairs; values are kept as given (String, Number, JsonElement). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else {
                o.addProperty((String) kv[i], v == null ? "" : v.toString());
            }
        }
        return o;
    }

    private static JsonObject fail(String status, String message) {
        return obj("status", status, "message", message);
    }

    // ---- API actions ----

    private synchronized JsonObject api(String action, JsonObject body) {
        JsonObject base = base(body);
        switch (action) {
            case "regist": return regist(base);
            case "login": return login(base);
            case "checkNewVersion": return checkNewVersion();
            case "checkUpgrade": return checkUpgrade(body);
            case "getCategory": return getCategory();
            case "getProductList": return productList(str(body, "cid"), str(body, "page"), str(body, "sort"), true);
            case "getProductDetail": return productDetail(str(body, "appid"));
            case "getMoney": {
                Account acc = account(body, base);
                return obj("status", "0", "message", "", "money", acc.money);
            }
            case "buyApp": return buy(account(body, base), str(body, "appid"));
            case "downloadReport": {
                App app = app(str(body, "appid"));
                return app == null ? fail("1", "应用不存在") : obj("status", "0", "message", "", "appid", app.appid);
            }
            case "v2/getcategorymenu": return categoryMenu();
            case "v2/getcustomapps": return productList(str(body, "cateid"), str(body, "page"), "0", false);
            case "v2/getadvlist": return advList();
            case "v2/getuser": return getUser(account(body, base), base);
            case "v2/checkbind": {
                Account acc = account(body, base);
                return obj("status", "0", "message", "", "phone", acc.phone.isEmpty() ? "NULL" : maskPhone(acc.phone));
            }
            case "v2/serchapp": return search(str(body, "keyword"));
            case "apiv2/getmoney": {
                Account acc = account(body, base);
                return obj("status", acc.status, "message", acc.message, "watch_userid", acc.watch_userid,
                        "money", acc.money, "chargeurl", CHARGE_URL);
            }
            case "apiv2/buyapp": return buy(account(body, base), str(body, "buyitem"));
            case "apiv2/checkbuy": {
                App app = app(str(body, "buyitem"));
                if (app == null) {
                    return obj("status", "1", "message", "应用不存在", "activate", 0, "result", 0);
                }
                int bought = account(body, base).purchased.contains(app.appid) ? 1 : 0;
                return obj("status", "0", "message", bought == 1 ? "已购买" : "未购买", "activate", bought, "result", bought);
            }
            case "apiv2/reportbuyinfo": {
                App app = app(str(body, "buyitem"));
                if (app != null && account(body, base).purchased.contains(app.appid)) {
                    return obj("status", "0", "message", "已购买");
                }
                return fail("1", "未找到支付记录");
            }
            default: return null;
        }
    }

    private App app(String appid) {
        for (App app : data.apps) {
            if (app.appid.equals(appid)) {
                return app;
            }
        }
        return null;
    }

    /** The device's account, keyed by IMEI, else Android id, else the device that sends neither. */
    private Account device(JsonObject base, boolean create) {
        String imei = str(base, "imei");
        String androidId = str(base, "android_id");
        for (Account acc : data.accounts) {
            if (!imei.isEmpty() ? imei.equals(acc.imei)
                    : !androidId.isEmpty() ? acc.imei.isEmpty() && androidId.equals(acc.android_id)
                    : acc.imei.isEmpty() && acc.android_id.isEmpty()) {
                return acc;
            }
        }
        if (!create) {
            return null;
        }
        Account t = data.new_account;
        Account acc = new Account();
        acc.imei = imei;
        acc.android_id = androidId;
        acc.money = t.money;
        acc.phone = t.phone;
        acc.status = t.status;
        acc.message = t.message;
        acc.regist_status = t.regist_status;
        acc.purchased = new ArrayList<>(t.purchased);
        acc.watch_userid = 30000;
        for (Account a : data.accounts) {
            acc.watch_userid = Math.max(acc.watch_userid, a.watch_userid);
        }
        acc.watch_userid++;
        data.accounts.add(acc);
        return acc;
    }

    /** The account named by "userid" (or base user_id), else the sending device's (made if new). */
    private Account account(JsonObject body, JsonObject base) {
        String uid = str(body, "userid");
        if (uid.isEmpty()) {
            uid = str(base, "user_id");
        }
        if (!uid.isEmpty()) {
            for (Account acc : data.accounts) {
                if (uid.equals(acc.userid)) {
                    return acc;
                }
            }
        }
        return device(base, true);
    }

    private JsonObject regist(JsonObject base) {
        Account acc = device(base, true);
        if (!"0".equals(acc.regist_status)) {
            return fail(acc.regist_status, "注册失败");
        }
        if (acc.userid.isEmpty()) {
            long next = 10000;
            for (Account a : data.accounts) {
                try {
                    next = Math.max(next, Long.parseLong(a.userid));
                } catch (NumberFormatException e) {
                    // not numeric: ignored
                }
            }
            acc.userid = String.valueOf(next + 1);
        }
        return obj("status", "0", "message", "", "userid", acc.userid);
    }

    private JsonObject login(JsonObject base) {
        String uid = str(base, "user_id");
        Account found = null;
        for (Account acc : data.accounts) {
            if (!uid.isEmpty() && uid.equals(acc.userid)) {
                found = acc;
            }
        }
        if (found == null) {
            found = device(base, false);
        }
        if (found == null || found.userid.isEmpty()) {
            return fail("1", "用户不存在");
        }
        if (!"0".equals(found.regist_status)) {
            return fail(found.regist_status, "登录失败");
        }
        return obj("status", "0", "message", "", "userid", found.userid);
    }

    private JsonObject checkNewVersion() {
        Market m = data.market;
        byte[] apk = files.get(apkPath(m.packagename, m.version_code)).bytes;
        JsonObject d = obj("appid", m.appid, "apk_url", FILES_URL + apkPath(m.packagename, m.version_code),
                "version_code", String.valueOf(m.version_code), "size", String.valueOf(apk.length),
                "version_name", m.version_name, "desc", m.desc, "update_level", m.update_level, "sha1", md5(apk));
        return obj("status", "0", "message", "OK", "data", d);
    }

    private JsonObject checkUpgrade(JsonObject body) {
        JsonArray list = new JsonArray();
        JsonElement installed = body.get("upgrade_list");
        if (installed != null && installed.isJsonPrimitive()) {
            installed = JsonParser.parseString(installed.getAsString());
        }
        if (installed != null && installed.isJsonArray()) {
            for (JsonElement e : installed.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    continue;
                }
                String pkg = str(e.getAsJsonObject(), "packagename");
                int have;
                try {
                    have = Integer.parseInt(str(e.getAsJsonObject(), "version_code"));
                } catch (NumberFormatException ex) {
                    continue;
                }
                for (App app : data.apps) {
                    if (app.packagename.equals(pkg) && app.version_code > have) {
                        byte[] apk = files.get(apkPath(app.packagename, app.version_code)).bytes;
                        list.add(obj("appid", app.appid, "packagename", app.packagename, "name", app.name,
                                "version_name", app.version_name, "version_code", app.version_code,
                                "download_url", FILES_URL + apkPath(app.packagename, app.version_code),
                                "icon_url", FILES_URL + "icon/" + app.appid + ".png", "size", apk.length));
                    }
                }
            }
        }
        return obj("status", "0", "message", "", "list", list);
    }

    private JsonObject getCategory() {
        JsonArray list = new JsonArray();
        for (Category c : data.categories) {
            list.add(obj("id", c.id, "column", "1", "name", c.name));
        }
        return obj("status", "0", "message", "", "list", list);
    }

    private JsonObject categoryMenu() {
        JsonArray list = new JsonArray();
        for (Category c : data.categories) {
            list.add(obj("id", c.id, "icon", FILES_URL + "cat/" + c.id + ".png", "name", c.name, "seq", String.valueOf(c.seq)));
        }
        return obj("status", "0", "message", "", "list", list);
    }

    private JsonObject listItem(App app) {
        return obj("appid", app.appid, "packagename", app.packagename, "icon_url", FILES_URL + "icon/" + app.appid + ".png",
                "name", app.name, "is_star", app.star, "price", app.price);
    }

    /** One page (0-based) of a category ("0" = all, only for getProductList); next_page 0 = last page. */
    private JsonObject productList(String cid, String pageText, String sort, boolean allowAll) {
        List<App> apps = new ArrayList<>();
        boolean known = allowAll && ("0".equals(cid) || cid.isEmpty());
        for (Category c : data.categories) {
            known |= c.id.equals(cid);
        }
        if (!known) {
            return fail("1", "分类不存在");
        }
        for (App app : data.apps) {
            if ("0".equals(cid) || cid.isEmpty() || cid.equals(app.category)) {
                apps.add(app);
            }
        }
        if ("1".equals(sort)) {
            apps.sort((a, b) -> Long.compare(Long.parseLong(b.appid), Long.parseLong(a.appid)));
        }
        int page;
        try {
            page = Math.max(0, Integer.parseInt(pageText));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int size = Math.max(1, data.page_size);
        JsonArray list = new JsonArray();
        for (int i = page * size; i < Math.min(apps.size(), (page + 1) * size); i++) {
            list.add(listItem(apps.get(i)));
        }
        int next = (page + 1) * size < apps.size() ? page + 1 : 0;
        return obj("status", "0", "message", "", "next_page", next, "list", list);
    }

    private JsonObject productDetail(String appid) {
        App app = app(appid);
        if (app == null) {
            return fail("1", "应用不存在");
        }
        byte[] apk = files.get(apkPath(app.packagename, app.version_code)).bytes;
        JsonArray thumbs = new JsonArray();
        for (int i = 0; i < app.thumbs.size(); i++) {
            thumbs.add(FILES_URL + "thumb/" + app.appid + "-" + i + ".png");
        }
        return obj("status", "0", "message", "", "appid", app.appid, "packagename", app.packagename,
                "icon_url", FILES_URL + "icon/" + app.appid + ".png", "name", app.name, "author", app.author,
                "size", String.valueOf(apk.length), "desc", app.desc, "version_name", app.version_name,
                "version_code", String.valueOf(app.version_code),
                "download_url", FILES_URL + apkPath(app.packagename, app.version_code),
                "thumbs", thumbs.toString(), "price", app.price, "filemd5", md5(apk));
    }

    private JsonObject advList() {
        JsonArray list = new JsonArray();
        for (int i = 0; i < data.adverts.size(); i++) {
            Advert a = data.adverts.get(i);
            list.add(obj("appid", a.appid, "adimg", FILES_URL + "adv/" + i + ".png", "type", a.type,
                    "url", isLocalPage(a.url) ? FILES_URL + a.url : a.url));
        }
        return obj("status", "0", "message", "", "list", list);
    }

    private JsonObject getUser(Account acc, JsonObject base) {
        return obj("status", "0", "message", "", "userid", acc.userid, "money", acc.money,
                "phone", acc.phone.isEmpty() ? "未绑定" : "已绑定", "androidid", str(base, "android_id"),
                "company", str(base, "company"), "imsi", str(base, "imsi"), "model", str(base, "model"),
                "ver", str(base, "version"));
    }

    private JsonObject search(String keyword) {
        if (keyword.isEmpty()) {
            return fail("1", "关键字为空");
        }
        String key = keyword.toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (App app : data.apps) {
            if (app.name.toLowerCase(Locale.ROOT).contains(key)) {
                list.add(listItem(app));
            }
        }
        return obj("status", "0", "message", "", "list", list);
    }

    /** Never charges: "0" only for a free app or one the data file lists as purchased. */
    private JsonObject buy(Account acc, String appid) {
        App app = app(appid);
        if (app == null) {
            return fail("1", "应用不存在");
        }
        if ("0".equals(app.price)) {
            return obj("status", "0", "message", "免费应用");
        }
        if (acc.purchased.contains(app.appid)) {
            return obj("status", "0", "message", "已购买");
        }
        return fail("2", "余额不足，请先充值");
    }

    private static String maskPhone(String phone) {
        return phone.length() < 8 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private synchronized JsonObject qrCode(Map<String, String> query) {
        String uid = query.getOrDefault("userid", "").trim();
        if (uid.isEmpty()) {
            return obj("status", 1, "msg", "userid missing");
        }
        long expires = System.currentTimeMillis() / 1000 + 1800;
        String url = "http://www.market.example/market/regist/bind?userid=" + URLEncoder.encode(uid, StandardCharsets.UTF_8);
        return obj("status", 0, "msg", gson.toJson(obj("expire_seconds", expires, "url", url)));
    }

    private synchronized JsonObject payUrl(Map<String, String> query) {
        String item = query.getOrDefault("cpparam", "");
        Account acc = null;
        for (Account a : data.accounts) {
            if (!query.getOrDefault("uid", "").isEmpty() && query.get("uid").equals(a.userid)) {
                acc = a;
            }
        }
        if (acc == null) {
            acc = device(obj("imei", query.getOrDefault("imei", "")), false);
        }
        if (acc != null && acc.purchased.contains(item)) {
            return obj("ret", 1, "msg", "已购买", "cpparam", item);
        }
        StringBuilder url = new StringBuilder(CHARGE_URL);
        String separator = "";
        for (String key : new String[] {"money", "product", "cpparam", "uid", "watchuid"}) {
            url.append(separator).append(key).append('=')
                    .append(URLEncoder.encode(query.getOrDefault(key, ""), StandardCharsets.UTF_8));
            separator = "&";
        }
        return obj("ret", 0, "url", url.toString(), "cpparam", item);
    }
}
