/*
 * Replacement for the app's own server, which can't be had: a small working stand-in for
 * what ru.prirelix.api.* calls. Every API call is a POST answered with HTTP 200 and
 * {success, result, errors:[{error, alert}]}; a cookie (PRSID) keeps the session. The state
 * lives in memory (Data), seeded from stubs/data/seed.json; placeholder images, audio and
 * the agreement page come from stubs/data/ too (or the dir in -Dstubserver.data).
 *
 * Crash reports: POST /crash/report, any body, is kept (lastCrashReport()).
 * SMS and call codes are not sent: each is printed to System.out ("code for +7...: 1234").
 * Billing and Plus are a billing stand-in: each payment asked for stays pending; only a
 * test's own markPaid(phone) marks it paid.
 * need_premium, the one rule: without Plus a user is on the free plan, which holds at most
 * FREE_ALARMS (3) active alarms and only robots that are free or paid for; /alarm/create,
 * /alarm/update and /market/robots/set that would go past the free plan answer need_premium.
 * Links it hands out name the fixed host service.example (records: a relative "record/<id>.mp3"
 * that the app puts behind its own record hosts); it answers any Host header.
 * The API and crash reports (POST) are served over TLS only, on a second port, with the key in
 * the PKCS12 keystore that -Dstubserver.keystore names (password stubserver); plain HTTP serves
 * the files (GET) and refuses a POST with 403.
 */
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.Data.Alarm;
import stubserver.Data.Banner;
import stubserver.Data.Comment;
import stubserver.Data.Country;
import stubserver.Data.Lang;
import stubserver.Data.Payment;
import stubserver.Data.Phone;
import stubserver.Data.Price;
import stubserver.Data.Record;
import stubserver.Data.Robot;
import stubserver.Data.Sub;
import stubserver.Data.User;

public final class StubServer implements HttpHandler {

    static final String HOST = "service.example";
    static final int FREE_ALARMS = 3;
    /** A published record stays in casting ("new") until it has this many public votes. */
    static final int CASTING_VOTES = 2;
    static final String DT = "yyyy-MM-dd HH:mm:ss", DAY = "yyyy-MM-dd";
    static final String[] DAYS = {"su", "mo", "tu", "we", "th", "fr", "sa"};
    static final List<String> PRIRELIX = Arrays.asList("only_girl", "only_boy", "priority_girl", "priority_boy", "only_robot");
    static final List<String> CONFIG = Arrays.asList("birthday", "stats", "age", "name", "favorite", "avatar", "next_alarm", "follow", "city");
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY_MS = 24 * HOUR;

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final Data.Seed db;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, String> liveCodes = new HashMap<String, String>(), lastCodes = new HashMap<String, String>();
    private final List<Payment> payments = new ArrayList<Payment>();
    private final List<Sub> subs = new ArrayList<Sub>();
    private final List<String> feedback = new ArrayList<String>(), logs = new ArrayList<String>(), crashes = new ArrayList<String>();
    private final SecureRandom rnd = new SecureRandom();
    private int nextUser, nextAlarm = 1, nextPhone = 1, nextComment, nextPayment = 1;

