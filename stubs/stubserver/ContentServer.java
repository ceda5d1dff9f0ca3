/*
 * Stand-in for the remote content servers the app names (health articles, the daily picture zip, the praise
 * check, WeChat's OAuth endpoints, and plain files of the other hosts). Not part of the app: it runs beside it,
 * here on this machine, with stubs/hosts pointing those host names at 127.0.0.1 (-Djdk.net.hosts.file).
 * It serves from a data folder:
 *   health/*.json          one article each: {id, loreclass, title, keywords, description, message, img, time, ...}
 *   one/<yyyyMMdd>.txt     the day's quote (UTF-8; sent as GBK in the zip), one/<yyyyMMdd>.jpg|png its picture
 *   praise.txt             the body of checkPraise ("1" rate, "2" feedback); addPraise appends to praise.log
 *   weixin/<code>.json     a WeChat user ({nickname, headimgurl, sex}) that the auth code <code> logs in
 *   sms.log                written: each verification code getVerCode "texts", as "<phone> <code>"
 *   <host>/<path>          any other file, by host name and path
 * Usage: java -cp target/classes stubserver.ContentServer DATA_DIR [HTTP_PORT HTTPS_PORT]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    public static final int PAGE_SIZE = 10;
    private final File data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;

    public ContentServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        new ContentServer(new File(args[0])).start(httpPort, httpsPort);
        System.out.println("content server on " + httpPort + "/" + httpsPort + " from " + args[0]);
    }

    /** Starts both listeners; the certificate comes from the key store named by javax.net.ssl.trustStore. */
    public ContentServer start(int httpPort, int httpsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        String store = System.getProperty("javax.net.ssl.trustStore", "stubs/stub.jks");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body;
            if (path.endsWith("/getHealthListByLoreclass.action")) {
                body = gzip(page(articles(a -> String.valueOf(a.getIntValue("loreclass")).equals(q.get("loreclass"))), q).toString());
            } else if (path.endsWith("/getHealthListByKeyword.action")) {
                String k = q.getOrDefault("keyword", "");
                body = gzip(page(articles(a -> (" " + a.getString("keywords") + " ").contains(" " + k + " ")), q).toString());
            } else if (path.endsWith("/getHealthListByInputword.action")) {
                String w = q.getOrDefault("inputword", "");
                body = gzip(page(articles(a -> !w.isEmpty() && (String.valueOf(a.getString("title")).contains(w)
                        || String.valueOf(a.getString("description")).contains(w) || String.valueOf(a.getString("keywords")).contains(w))), q).toString());
            } else if (path.endsWith("/getHealthDetail.action")) {
                List<JSONObject> one = articles(a -> String.valueOf(a.getIntValue("id")).equals(q.get("id")));
                body = one.isEmpty() ? null : gzip(one.get(0).toString());
            } else if (path.endsWith("/checkPraise.action")) {
                body = read(new File(data, "praise.txt"));
            } else if (path.endsWith("/addPraise.action")) {
                Files.write(new File(data, "praise.log").toPath(), (q.get("packagename") + " " + q.get("channel") + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                body = "0".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/getServerTime.action")) {
                body = String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/getVerCode.action")) {
                body = verCode(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/sns/oauth2/access_token")) {
                body = accessToken(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/sns/userinfo")) {
                body = userInfo(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/\\d{8}\\.zip") && new File(data, "one/" + path.substring(1, 9) + ".txt").exists()) {
                body = dailyZip(path.substring(1, 9));
            } else {
                body = read(new File(new File(data, host), path));
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private interface Filter {
        boolean accept(JSONObject article);
    }

    /** The articles of health/ that pass the filter, newest id first. */
    private List<JSONObject> articles(Filter filter) throws IOException {
        List<JSONObject> list = new ArrayList<>();
        File[] files = new File(data, "health").listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                JSONObject a = JSON.parseObject(new String(read(f), StandardCharsets.UTF_8));
                if (filter.accept(a)) {
                    list.add(a);
                }
            }
        }
        list.sort((a, b) -> Integer.compare(b.getIntValue("id"), a.getIntValue("id")));
        return list;
    }

    /** Page pageNum (from 1) of PAGE_SIZE entries, without the article bodies. */
    private JSONArray page(List<JSONObject> list, Map<String, String> q) {
        int pageNum = Math.max(1, Integer.parseInt(q.getOrDefault("pageNum", "1")));
        JSONArray out = new JSONArray();
        for (int i = (pageNum - 1) * PAGE_SIZE; i < Math.min(list.size(), pageNum * PAGE_SIZE); i++) {
            JSONObject entry = (JSONObject) list.get(i).clone();
            entry.remove("message");
            out.add(entry);
        }
        return out;
    }

    private JSONObject accessToken(Map<String, String> q) throws IOException {
        String code = q.getOrDefault("code", "");
        // Only grant_type and the code's file are checked here, whereas WeChat's access_token call
        // also requires the app's appid and secret and refuses a code that was already used; this
        // one accepts the same code again and issues a new token each time.
        if (!"authorization_code".equals(q.get("grant_type")) || !code.matches("[\\w-]+")
                || !new File(data, "weixin/" + code + ".json").exists()) {
            return new JSONObject().fluentPut("errcode", 40029).fluentPut("errmsg", "invalid code");
        }
        String openid = "o" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens stay in this map for the life of the server even though the answer gives
        // expires_in 7200 like WeChat, whose tokens stop working after that many seconds.
        tokens.put(token, code);
        return new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200)
                .fluentPut("refresh_token", UUID.randomUUID().toString()).fluentPut("openid", openid).fluentPut("scope", "snsapi_userinfo");
    }

    private JSONObject userInfo(Map<String, String> q) throws IOException {
        String code = tokens.get(q.getOrDefault("access_token", ""));
        if (code == null) {
            return new JSONObject().fluentPut("errcode", 40001).fluentPut("errmsg", "invalid credential");
        }
        JSONObject user = JSON.parseObject(new String(read(new File(data, "weixin/" + code + ".json")), StandardCharsets.UTF_8));
        return user.fluentPut("openid", q.get("openid"));
    }

    /** Checks the signature md5(phone + time), "texts" a new four-digit code to the phone and answers it. */
    private JSONObject verCode(Map<String, String> q) throws Exception {
        String phone = q.getOrDefault("phone", "");
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((phone + q.get("time")).getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b & 0xff));
        }
        if (!phone.matches("1\\d{10}") || !md5.toString().equals(q.get("sign"))) {
            return new JSONObject().fluentPut("rCode", "-1");
        }
        String code = String.format("%04d", random.nextInt(10000));
        Files.write(new File(data, "sms.log").toPath(), (phone + " " + code + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new JSONObject().fluentPut("rCode", code);
    }

    /** The day's card: its quote as GBK text and its picture. */
    private byte[] dailyZip(String day) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(day + ".txt"));
            zip.write(new String(read(new File(data, "one/" + day + ".txt")), StandardCharsets.UTF_8).getBytes("GBK"));
            zip.closeEntry();
            for (String ext : new String[]{".jpg", ".png"}) {
                byte[] pic = read(new File(data, "one/" + day + ext));
                if (pic != null) {
                    zip.putNextEntry(new ZipEntry(day + ext));
                    zip.write(pic);
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private byte[] read(File f) throws IOException {
        if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) {
            return null;
        }
        return Files.readAllBytes(f.toPath());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