    static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        int userId;
        String phone;
        boolean confirmed;
        String token;
    }

    /** An API call failed: answered as success=false with this error. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String alert) {
            super(alert);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ start, stop, test helpers

    public static StubServer start(String bindAddress, int port, int tlsPort) {
        try {
            return new StubServer(bindAddress, port, tlsPort);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? Integer.parseInt(args[2]) : 8443);
        System.out.println("stub server listening on port " + s.getPort() + ", TLS on " + s.https.getAddress().getPort());
    }

    private StubServer(String bindAddress, int port, int tlsPort) throws IOException, java.security.GeneralSecurityException {
        for (String f : new String[]{"seed.json", "avatar.png", "robot_icon.png", "robot_cover.png", "banner.png", "silence.mp3", "agreement.html"}) {
            files.put(f, load(f));
        }
        db = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(new String(files.get("seed.json"), UTF8), Data.Seed.class);
        Date now = new Date();
        for (User u : db.users) {
            nextUser = Math.max(nextUser, u.id + 1);
            addPhone(u, u.phone, true);
            for (Alarm a : u.alarms) {
                a.id = nextAlarm++;
                a.created = now;
            }
        }
        for (Record r : db.records) {
            r.datetime = new Date(now.getTime() - r.agoHours * HOUR);
            if (r.paid != null && r.payer == 0) r.payer = r.sleepy;
            for (Comment c : r.comments) seedComment(c, now);
        }
        nextComment++;
        http = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this);
        http.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore"))) {
            keys.load(in, "stubserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubserver".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(bindAddress, tlsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(pool);
        https.createContext("/", this);
        https.start();
    }

    private void seedComment(Comment c, Date now) {
        c.created = new Date(now.getTime() - c.agoHours * HOUR);
        nextComment = Math.max(nextComment, c.id);
        for (Comment reply : c.replies) seedComment(reply, now);
    }

    private static byte[] load(String name) throws IOException {
        String dir = System.getProperty("stubserver.data");
        File f = new File(dir != null ? dir : "stubs/data", name);
        if (f.isFile()) return Files.readAllBytes(f.toPath());
        InputStream in = StubServer.class.getResourceAsStream("/" + name);
        if (in == null) throw new IOException("stub server data file not found: " + f.getAbsolutePath());
        return readAll(in);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /** The last code sent by SMS or call to this phone (any format) or e-mail, or null. */
    public synchronized String lastCode(String phoneOrEmail) {
        return lastCodes.get(phoneOrEmail.contains("@") ? phoneOrEmail : phoneOrEmail.replaceAll("\\D", ""));
    }

    /** Marks every pending payment of the user with this phone paid; returns how many. */
    public synchronized int markPaid(String phone) {
        User u = byPhone(phone.replaceAll("\\D", ""));
        int n = 0;
        Date now = new Date();
        for (Payment p : payments) {
            if (p.paid || u == null || p.userId != u.id) continue;
            p.paid = true;
            n++;
            if ("robot".equals(p.kind)) {
                Date until = u.bought.get(p.robotId);
                u.bought.put(p.robotId, new Date(later(until, now).getTime() + periodMs(p.period)));
            } else if ("plus".equals(p.kind)) {
                u.plusUntil = new Date(later(u.plusUntil, now).getTime() + periodMs(p.period));
            } else {
                for (int id : p.records) record(id).paid.status = "paid";
            }
        }
        return n;
    }

    /** Push tokens the app saved through /auth/device/savetoken for the user with this phone. */
    public synchronized List<String> pushTokens(String phone) {
        return new ArrayList<String>(byPhone(phone.replaceAll("\\D", "")).tokens);
    }

    public synchronized String lastCrashReport() {
        return crashes.isEmpty() ? null : crashes.get(crashes.size() - 1);
    }

    /** Feedback texts sent through /support/feedback, oldest first. */
    public synchronized List<String> feedback() {
        return new ArrayList<String>(feedback);
    }

    /** Push tokens saved for the user with this phone, oldest first. */
    public synchronized List<String> tokens(String phone) {
        return new ArrayList<String>(byPhone(phone.replaceAll("\\D", "")).tokens);
    }

    /** Banner reactions of the user with this phone ("id:seen", "id:action_done", "id:closed"). */
    public synchronized List<String> bannerReactions(String phone) {
        return new ArrayList<String>(byPhone(phone.replaceAll("\\D", "")).bannerReactions);
    }

    /** Puts up one more splash banner (section "main", no target object) with this action, for everyone; returns its id. */
    public synchronized int addSplash(String action) {
        Banner b = new Banner();
        for (Banner o : db.banners) b.id = Math.max(b.id, o.id);
        b.id++;
        b.type = "splash";
        b.action = action;
        db.banners.add(b);
        return b.id;
    }

    /** The tutorials ("new", "old") the user with this phone has finished. */
    public synchronized List<String> tutorsShown(String phone) {
        User u = byPhone(phone.replaceAll("\\D", ""));
        List<String> l = new ArrayList<String>();
        if (u.tutorNewShown) l.add("new");
        if (u.tutorOldShown) l.add("old");
        return l;
    }

    /** Whether any session is signed in as the user with this phone. */
    public synchronized boolean signedIn(String phone) {
        User u = byPhone(phone.replaceAll("\\D", ""));
        for (Session s : sessions.values()) if (u != null && s.userId == u.id) return true;
        return false;
    }

    /** Lines sent through /log ("level code message"), oldest first. */
    public synchronized List<String> logs() {
        return new ArrayList<String>(logs);
    }

    /** Sets the modules /takeoff reports (e.g. "only_live", "only_live_allow_3g"). */
    public synchronized void setModules(String... modules) {
        db.modules = new ArrayList<String>(Arrays.asList(modules));
    }

    /** Gives the user with this phone a one-time alarm minutesFromNow minutes on (negative: it rang then, unanswered). */
    public synchronized void alarmAt(String phone, int minutesFromNow) {
        Date at = new Date(minute(new Date()).getTime() + minutesFromNow * MIN);
        Alarm a = new Alarm();
        a.id = nextAlarm++;
        a.date = fmt(at, DAY);
        a.time = fmt(at, "HH:mm:ss");
        a.created = new Date(at.getTime() - HOUR);
        byPhone(phone.replaceAll("\\D", "")).alarms.add(a);
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    serveGet(ex, path);
                }
                return;
            }
            if (!(ex instanceof HttpsExchange)) {
                send(ex, 403, "text/plain", "TLS only".getBytes(UTF8));
                return;
            }
            JsonObject answer;
            synchronized (this) {
                Session s = session(ex);
                try {
                    answer = o("success", true, "result", call(path, s, ex, body), "errors", new JsonArray());
                } catch (Fail f) {
                    answer = o("success", false, "result", new JsonObject(), "errors", arr(o("error", f.code, "alert", f.getMessage())));
                }
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    o("success", false, "result", new JsonObject(), "errors", arr(o("error", "unknown", "alert", "Ошибка сервера"))).toString().getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PRSID") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        Session s = new Session();
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", "PRSID=" + s.id + "; Path=/");
        return s;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || b.length == 0 ? -1 : b.length);
        if (!head && b.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(b);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static final Pattern AVATAR = Pattern.compile("/user/(\\d+)/avatar/(100|200)/?"),
            ROBOT_IMG = Pattern.compile("/market/robots/(icon|cover)/(\\d+)/?"),
            BANNER_IMG = Pattern.compile("/promo/banners/image/(\\d+)\\.png"),
            ROBOT_AUDIO = Pattern.compile("/media/robots/(\\d+)/(demo|audio|ringtone|content/(\\d+))\\.mp3"),
            RECORD_AUDIO = Pattern.compile("/record/(\\d+)\\.mp3"),
            PAY_PAGE = Pattern.compile("/billing/pay/(\\d+)/?");

    private void serveGet(HttpExchange ex, String path) throws IOException {
        Matcher m;
        byte[] b = null;
        String type = "image/png";
        if ((m = AVATAR.matcher(path)).matches()) {
            User u = user(Integer.parseInt(m.group(1)), false);
            if (u != null && u.avatar != null) {
                b = u.avatar;
                type = "image/jpeg";
            } else if (u != null) {
                b = files.get("avatar.png");
            }
        } else if ((m = ROBOT_IMG.matcher(path)).matches()) {
            if (robot(Integer.parseInt(m.group(2)), false) != null) b = files.get("robot_" + m.group(1) + ".png");
        } else if ((m = BANNER_IMG.matcher(path)).matches()) {
            if (banner(Integer.parseInt(m.group(1))) != null) b = files.get("banner.png");
        } else if ((m = ROBOT_AUDIO.matcher(path)).matches()) {
            Robot r = robot(Integer.parseInt(m.group(1)), false);
            int cid = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            if (r != null && (cid == 0 || (cid > r.id * 100 && cid <= r.id * 100 + r.contents))) b = files.get("silence.mp3");
            type = "audio/mpeg";
        } else if ((m = RECORD_AUDIO.matcher(path)).matches()) {
            if (record(Integer.parseInt(m.group(1)), false) != null) b = files.get("silence.mp3");
            type = "audio/mpeg";
        } else if (path.equals("/help_apps/agreement/") || path.equals("/help_apps/agreement")) {
            b = files.get("agreement.html");
            type = "text/html; charset=utf-8";
        } else if ((m = PAY_PAGE.matcher(path)).matches()) {
            Payment p = payment(Integer.parseInt(m.group(1)));
            if (p != null) b = ("<html><body><p>Платёж №" + p.id + ": " + p.amount + " " + db.currencyName + " — "
                    + (p.paid ? "оплачен" : "ожидает оплаты") + "</p></body></html>").getBytes(UTF8);
            type = "text/html; charset=utf-8";
        }
        if (b == null) send(ex, 404, "text/plain", "not found".getBytes(UTF8));
        else send(ex, 200, type, b);
    }

    // ------------------------------------------------------------------ request

    final class Req {
        final JsonObject p;
        final Session s;
        final HttpExchange ex;
        final Date now;

        Req(JsonObject p, Session s, HttpExchange ex) {
            this.p = p;
            this.s = s;
            this.ex = ex;
            Date n = str("now") == null ? null : parse(str("now"), DT);
            now = n != null ? n : new Date();
        }

        String str(String k) {
            JsonElement e = p.get(k);
            return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
        }

        int num(String k, int d) {
            try {
                return p.has(k) ? p.get(k).getAsInt() : d;
            } catch (RuntimeException e) {
                throw new Fail("wrong_params", "Неверный параметр " + k);
            }
        }

        boolean bool(String k, boolean d) {
            String v = str(k);
            return v == null ? d : "true".equals(v) || "1".equals(v);
        }

        /** A phone number param, digits only; a wrong one fails. */
        String phone(String k) {
            String d = str(k) == null ? "" : str(k).replaceAll("\\D", "");
            if (d.length() < 10 || d.length() > 15) throw new Fail("phone_wrong", "Неверный номер телефона");
            return d;
        }

        User me() {
            User u = user(s.userId, false);
            if (u == null) throw new Fail("no_auth", "Необходимо войти");
            return u;
        }

        User meOrNull() {
            return user(s.userId, false);
        }

        int limit(int d) {
            return Math.max(0, Math.min(num("limit", d), 200));
        }
    }

    private JsonElement call(String path, Session s, HttpExchange ex, byte[] body) {
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.equals("/crash/report")) {
            crashes.add(new String(body, UTF8));
            return o();
        }
        if (path.equals("/auth/avatar/upload")) {
            User me = new Req(new JsonObject(), s, ex).me();
            byte[] img = multipartPart(ex.getRequestHeaders().getFirst("Content-Type"), body, "image");
            if (img == null || img.length == 0) throw new Fail("image_missing", "Нет изображения");
            me.avatar = img;
            return o();
        }
        JsonObject p;
        try {
            JsonElement e = new JsonParser().parse(new String(body, UTF8));
            p = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            p = new JsonObject();
        }
        return api(path, new Req(p, s, ex));
    }

    private static byte[] multipartPart(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, Charset.forName("ISO-8859-1"));
        for (String part : all.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(Charset.forName("ISO-8859-1"));
        }
        return null;
    }

    // ------------------------------------------------------------------ API

    private JsonElement api(String path, Req q) {
        User me;
        switch (path) {
            // ---- sign-in, sign-up
            case "/auth/login/check":
                return o("allow", byPhone(q.str("login") == null ? "" : q.str("login").replaceAll("\\D", "")) != null);
            case "/auth/login/sendcode": {
                String ph = q.phone("login");
                q.s.phone = ph;
                q.s.confirmed = false;
                sendCode(ph, q.str("type"));
                return o();
            }
            case "/auth/login/confirm": {
                String ph = q.phone("login");
                String code = liveCodes.get(ph);
                if (code == null || !code.equals(q.str("code"))) throw new Fail("code_wrong", "Неверный код");
                liveCodes.remove(ph);
                q.s.phone = ph;
                q.s.confirmed = true;
                User u = byPhone(ph);
                return o("exists", u != null, "profile", u == null ? null : profile(u));
            }
            case "/auth/login": {
                User u = byPhone(q.str("login") == null ? "" : q.str("login").replaceAll("\\D", ""));
                if (u == null) throw new Fail("user_not_found", "Пользователь не найден");
                String pw = q.str("password");
                if (pw != null && pw.equals(u.restoreCode)) {
                    u.password = pw;
                    u.restoreCode = null;
                    u.newPwd = true;
                } else if (pw == null || !pw.equals(u.password)) {
                    throw new Fail("password_wrong", "Неверный пароль");
                }
                q.s.userId = u.id;
                return o("profile", profile(u), "is_new_pwd", u.newPwd);
            }
            case "/auth/password/restore": {
                String ph = q.phone("login");
                User u = byPhone(ph);
                if (u == null) throw new Fail("user_not_found", "Пользователь не найден");
                u.restoreCode = sendCode(ph, q.str("type"));
                return o();
            }
            case "/auth/email/sendcode": {
                q.me();
                String email = q.str("email");
                if (email == null || !email.contains("@")) throw new Fail("email_wrong", "Неверный e-mail");
                sendCode(email, "email");
                return o();
            }
            case "/auth/logout":
                sessions.remove(q.s.id);
                return o();
            case "/a/auth": {
                me = q.meOrNull();
                if (me == null || !me.developer) throw new Fail("no_access", "Нет доступа");
                User u = q.num("id", 0) > 0 ? user(q.num("id", 0), true) : byPhone(q.phone("phone"));
                if (u == null) throw new Fail("user_not_found", "Пользователь не найден");
                q.s.userId = u.id;
                return o("profile", profile(u));
            }
            case "/geography/location/geoip":
                return o("country", country(geoCountry()));
            case "/geography/location/phone":
                return o("suggest", suggest(q.str("phone") == null ? "" : q.str("phone").replaceAll("\\D", "")));
            case "/auth/profile/register": {
                if (q.s.phone == null || !q.s.confirmed) throw new Fail("phone_not_confirmed", "Подтвердите номер телефона кодом из СМС");
                if (empty(q.str("name"))) throw new Fail("name_empty", "Укажите свое имя");
                if (q.str("email") == null || !q.str("email").contains("@")) throw new Fail("email_wrong", "Укажите верный e-mail");
                if (empty(q.str("password"))) throw new Fail("password_empty", "Укажите пароль");
                User u = byPhone(q.s.phone);
                if (u == null) {
                    u = new User();
                    u.id = nextUser++;
                    u.phone = q.s.phone;
                    u.robotId = db.defaultRobot;
                    u.countryId = countryOf(u.phone).id;
                    addPhone(u, u.phone, true);
                    db.users.add(u);
                }
                updateProfile(u, q);
                q.s.userId = u.id;
                return profile(u);
            }
            case "/auth/profile/read":
                return profile(q.me());
            case "/auth/profile/update":
                updateProfile(q.me(), q);
                return o();
            case "/auth/device/savetoken":
                me = q.me();
                // An empty token: this device drops the token it saved in this session.
                if (empty(q.str("token")) && q.s.token != null) me.tokens.remove(q.s.token);
                if (empty(q.str("token"))) return o();
                if (!me.tokens.contains(q.str("token"))) me.tokens.add(q.str("token"));
                q.s.token = q.str("token");
                return o();
            case "/log":
                logs.add(q.str("level") + " " + q.str("code") + " " + q.str("message"));
                return o();
            case "/support/feedback": {
                if (empty(q.str("text"))) throw new Fail("text_empty", "Напишите сообщение");
                me = q.meOrNull();
                feedback.add((me == null ? "-" : "+" + me.phone) + " [" + q.num("subject", 0) + "] " + q.str("device") + ": " + q.str("text"));
                return o();
            }
            case "/langs/user/add":
            case "/langs/user/delete": {
                me = q.me();
                String alias = q.str("alias");
                if (lang(alias) == null) throw new Fail("lang_wrong", "Неизвестный язык");
                me.langs.remove(alias);
                if (path.endsWith("add")) me.langs.add(alias);
                return o();
            }
            case "/auth/private_config/list": {
                me = q.me();
                JsonObject c = new JsonObject();
                for (String k : CONFIG) c.addProperty(k, !Boolean.FALSE.equals(me.config.get(k)));
                return o("config", c);
            }
            case "/auth/private_config/set":
                me = q.me();
                if (!CONFIG.contains(q.str("param"))) throw new Fail("wrong_params", "Неизвестная настройка");
                me.config.put(q.str("param"), q.bool("value", true));
                return o();
            case "/takeoff":
                return takeoff(q, q.me());
            case "/client/main":
                me = q.me();
                me.mainUdid = udid(q);
                me.mainName = q.str("device_name") == null ? "" : q.str("device_name");
                return o();
            case "/client/transport":
                me = q.me();
                if (!"push".equals(q.str("robot")) && !"gsm".equals(q.str("robot"))) throw new Fail("wrong_params", "Неверный способ");
                me.transport = q.str("robot");
                return o();

            // ---- phones
            case "/auth/phone/list": {
                me = q.me();
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (Phone p : me.phones) {
                    l.add(o("id", p.id, "phone", p.phone, "is_confirmed", p.confirmed, "is_primary", p.id == me.primaryPhone,
                            "is_primary_paid", p.id == me.payPhone));
                }
                return o("phones", l);
            }
            case "/auth/phone/create": {
                me = q.me();
                String ph = q.phone("phone");
                Phone p = phoneByNumber(me, ph);
                if (p != null && p.confirmed) throw new Fail("phone_exists", "Этот номер уже добавлен");
                for (User u : db.users) {
                    Phone other = phoneByNumber(u, ph);
                    if (u != me && (ph.equals(u.phone) || other != null && other.confirmed)) throw new Fail("phone_taken", "Номер занят");
                }
                if (p == null) p = addPhone(me, ph, false);
                p.code = sendCode(ph, "sms");
                return o();
            }
            case "/auth/phone/confirm": {
                me = q.me();
                Phone p = phoneByNumber(me, q.phone("phone"));
                if (p == null) throw new Fail("phone_not_found", "Номер не найден");
                if (p.code == null || !p.code.equals(q.str("code"))) throw new Fail("code_wrong", "Неверный код");
                p.confirmed = true;
                p.code = null;
                return o();
            }
            case "/auth/phone/delete": {
                me = q.me();
                Phone p = phone(me, q.num("id", 0));
                if (p.id == me.primaryPhone || p.phone.equals(me.phone)) throw new Fail("phone_primary", "Нельзя удалить основной номер");
                me.phones.remove(p);
                if (me.payPhone == p.id) me.payPhone = me.primaryPhone;
                return o();
            }
            case "/auth/phone/primary": {
                me = q.me();
                Phone p = phone(me, q.num("id", 0));
                if (!p.confirmed) throw new Fail("phone_not_confirmed", "Номер не подтверждён");
                me.primaryPhone = p.id;
                return o();
            }

            // ---- alarms, sleepyheads, subscriptions
            case "/alarm/my": {
                me = q.me();
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (Alarm a : me.alarms) if (!q.bool("is_active", false) || a.isActive) l.add(alarm(a));
                return o("items", page(l, q.num("offset", 0), q.limit(50)));
            }
            case "/alarm/create":
            case "/alarm/update":
                return saveAlarm(q, q.me(), path.endsWith("create"));
            case "/alarm/delete":
                me = q.me();
                me.alarms.remove(alarm(me, q.num("id", 0)));
                return o();
            case "/alarm/enable":
            case "/alarm/disable": {
                me = q.me();
                Alarm a = alarm(me, q.num("id", 0));
                if (path.endsWith("enable") && !a.isActive) checkAlarmLimit(me, a, q.now);
                a.isActive = path.endsWith("enable");
                return o();
            }
            case "/alarm/callinfo": {
                Alarm a = alarm(q.me(), q.num("id", 0));
                return o("alarm_id", a.id, "is_called", a.calledDays.contains(fmt(q.now, DAY)));
            }
            case "/alarm/called": {
                me = q.me();
                alarm(me, q.num("id", 0)).calledDays.add(fmt(q.now, DAY));
                int rid = q.num("content_id", 0) / 100;
                if (rid > 0) me.contentCursor.put(rid, (me.contentCursor.containsKey(rid) ? me.contentCursor.get(rid) : 0) + 1);
                return o();
            }
            case "/alarm/next":
                return alarmNext(q, q.me());
            case "/alarm/live":
                return live(q, q.meOrNull());
            case "/alert/sleepyheads":
                return sleepyheads(q, q.meOrNull());
            case "/subscribe/create": {
                me = q.me();
                Date at = subTime(q);
                if (at.getTime() < minute(q.now).getTime()) throw new Fail("time_passed", "Это время уже прошло");
                if (!subscribed(me, at)) {
                    Sub sub = new Sub();
                    sub.userId = me.id;
                    sub.at = at;
                    sub.schema = q.str("schema");
                    subs.add(sub);
                }
                return o("time_left", (int) ((at.getTime() - q.now.getTime()) / 1000), "count", 1,
                        "items", arr(o("datetime", at, "is_subscribed", true)));
            }
            case "/subscribe/delete": {
                me = q.me();
                Date at = subTime(q);
                for (Iterator<Sub> it = subs.iterator(); it.hasNext(); ) {
                    Sub sub = it.next();
                    if (sub.userId == me.id && sub.at.equals(at)) {
                        it.remove();
                        return o();
                    }
                }
                throw new Fail("not_subscribed", "Вы не подписаны на это время");
            }
            case "/subscribe/live": {
                me = q.me();
                int[] c = liveCounts(me, q.now);
                return o("is_backup", c[0] + c[1] == 0);
            }
            case "/voip/zyngaya/caller": {
                me = q.me();
                Phone p = phone(me, me.primaryPhone);
                String hash = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
                return o("phone_id", p.id, "hash", hash);
            }

            // ---- records
            case "/records/list":
                return records(q, q.meOrNull());
            case "/records/read": {
                me = q.meOrNull();
                Record r = record(q.num("id", 0));
                if (!r.published && (me == null || !part(r, me.id))) throw new Fail("not_found", "Разговор не найден");
                if (r.published && (me == null || !part(r, me.id))) r.plays++;
                return o("item", rec(r, me));
            }
            case "/records/vote": {
                me = q.me();
                Record r = record(q.num("id", 0));
                int v = q.num("vote", 0);
                if (v > 5) throw new Fail("vote_wrong", "Оценка от 1 до 5");
                if ("private".equals(q.str("type"))) {
                    if (!part(r, me.id)) throw new Fail("not_participant", "Это не ваш разговор");
                    r.privateVotes.put(me.id, v > 0 ? v : -1);
                } else {
                    if (!r.published) throw new Fail("not_published", "Разговор не опубликован");
                    if (part(r, me.id)) throw new Fail("own_record", "Нельзя оценивать свой разговор");
                    if (v < 1) throw new Fail("vote_wrong", "Оценка от 1 до 5");
                    r.votes.put(me.id, v);
                }
                return o();
            }
            case "/records/delete": {
                me = q.me();
                Record r = record(q.num("id", 0));
                if (!part(r, me.id)) throw new Fail("not_participant", "Это не ваш разговор");
                r.hiddenFor.add(me.id);
                return o();
            }
            case "/records/favorite": {
                me = q.me();
                Record r = record(q.num("id", 0));
                r.favorites.remove(Integer.valueOf(me.id));
                if ("add".equals(q.str("action"))) r.favorites.add(me.id);
                else if (!"delete".equals(q.str("action"))) throw new Fail("wrong_params", "Неверное действие");
                return o();
            }
            case "/records/complaint": {
                me = q.me();
                Record r = record(q.num("id", 0));
                if (r.complaints.containsKey(me.id)) throw new Fail("complaint_exists", "Вы уже пожаловались");
                r.complaints.put(me.id, q.str("reason") == null ? "" : q.str("reason"));
                return o();
            }
            case "/records/request": {
                me = q.me();
                Record r = record(q.num("id", 0));
                if (!part(r, me.id)) throw new Fail("not_participant", "Это не ваш разговор");
                if (!"agree".equals(q.str("action"))) throw new Fail("wrong_params", "Неверное действие");
                if (!r.agreed.contains(me.id)) r.agreed.add(me.id);
                if (r.agreed.contains(r.sleepy) && r.agreed.contains(r.prirelix)) r.published = true;
                return o();
            }
            case "/records/request/count":
                return o("count", requestCount(q.me().id));
            case "/records/comment/list": {
                me = q.meOrNull();
                Record r = record(q.num("record_id", 0));
                List<Comment> l = new ArrayList<Comment>(r.comments);
                Collections.sort(l, (a, b) -> a.created.compareTo(b.created));
                if (!"asc".equals(q.str("direct"))) Collections.reverse(l);
                List<JsonObject> items = new ArrayList<JsonObject>();
                for (Comment c : page(l, q.num("offset", 0), q.limit(10))) items.add(comment(c));
                return o("count", l.size(), "items", items);
            }
            case "/records/comment/create": {
                me = q.me();
                Record r = record(q.num("record_id", 0));
                String text = q.str("content") == null ? "" : q.str("content").trim();
                if (text.isEmpty()) throw new Fail("content_empty", "Напишите комментарий");
                if (!r.published && !part(r, me.id)) throw new Fail("not_found", "Разговор не найден");
                Comment c = new Comment();
                c.id = nextComment++;
                c.user = me.id;
                c.content = text;
                c.created = new Date();
                r.comments.add(c);
                return comment(c);
            }

            // ---- billing (minutes)
            case "/billing/minutes/balance":
                return balance(q.me(), q.now);
            case "/billing/minutes/pay": {
                me = q.me();
                List<Record> due = unpaid(me, false);
                if (due.isEmpty()) throw new Fail("no_debt", "Нет неоплаченных разговоров");
                if (pending(me, "minutes", 0) != null) throw new Fail("payment_wait", "Платёж уже ожидает подтверждения");
                if (q.num("phone_id", 0) > 0) me.payPhone = phone(me, q.num("phone_id", 0)).id;
                double sum = 0;
                for (Record r : due) sum += r.paid.amount;
                Payment p = pay(me, "minutes", sum, null);
                for (Record r : due) p.records.add(r.id);
                return o();
            }
            case "/billing/minutes/get_state":
                me = q.me();
                return o("is_active", me.minutesActive, "debtor_state", debtorState(me, q.now));
            case "/billing/minutes/set_state":
                q.me().minutesActive = q.bool("is_active", true);
                return o();
            case "/billing/minutes/get_tutor":
                return tutor(q.me());
            case "/billing/minutes/set_tutor":
                me = q.me();
                if ("new".equals(q.str("tutor"))) me.tutorNewShown = true;
                else if ("old".equals(q.str("tutor"))) me.tutorOldShown = true;
                else throw new Fail("wrong_params", "Неверный параметр tutor");
                return tutor(me);
            case "/billing/minutes/free_talk": {
                me = q.me();
                Record last = null;
                for (Record r : db.records) if (r.sleepy == me.id && (last == null || r.datetime.after(last.datetime))) last = r;
                User w = last == null ? null : user(last.prirelix, false);
                return o("user", w == null ? null : o("id", w.id, "name", w.name, "avatar", avatarUrl(w.id, 200), "sex", w.sex));
            }
            case "/billing/minutes/abuse":
            case "/billing/minutes/abuse_reject": {
                me = q.me();
                Record r = record(q.num("record_id", 0));
                if (r.paid == null || r.payer != me.id || isPaid(r)) throw new Fail("not_payer", "Этот разговор не ждёт вашей оплаты");
                if (path.endsWith("abuse")) {
                    r.paid.abuseStatus = "abuse";
                    r.paid.cause = q.str("cause");
                } else {
                    if (!"abuse".equals(r.paid.abuseStatus) && !"wait".equals(r.paid.abuseStatus)) throw new Fail("no_abuse", "Жалобы нет");
                    r.paid.abuseStatus = "rejected_user";
                }
                return o();
            }

            // ---- robots and Plus
            case "/market/robots/list": {
                me = q.me();
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (Robot r : db.robots) if (!"set".equals(q.str("filter")) || r.id == me.robotId) l.add(robot(r, me, q.now));
                return o("count", l.size(), "items", page(l, q.num("offset", 0), q.limit(50)));
            }
            case "/market/robots/read":
                return o("item", robot(robot(q.num("id", 0), true), q.me(), q.now));
            case "/market/robots/pay": {
                me = q.me();
                Robot r = robot(q.num("robot_id", 0), true);
                Price price = r.price == null ? null : r.price.get(q.str("period"));
                if (price == null) throw new Fail("period_wrong", "Этот период недоступен");
                if (pending(me, "robot", r.id) != null) throw new Fail("payment_wait", "Платёж уже ожидает подтверждения");
                pay(me, "robot", price.value, q.str("period")).robotId = r.id;
                return o();
            }
            case "/market/robots/set": {
                me = q.me();
                Robot r = robot(q.num("robot_id", 0), true);
                if (!available(me, r, q.now)) throw new Fail("need_premium", "Этот робот доступен после оплаты или с подпиской Плюс");
                me.robotId = r.id;
                return o();
            }
            case "/market/robots/vote": {
                me = q.me();
                Robot r = robot(q.num("robot_id", 0), true);
                int v = q.num("vote", 0);
                if (v < 1 || v > 5) throw new Fail("vote_wrong", "Оценка от 1 до 5");
                if (!available(me, r, q.now)) throw new Fail("vote_denied", "Оценить можно доступного вам робота");
                r.votes.put(me.id, v);
                return o("rating", avg(r.votes.values()));
            }
            case "/market/robots/content": {
                me = q.me();
                Robot r = robot(q.num("robot_id", 0) > 0 ? q.num("robot_id", 0) : me.robotId, true);
                if (r.contents <= 0) throw new Fail("no_content", "У робота нет записей");
                int cid = q.num("content_id", 0);
                if (cid <= 0) {
                    // the next content stays the same until an alarm call reports it (/alarm/called)
                    int i = me.contentCursor.containsKey(r.id) ? me.contentCursor.get(r.id) : 0;
                    cid = r.id * 100 + i % r.contents + 1;
                } else if (cid <= r.id * 100 || cid > r.id * 100 + r.contents) {
                    throw new Fail("not_found", "Запись не найдена");
                }
                return o("id", cid, "robot_id", r.id, "link", media(r) + "content/" + cid + ".mp3");
            }
            case "/market/plus/state": {
                me = q.me();
                boolean on = plus(me, q.now);
                return o("is_enabled", on, "time_left", on ? (int) ((me.plusUntil.getTime() - q.now.getTime()) / 1000) : 0,
                        "is_trial_available", me.plusUntil == null, "is_trial", false);
            }
            case "/market/plus/prices": {
                JsonObject res = new JsonObject();
                for (Map.Entry<String, Price> e : db.plusPrices.entrySet()) res.add(e.getKey(), price(e.getValue()));
                return res;
            }
            case "/market/plus/pay": {
                me = q.me();
                Price price = db.plusPrices.get(q.str("method"));
                if (price == null || !"month".equals(q.str("period"))) throw new Fail("wrong_params", "Этот способ оплаты недоступен");
                Payment p = pending(me, "plus", 0);
                if (p == null) p = pay(me, "plus", price.value, "month");
                p.method = q.str("method");
                return o("pay_link", "http://" + HOST + "/billing/pay/" + p.id + "/");
            }

            // ---- social, top
            case "/social/follow/add":
            case "/social/follow/delete": {
                me = q.me();
                User u = user(q.num("user_id", 0), true);
                if (u.id == me.id) throw new Fail("wrong_params", "Нельзя подписаться на себя");
                boolean had = follows(me.id, u.id);
                for (Iterator<int[]> it = db.follows.iterator(); it.hasNext(); ) {
                    int[] f = it.next();
                    if (f[0] == me.id && f[1] == u.id) it.remove();
                }
                if (path.endsWith("add")) db.follows.add(new int[]{me.id, u.id});
                else if (!had) throw new Fail("not_following", "Вы не подписаны");
                return o();
            }
            case "/social/follow/list": {
                int uid = q.num("user_id", 0) > 0 ? user(q.num("user_id", 0), true).id : q.me().id;
                boolean he = !"him".equals(q.str("type"));
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (int[] f : db.follows) {
                    if ((he ? f[0] : f[1]) != uid) continue;
                    User u = user(he ? f[1] : f[0], false);
                    if (u != null) l.add(o("id", u.id, "name", u.name, "has_avatar", u.avatar != null));
                }
                return o("count", l.size(), "items", page(l, q.num("offset", 0), q.limit(20)));
            }
            case "/social/stats/get": {
                User u = q.num("user_id", 0) > 0 ? user(q.num("user_id", 0), true) : q.me();
                int duration = 0, wokenBy = 0, waked = 0, plays = 0;
                for (Record r : db.records) {
                    if (!part(r, u.id)) continue;
                    duration += r.duration;
                    if (r.sleepy == u.id) wokenBy++;
                    if (r.prirelix == u.id) waked++;
                    if (r.published) plays += r.plays;
                }
                return o("total_duration", duration, "total_woken_by", wokenBy, "total_waked", waked, "plays", plays, "gifts", 0);
            }
            case "/social/profile/read": {
                me = q.me();
                User u = q.num("id", 0) > 0 ? user(q.num("id", 0), true) : me;
                return o("id", u.id, "name", u.name, "has_avatar", u.avatar != null, "sex", u.sex, "age", age(u),
                        "country", country(countryById(u.countryId)), "is_follow", follows(me.id, u.id));
            }
            case "/top/position": {
                User u = q.num("user_id", 0) > 0 ? user(q.num("user_id", 0), true) : q.me();
                JsonObject res = new JsonObject();
                for (String per : new String[]{"day", "week", "month"}) {
                    int pos = 0;
                    List<Object[]> l = rank(new Date(q.now.getTime() - periodMs(per)), q.now);
                    for (int i = 0; i < l.size(); i++) if (((User) l.get(i)[0]).id == u.id) pos = i + 1;
                    res.addProperty(per, pos);
                }
                return res;
            }
            case "/top/list": {
                long len = periodMs(q.str("period"));
                List<JsonObject> l = topPeople(rank(new Date(len > 0 ? q.now.getTime() - len : 0), q.now));
                return o("count", l.size(), "items", page(l, q.num("offset", 0), q.limit(20)));
            }
            case "/top/winners": {
                long len = periodMs(q.str("period"));
                Date oldest = q.now;
                for (Record r : db.records) if (r.datetime.before(oldest)) oldest = r.datetime;
                List<List<JsonObject>> wins = new ArrayList<List<JsonObject>>();
                for (int k = 1; k <= 400 && len > 0 && q.now.getTime() - k * len > oldest.getTime(); k++) {
                    wins.add(topPeople(rank(new Date(q.now.getTime() - (k + 1) * len), new Date(q.now.getTime() - k * len))));
                }
                return o("count", wins.size(), "items", page(wins, q.num("offset", 0), q.limit(1)));
            }

            // ---- banners
            case "/promo/banners/list": {
                me = q.meOrNull();
                String type = q.str("type") == null ? "banner" : q.str("type");
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (Banner b : db.banners) if (b.type.equals(type) && !dismissed(me, b)) l.add(banner(b));
                return o("items", l);
            }
            case "/promo/banners/showed": {
                me = q.meOrNull();
                Banner b = banner(q.num("id", 0));
                if (b == null) throw new Fail("not_found", "Баннер не найден");
                String reaction = q.str("reaction");
                if (!Arrays.asList("seen", "closed", "action_done").contains(reaction)) throw new Fail("wrong_params", "Неверная реакция");
                if (me != null) me.bannerReactions.add(b.id + ":" + reaction);
                return o();
            }
            default:
                throw new Fail("not_found", "Неизвестный запрос " + path);
        }
    }

    // ------------------------------------------------------------------ users, profile

    private User byPhone(String digits) {
        for (User u : db.users) if (u.phone.equals(digits)) return u;
        return null;
    }

    private User user(int id, boolean required) {
        for (User u : db.users) if (u.id == id) return u;
        if (required) throw new Fail("user_not_found", "Пользователь не найден");
        return null;
    }

    private JsonObject profile(User u) {
        List<JsonObject> langs = new ArrayList<JsonObject>();
        for (String alias : u.langs) {
            Lang l = lang(alias);
            if (l != null) langs.add(o("alias", l.alias, "title", l.title));
        }
        return o("id", u.id, "name", u.name, "email", u.email, "phone", u.phone, "sex", u.sex, "birthday", u.birthday,
                "prirelix", u.prirelix, "is_subscription", u.isSubscription, "is_safety_alarm_ignore", u.isSafetyAlarmIgnore,
                "is_sms_me", u.isSmsMe, "langs", langs);
    }

    private void updateProfile(User u, Req q) {
        if (q.p.has("name")) {
            if (empty(q.str("name"))) throw new Fail("name_empty", "Укажите свое имя");
            u.name = q.str("name").trim();
        }
        if (q.p.has("email")) {
            if (q.str("email") == null || !q.str("email").contains("@")) throw new Fail("email_wrong", "Укажите верный e-mail");
            u.email = q.str("email").trim();
        }
        if (q.p.has("sex")) {
            int sex = q.num("sex", -1);
            if (sex < -1 || sex > 1) throw new Fail("sex_wrong", "Неверный пол");
            u.sex = sex;
        }
        if (q.p.has("birthday")) {
            String b = q.str("birthday");
            if (b == null || !b.matches("\\d{4}-\\d{2}-\\d{2}") || parse(b, DAY) == null) throw new Fail("birthday_wrong", "Неверная дата рождения");
            u.birthday = b;
        }
        if (q.p.has("prirelix")) {
            if (!PRIRELIX.contains(q.str("prirelix"))) throw new Fail("prirelix_wrong", "Неверный выбор будильщика");
            u.prirelix = q.str("prirelix");
        }
        if (!empty(q.str("password"))) {
            u.password = q.str("password");
            u.newPwd = false;
        }
        u.isSubscription = q.bool("is_subscription", u.isSubscription);
        u.isSafetyAlarmIgnore = q.bool("is_safety_alarm_ignore", u.isSafetyAlarmIgnore);
        u.isSmsMe = q.bool("is_sms_me", u.isSmsMe);
    }

    private String sendCode(String to, String via) {
        String code = String.format("%04d", rnd.nextInt(10000));
        liveCodes.put(to, code);
        lastCodes.put(to, code);
        System.out.println("code for " + (to.contains("@") ? to : "+" + to) + ": " + code + " (" + via + ")");
        return code;
    }

    private Phone addPhone(User u, String number, boolean main) {
        Phone p = new Phone();
        p.id = nextPhone++;
        p.phone = number;
        p.confirmed = main;
        u.phones.add(p);
        if (main) u.primaryPhone = u.payPhone = p.id;
        return p;
    }

    private static Phone phoneByNumber(User u, String number) {
        for (Phone p : u.phones) if (p.phone.equals(number)) return p;
        return null;
    }

    private static Phone phone(User u, int id) {
        for (Phone p : u.phones) if (p.id == id) return p;
        throw new Fail("phone_not_found", "Номер не найден");
    }

    private Lang lang(String alias) {
        for (Lang l : db.langs) if (l.alias.equals(alias)) return l;
        return null;
    }

    private static String udid(Req q) {
        String u = q.ex.getRequestHeaders().getFirst("X-UDID");
        return u == null ? "" : u;
    }

    private static int age(User u) {
        Date b = parse(u.birthday, DAY);
        if (b == null) return 0;
        Calendar c = Calendar.getInstance(), born = Calendar.getInstance();
        born.setTime(b);
        int years = c.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (c.get(Calendar.MONTH) * 32 + c.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.MONTH) * 32 + born.get(Calendar.DAY_OF_MONTH)) years--;
        return Math.max(0, years);
    }

    private static String avatarUrl(int id, int size) {
        return "http://" + HOST + "/user/" + id + "/avatar/" + size;
    }

    private boolean follows(int a, int b) {
        for (int[] f : db.follows) if (f[0] == a && f[1] == b) return true;
        return false;
    }

    // ------------------------------------------------------------------ countries

    private Country geoCountry() {
        for (Country c : db.countries) if (c.prefix.equalsIgnoreCase(db.geoip)) return c;
        return db.countries.get(0);
    }

    private Country countryById(int id) {
        for (Country c : db.countries) if (c.id == id) return c;
        return geoCountry();
    }

    private Country countryOf(String digits) {
        for (Country c : db.countries) if (digits.startsWith(c.phoneCode)) return c;
        return geoCountry();
    }

    private static JsonObject country(Country c) {
        return o("id", c.id, "title", c.title, "prefix", c.prefix, "phone_code", c.phoneCode);
    }

    /** The number in full international form: as typed, or fuller when typed the national way (trunk prefix, or no country code). */
    private List<JsonObject> suggest(String d) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (Country c : db.countries) if (d.startsWith(c.phoneCode) && d.length() == c.phoneCode.length() + c.digits) return Collections.singletonList(o("phone", "+" + d));
        for (Country c : db.countries) {
            if (c.trunk != null && d.startsWith(c.trunk) && d.length() == c.trunk.length() + c.digits) {
                l.add(o("phone", "+" + c.phoneCode + d.substring(c.trunk.length())));
                return l;
            }
        }
        Country g = geoCountry();
        if (d.length() == g.digits) l.add(o("phone", "+" + g.phoneCode + d));
        return l;
    }

    // ------------------------------------------------------------------ alarms

    private static JsonObject alarm(Alarm a) {
        return o("id", a.id, "date", a.date, "frequency", a.date == null ? a.frequency : null, "time", a.time,
                "safety_alarm", a.safetyAlarm, "is_active", a.isActive);
    }

    private static Alarm alarm(User u, int id) {
        for (Alarm a : u.alarms) if (a.id == id) return a;
        throw new Fail("not_found", "Будильник не найден");
    }

    private void checkAlarmLimit(User me, Alarm changed, Date now) {
        int active = 1;
        for (Alarm a : me.alarms) if (a != changed && a.isActive) active++;
        if (active > FREE_ALARMS && !plus(me, now)) {
            throw new Fail("need_premium", "Больше " + FREE_ALARMS + " будильников — с подпиской Плюс");
        }
    }

    private JsonElement saveAlarm(Req q, User me, boolean create) {
        Alarm a = create ? new Alarm() : alarm(me, q.num("id", 0));
        String t = q.str("time") == null ? "" : q.str("time");
        if (!t.matches("([01]?\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?")) throw new Fail("time_wrong", "Неверное время");
        String[] hm = t.split(":");
        String date = q.str("date");
        if (date != null && parse(date, DAY) == null) throw new Fail("date_wrong", "Неверная дата");
        List<String> freq = new ArrayList<String>();
        JsonElement f = q.p.get("frequency");
        if (date == null && f != null && f.isJsonArray()) {
            for (JsonElement e : f.getAsJsonArray()) {
                if (!Arrays.asList(DAYS).contains(e.getAsString())) throw new Fail("frequency_wrong", "Неверный день недели");
                if (!freq.contains(e.getAsString())) freq.add(e.getAsString());
            }
        }
        boolean active = q.bool("is_active", true);
        if (active) checkAlarmLimit(me, a, q.now);
        a.time = String.format("%02d:%s:00", Integer.parseInt(hm[0]), hm[1]);
        a.date = date;
        a.frequency = date == null ? freq : null;
        a.safetyAlarm = Math.max(0, q.num("safety_alarm", 0));
        a.isActive = active;
        a.created = new Date();
        if (create) {
            a.id = nextAlarm++;
            me.alarms.add(a);
        }
        return o("id", a.id);
    }

    /** The first time at or after from (and after the alarm was set) that this alarm rings, or null. */
    static Date next(Alarm a, Date from) {
        if (!a.isActive || a.time == null) return null;
        if (a.created != null && a.created.after(from)) from = a.created;
        if (a.date != null) {
            Date d = parse(a.date + " " + a.time, DT);
            return d != null && !d.before(from) ? d : null;
        }
        if (a.frequency == null) return null;
        String[] hm = a.time.split(":");
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 8; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            if (!c.getTime().before(from) && a.frequency.contains(DAYS[c.get(Calendar.DAY_OF_WEEK) - 1])) return c.getTime();
        }
        return null;
    }

    /** Whether waker may wake sleepy, by the sleepy's choice of who wakes them. */
    private static boolean canWake(User waker, User sleepy) {
        if (waker != null && waker.id == sleepy.id || "only_robot".equals(sleepy.prirelix)) return false;
        if (waker == null) return true;
        if ("only_girl".equals(sleepy.prirelix)) return waker.sex == 0;
        return !"only_boy".equals(sleepy.prirelix) || waker.sex == 1;
    }

    /** Upcoming minutes in [from, to) with the number of guys and girls to wake then. */
    private TreeMap<Long, int[]> slots(User me, Date from, Date to) {
        TreeMap<Long, int[]> m = new TreeMap<Long, int[]>();
        for (User u : db.users) {
            if (!canWake(me, u)) continue;
            for (Alarm a : u.alarms) {
                Date d = next(a, from);
                if (d == null || !d.before(to)) continue;
                int[] c = m.get(d.getTime());
                if (c == null) m.put(d.getTime(), c = new int[2]);
                c[u.sex == 0 ? 1 : 0]++;
            }
        }
        return m;
    }

    /** Guys and girls whose alarm rang in the last 10 minutes and who were not called yet. */
    private int[] liveCounts(User me, Date now) {
        int[] c = new int[2];
        for (User u : db.users) {
            if (!canWake(me, u)) continue;
            for (Alarm a : u.alarms) {
                Date d = next(a, new Date(now.getTime() - 10 * MIN));
                if (d != null && !d.after(now) && !a.calledDays.contains(fmt(d, DAY))) c[u.sex == 0 ? 1 : 0]++;
            }
        }
        return c;
    }

    private JsonElement live(Req q, User me) {
        int[] c = liveCounts(me, q.now);
        int n = c[0] + c[1];
        TreeMap<Long, int[]> next = slots(me, new Date(q.now.getTime() + 1000), new Date(q.now.getTime() + DAY_MS));
        JsonObject near = next.isEmpty() ? null : o("datetime", new Date(next.firstKey()),
                "time_left", (int) ((next.firstKey() - q.now.getTime()) / 1000));
        return o("count", n, "items", n > 0 ? arr(o("guys", c[0], "girls", c[1])) : new JsonArray(), "near_free", near);
    }

    private JsonElement sleepyheads(Req q, User me) {
        String filter = q.str("filter");
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (Map.Entry<Long, int[]> e : slots(me, q.now, new Date(q.now.getTime() + DAY_MS)).entrySet()) {
            Date at = new Date(e.getKey());
            int n = e.getValue()[0] + e.getValue()[1], count = 0;
            for (Sub s : subs) if (s.at.equals(at)) count++;
            boolean mine = subscribed(me, at);
            if ("free".equals(filter) && count > 0 || "my".equals(filter) && !mine) continue;
            l.add(o("datetime", at, "guys", e.getValue()[0], "girls", e.getValue()[1], "is_hot", e.getKey() - q.now.getTime() < 5 * MIN,
                    "subscribers_ratio", Math.min(100, count * 100 / n), "count_excess", Math.max(0, count - n), "subscribed", mine));
        }
        return o("sleepyheads", page(l, q.num("offset", 0), q.limit(50)));
    }

    private boolean subscribed(User me, Date at) {
        if (me != null) for (Sub s : subs) if (s.userId == me.id && s.at.equals(at)) return true;
        return false;
    }

    private static Date subTime(Req q) {
        Date at = q.str("datetime") == null ? null : parse(q.str("datetime"), DT);
        if (at == null) throw new Fail("wrong_params", "Неверное время");
        return minute(at);
    }

    private JsonElement alarmNext(Req q, User me) {
        User u = q.num("user_id", 0) > 0 ? user(q.num("user_id", 0), true) : me;
        Date best = null;
        Alarm found = null;
        for (Alarm a : u.alarms) {
            Date d = next(a, q.now);
            if (d != null && (best == null || d.before(best))) {
                best = d;
                found = a;
            }
        }
        if (found == null) return o();
        int sleepy = 0;
        for (User x : db.users) for (Alarm a : x.alarms) if (best.equals(next(a, q.now))) sleepy++;
        return o("alarm", o("id", found.id, "datetime", best, "diff", (int) ((best.getTime() - q.now.getTime()) / 1000),
                "is_subscribed", subscribed(me, best), "sleepyheads", sleepy));
    }

    private JsonElement takeoff(Req q, User me) {
        JsonObject missed = null;
        Robot r = robot(me.robotId, false);
        if ("push".equals(me.transport) && r != null && r.contents > 0) {
            for (Alarm a : me.alarms) {
                Date d = next(a, new Date(q.now.getTime() - HOUR));
                if (d != null && d.before(q.now) && !a.calledDays.contains(fmt(d, DAY))) {
                    int i = me.contentCursor.containsKey(r.id) ? me.contentCursor.get(r.id) : 0;
                    missed = o("robot_id", r.id, "content_id", r.id * 100 + i % r.contents + 1, "alarm_id", a.id);
                    break;
                }
            }
        }
        Banner splash = null;
        for (Banner b : db.banners) if (splash == null && "splash".equals(b.type) && !dismissed(me, b)) splash = b;
        return o("modules", db.modules, "is_main_client", me.mainUdid == null ? JsonNull.INSTANCE : me.mainUdid.equals(udid(q)),
                "main_client_name", me.mainName == null ? "" : me.mainName, "robot_transport", me.transport,
                "missed_alarm", missed, "splash", splash == null ? null : banner(splash));
    }

    private static boolean dismissed(User me, Banner b) {
        return me != null && (me.bannerReactions.contains(b.id + ":closed") || me.bannerReactions.contains(b.id + ":action_done"));
    }

    private Banner banner(int id) {
        for (Banner b : db.banners) if (b.id == id) return b;
        return null;
    }

    private static JsonObject banner(Banner b) {
        return o("id", b.id, "section", b.section, "image_url", "http://" + HOST + "/promo/banners/image/" + b.id + ".png",
                "url", b.url, "object_id", b.objectId, "action", b.action);
    }

    private JsonObject tutor(User me) {
        // Before the trial: the user has not been woken in a talk yet (the first one is free).
        boolean talked = false;
        for (Record r : db.records) talked |= r.sleepy == me.id;
        return o("is_show_old", me.tutorOld && !me.tutorOldShown, "is_show_new", !me.tutorOld && !me.tutorNewShown,
                "is_before_trial", !talked);
    }

    // ------------------------------------------------------------------ records

    private Record record(int id, boolean required) {
        for (Record r : db.records) if (r.id == id) return r;
        if (required) throw new Fail("not_found", "Разговор не найден");
        return null;
    }

    private Record record(int id) {
        return record(id, true);
    }

    private static boolean part(Record r, int uid) {
        return r.sleepy == uid || r.prirelix == uid;
    }

    private static boolean isPaid(Record r) {
        return r.paid == null || "paid".equals(r.paid.status) || "completed".equals(r.paid.status);
    }

    private static boolean inAbuse(Record r) {
        return Arrays.asList("abuse", "wait", "rejected", "completed").contains(r.paid.abuseStatus);
    }

    private static String requestType(Record r, int uid) {
        if (!part(r, uid) || r.hiddenFor.contains(uid)) return null;
        if (!r.privateVotes.containsKey(uid)) return "rating";
        if (!r.published && !r.agreed.isEmpty() && !r.agreed.contains(uid)) return "publish";
        return null;
    }

    private int requestCount(int uid) {
        int n = 0;
        for (Record r : db.records) if (requestType(r, uid) != null) n++;
        return n;
    }

    private static String publishStatus(Record r) {
        return r.published ? "published" : r.agreed.isEmpty() ? "new" : "request";
    }

    private static int commentCount(List<Comment> l) {
        int n = l.size();
        for (Comment c : l) n += commentCount(c.replies);
        return n;
    }

    private JsonObject person(int id) {
        User u = user(id, false);
        if (u == null) return null;
        return o("id", u.id, "name", u.name, "age", age(u), "region", u.region, "country_id", u.countryId,
                "country_prefix", countryById(u.countryId).prefix, "sex", u.sex);
    }

    private JsonObject rec(Record r, User me) {
        int uid = me == null ? 0 : me.id;
        boolean mine = part(r, uid);
        Integer vote = mine && !r.published ? r.privateVotes.get(uid) : r.votes.get(uid);
        JsonObject paid = r.paid == null || !mine ? null : o("status", r.paid.status, "abuse_status", r.paid.abuseStatus,
                "is_pay_two", r.paid.isPayTwo, "minutes", r.paid.minutes, "amount", r.paid.amount);
        return o("id", r.id, "audio", "record/" + r.id + ".mp3", "plays", r.plays, "comments", commentCount(r.comments),
                "datetime", r.datetime, "rating", avg(r.votes.values()), "vote", vote == null ? 0 : vote, "duration", r.duration,
                "complaint", r.complaints.containsKey(uid), "is_favorite", r.favorites.contains(uid), "publish_status", publishStatus(r),
                "request_type", requestType(r, uid), "sleepy", person(r.sleepy), "prirelix", person(r.prirelix), "paid", paid);
    }

    private JsonElement records(Req q, User me) {
        final int uid = me == null ? 0 : me.id;
        String type = q.str("type") == null ? "best" : q.str("type");
        if (me == null && !Arrays.asList("best", "new", "user").contains(type)) q.me();
        // The app sends its sort order and period with every list; they sort the best list only.
        boolean sorted = "best".equals(type);
        long span = sorted ? periodMs(q.str("period")) : 0;
        List<Record> l = new ArrayList<Record>();
        for (Record r : db.records) {
            if (r.hiddenFor.contains(uid) || span > 0 && r.datetime.getTime() < q.now.getTime() - span) continue;
            boolean casting = r.votes.size() < CASTING_VOTES;
            boolean ok;
            switch (type) {
                case "best": ok = r.published && !casting; break;
                case "new": ok = r.published && casting; break;
                case "favorite": ok = r.favorites.contains(uid); break;
                case "my": ok = part(r, uid); break;
                case "my_request": ok = requestType(r, uid) != null; break;
                case "notpaid": ok = r.payer == uid && !isPaid(r); break;
                case "user": ok = r.published && part(r, q.num("user_id", 0)); break;
                default: throw new Fail("wrong_params", "Неверный тип списка");
            }
            if (ok) l.add(r);
        }
        String order = !sorted ? "public_date" : q.str("order") != null ? q.str("order") : "average";
        Comparator<Record> by;
        if ("average".equals(order)) by = (a, b) -> Double.compare(avg(b.votes.values()), avg(a.votes.values()));
        else if ("plays".equals(order)) by = (a, b) -> b.plays - a.plays;
        else if ("comments".equals(order)) by = (a, b) -> commentCount(b.comments) - commentCount(a.comments);
        else by = (a, b) -> b.datetime.compareTo(a.datetime);
        if ("my_request".equals(type)) {
            final Comparator<Record> then = by;
            by = (a, b) -> {
                int c = requestType(b, uid).compareTo(requestType(a, uid));
                return c != 0 ? c : then.compare(a, b);
            };
        }
        Collections.sort(l, by);
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (Record r : page(l, q.num("offset", 0), q.limit(10))) items.add(rec(r, me));
        return o("count", l.size(), "items", items, "request_count", requestCount(uid));
    }

    private JsonObject comment(Comment c) {
        User u = user(c.user, false);
        List<JsonObject> replies = new ArrayList<JsonObject>();
        for (Comment r : c.replies) replies.add(comment(r));
        return o("id", c.id, "name", u == null ? "" : u.name, "sex", u == null ? -1 : u.sex, "has_avatar", u != null && u.avatar != null,
                "user_id", c.user, "content", c.content, "created", c.created, "sub_comments", replies);
    }

    /** People ranked by how many they woke in [from, to), then by their average mark. */
    private List<Object[]> rank(Date from, Date to) {
        Map<Integer, int[]> m = new HashMap<Integer, int[]>();
        for (Record r : db.records) {
            if (r.datetime.before(from) || !r.datetime.before(to)) continue;
            int[] c = m.get(r.prirelix);
            if (c == null) m.put(r.prirelix, c = new int[3]);
            c[0]++;
            Integer v = r.privateVotes.get(r.sleepy);
            if (v != null && v > 0) {
                c[1] += v;
                c[2]++;
            }
        }
        List<Object[]> l = new ArrayList<Object[]>();
        for (Map.Entry<Integer, int[]> e : m.entrySet()) {
            User u = user(e.getKey(), false);
            int[] c = e.getValue();
            if (u != null) l.add(new Object[]{u, c[0], c[2] == 0 ? 0f : Math.round(c[1] * 10f / c[2]) / 10f});
        }
        Collections.sort(l, (a, b) -> {
            int c = (Integer) b[1] - (Integer) a[1];
            if (c == 0) c = Float.compare((Float) b[2], (Float) a[2]);
            return c != 0 ? c : ((User) a[0]).id - ((User) b[0]).id;
        });
        return l;
    }

    private static List<JsonObject> topPeople(List<Object[]> ranked) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (Object[] e : ranked) {
            User u = (User) e[0];
            l.add(o("id", u.id, "name", u.name, "has_avatar", u.avatar != null, "position", l.size() + 1, "waked", e[1], "index", e[2]));
        }
        return l;
    }

    // ------------------------------------------------------------------ billing

    /** Records this user still has to pay for; unless all, without those under a complaint. */
    private List<Record> unpaid(User me, boolean all) {
        List<Record> l = new ArrayList<Record>();
        for (Record r : db.records) if (r.payer == me.id && !isPaid(r) && (all || !inAbuse(r))) l.add(r);
        return l;
    }

    private String debtorState(User me, Date now) {
        List<Record> due = unpaid(me, true);
        if (due.isEmpty()) return "no";
        for (Record r : due) if (now.getTime() - r.datetime.getTime() > 7 * DAY_MS) return "hard";
        return "soft";
    }

    private JsonElement balance(User me, Date now) {
        int minutes = 0, self = 0;
        double owes = 0;
        Date oldest = null;
        for (Record r : unpaid(me, false)) {
            minutes += r.paid.minutes;
            self += r.paid.isPayTwo ? (r.paid.minutes + 1) / 2 : r.paid.minutes;
            owes += r.paid.amount;
        }
        List<Record> all = unpaid(me, true);
        for (Record r : all) if (oldest == null || r.datetime.before(oldest)) oldest = r.datetime;
        Payment p = pending(me, "minutes", 0);
        JsonObject status = p != null ? o("alias", "wait", "title", "Ожидается оплата", "message", "Платёж №" + p.id + " ждёт подтверждения")
                : all.isEmpty() ? null : o("alias", "debt", "title", "Есть неоплаченные разговоры", "message", "Оплатите до " + fmt(new Date(oldest.getTime() + 7 * DAY_MS), DAY));
        return o("free_duration", db.freeDuration, "limit_paid_minutes", db.limitPaidMinutes, "minutes", minutes, "minutes_self", self,
                "payment_timeout", p == null ? null : db.paymentTimeout, "debt_count", all.size(), "cost_per_min", db.costPerMin,
                "owes_money", owes, "debtor_state", debtorState(me, now), "currency", db.currency, "currency_name", db.currencyName,
                "expiration_payment", oldest == null ? null : new Date(oldest.getTime() + 7 * DAY_MS), "payment_status", status);
    }

    private Payment pay(User me, String kind, double amount, String period) {
        Payment p = new Payment();
        p.id = nextPayment++;
        p.userId = me.id;
        p.kind = kind;
        p.amount = amount;
        p.period = period;
        p.created = new Date();
        payments.add(p);
        System.out.println("payment " + p.id + " (" + kind + ", " + amount + " " + db.currency + ") for +" + me.phone + ": pending");
        return p;
    }

    private Payment pending(User me, String kind, int robotId) {
        if (me != null) for (Payment p : payments) if (!p.paid && p.userId == me.id && p.kind.equals(kind) && p.robotId == robotId) return p;
        return null;
    }

    private Payment payment(int id) {
        for (Payment p : payments) if (p.id == id) return p;
        return null;
    }

    private static boolean plus(User u, Date now) {
        return u != null && u.plusUntil != null && u.plusUntil.after(now);
    }

    // ------------------------------------------------------------------ robots

    private Robot robot(int id, boolean required) {
        for (Robot r : db.robots) if (r.id == id) return r;
        if (required) throw new Fail("not_found", "Робот не найден");
        return null;
    }

    private static boolean free(Robot r) {
        return r.price == null || r.price.isEmpty();
    }

    private static Date boughtUntil(User u, Robot r, Date now) {
        Date d = u == null ? null : u.bought.get(r.id);
        return d != null && d.after(now) ? d : null;
    }

    private static boolean available(User u, Robot r, Date now) {
        return free(r) || boughtUntil(u, r, now) != null || plus(u, now);
    }

    private static String media(Robot r) {
        return "http://" + HOST + "/media/robots/" + r.id + "/";
    }

    private static JsonObject price(Price p) {
        return o("value", p.value, "price", p.price, "is_sale", p.isSale);
    }

    private JsonObject robot(Robot r, User u, Date now) {
        String img = "http://" + HOST + "/market/robots/";
        boolean avail = available(u, r, now);
        Date until = boughtUntil(u, r, now);
        JsonObject prices = null;
        if (!free(r)) {
            prices = new JsonObject();
            for (Map.Entry<String, Price> e : r.price.entrySet()) prices.add(e.getKey(), price(e.getValue()));
        }
        Payment p = pending(u, "robot", r.id);
        Integer vote = u == null ? null : r.votes.get(u.id);
        return o("id", r.id, "title", r.title, "desc", r.desc, "cover", img + "cover/" + r.id + "/", "icon", img + "icon/" + r.id + "/",
                "color", r.color, "author", r.author, "demo", media(r) + "demo.mp3", "slug", r.slug, "is_live_call", r.isLiveCall,
                "price", prices,
                "status", o("is_available", avail, "is_set", u != null && u.robotId == r.id,
                        "pay_method", free(r) ? "free" : until != null ? "paid" : avail ? "plus" : "none", "expire", until, "vote", vote == null ? 0 : vote),
                "payment_status", p == null ? null : o("alias", "wait", "title", "Ожидается оплата", "message", "Платёж №" + p.id + " ждёт подтверждения"),
                "is_can_vote", avail, "rating", avg(r.votes.values()),
                "call", o("audio", media(r) + "audio.mp3", "image", img + "cover/" + r.id + "/", "contact", r.title, "ringtone", media(r) + "ringtone.mp3"));
    }

    // ------------------------------------------------------------------ small helpers

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonArray arr(Object... items) {
        return (JsonArray) el(Arrays.asList(items));
    }

    static JsonElement el(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Date) return new JsonPrimitive(fmt((Date) v, DT));
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object x : (Iterable<?>) v) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static <T> List<T> page(List<T> l, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, l.size()));
        return new ArrayList<T>(l.subList(from, Math.min(l.size(), from + limit)));
    }

    static float avg(Iterable<Integer> votes) {
        int sum = 0, n = 0;
        for (int v : votes) {
            sum += v;
            n++;
        }
        return n == 0 ? 0f : Math.round(sum * 10f / n) / 10f;
    }

    static long periodMs(String period) {
        if ("day".equals(period)) return DAY_MS;
        if ("week".equals(period)) return 7 * DAY_MS;
        if ("month".equals(period)) return 30 * DAY_MS;
        if ("year".equals(period)) return 365 * DAY_MS;
        return 0;
    }

    static Date later(Date a, Date b) {
        return a != null && a.after(b) ? a : b;
    }

    static Date minute(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static String fmt(Date d, String f) {
        return new SimpleDateFormat(f).format(d);
    }

    static Date parse(String s, String f) {
        if (s == null) return null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(f);
            sdf.setLenient(false);
            return sdf.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
