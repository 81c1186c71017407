/*
 * Stand-in for the mail server that Api calls, for tests and local tries: the same JSON API on
 * 127.0.0.1 (the port of mpuu.base, else 8089), kept in memory: addresses with their passwords and
 * lifetimes, a token per sign-in, checked on every message call, and each address's messages.
 * POST /stub/incoming {to, sender, subject, text} stands in for the mail intake.
 */
package id.my.mpuu.mail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerMail {

    private static final String[] DOMAINS = {"mail.example", "surat.example"};
    /** A run of 4 to 8 digits that is not part of a longer number. */
    private static final Pattern OTP = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    private final HttpServer server;
    /** address -> account {username, domain, password, lifetime} */
    private final Map<String, JSONObject> akun = new HashMap<>();
    /** token -> address */
    private final Map<String, String> token = new HashMap<>();
    /** address -> messages by id, oldest first */
    private final Map<String, Map<String, JSONObject>> kotak = new HashMap<>();
    private int idBerikut = 1;

    /** A refusal: the status and the text for the user. */
    private static class Gagal extends Exception {
        final int code;
        Gagal(int code, String pesan) { super(pesan); this.code = code; }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Server tiruan berjalan di port " + mulai().server.getAddress().getPort());
    }

    /** Starts a fresh, empty server on the port of mpuu.base. */
    public static ServerMail mulai() throws IOException {
        return new ServerMail(URI.create(System.getProperty("mpuu.base", "http://127.0.0.1:8089")).getPort());
    }

    private ServerMail(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::layani);
        server.start();
    }

    public void berhenti() { server.stop(0); }

    private void layani(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            out = jawab(x);
            out.put("ok", true);
        } catch (Gagal g) {
            code = g.code;
            out = new JSONObject(Map.of("ok", false, "error", g.getMessage()));
        } catch (Exception e) {
            code = 400;
            out = new JSONObject(Map.of("ok", false, "error", "Permintaan tidak bisa dibaca."));
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    private JSONObject jawab(HttpExchange x) throws Exception {
        String metode = x.getRequestMethod();
        String rute = metode + " " + x.getRequestURI().getPath();
        String[] p = x.getRequestURI().getPath().split("/");
        if (rute.equals("GET /api/domains")) {
            return new JSONObject().put("domains", new JSONArray(DOMAINS));
        }
        if (rute.equals("POST /api/login")) {
            JSONObject b = badan(x);
            String alamat = b.optString("username") + "@" + b.optString("domain", DOMAINS[0]);
            JSONObject a = akun.get(alamat);
            if (b.optString("username").isEmpty() || b.optString("password").isEmpty()) {
                throw new Gagal(400, "Nama pengguna dan kata sandi wajib diisi.");
            }
            if (a == null || !a.getString("password").equals(b.getString("password"))) {
                throw new Gagal(401, "Alamat atau kata sandi salah.");
            }
            return sesi(alamat);
        }
        if (rute.equals("POST /api/addresses")) {
            JSONObject b = badan(x);
            String user = b.optString("username");
            if (user.isEmpty()) user = "pengguna" + (1000 + akun.size());
            String domain = b.optString("domain", DOMAINS[0]);
            if (!Arrays.asList(DOMAINS).contains(domain)) throw new Gagal(400, "Domain " + domain + " tidak dilayani.");
            if (b.optString("password").isEmpty()) throw new Gagal(400, "Kata sandi wajib diisi.");
            String alamat = user + "@" + domain;
            if (akun.containsKey(alamat)) throw new Gagal(409, "Alamat " + alamat + " sudah dipakai.");
            akun.put(alamat, new JSONObject().put("username", user).put("domain", domain)
                    .put("password", b.getString("password")).put("lifetime", b.optString("lifetime")));
            kotak.put(alamat, new LinkedHashMap<>());
            return sesi(alamat);
        }
        if (rute.equals("POST /stub/incoming")) {
            JSONObject b = badan(x);
            Map<String, JSONObject> k = kotak.get(b.optString("to"));
            if (k == null) throw new Gagal(404, "Alamat tidak dikenal.");
            String id = String.valueOf(idBerikut++);
            JSONObject m = new JSONObject().put("id", id).put("sender", b.optString("sender"))
                    .put("subject", b.optString("subject")).put("text", b.optString("text"));
            Matcher otp = OTP.matcher(m.getString("subject"));
            if (otp.find() || (otp = OTP.matcher(m.getString("text"))).find()) m.put("otp_code", otp.group());
            k.put(id, m);
            return new JSONObject().put("id", id);
        }
        // /api/addresses/{username}/messages[/{id}]?domain=D
        if (p.length < 5 || !p[1].equals("api") || !p[2].equals("addresses") || !p[4].equals("messages")) {
            throw new Gagal(404, "Tidak ditemukan.");
        }
        String query = x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery();
        String domain = DOMAINS[0];
        for (String kv : query.split("&")) {
            if (kv.startsWith("domain=")) domain = URLDecoder.decode(kv.substring(7), StandardCharsets.UTF_8);
        }
        String alamat = p[3] + "@" + domain;
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !alamat.equals(token.get(auth.substring(7)))) {
            throw new Gagal(401, "Token tidak berlaku untuk alamat ini.");
        }
        Map<String, JSONObject> k = kotak.get(alamat);
        if (p.length == 5 && metode.equals("GET")) {
            JSONArray daftar = new JSONArray();
            for (JSONObject m : k.values()) {
                JSONObject ringkas = new JSONObject(m.toString());
                ringkas.remove("text");
                daftar.put(ringkas);
            }
            return new JSONObject().put("messages", daftar);
        }
        JSONObject m = p.length == 6 ? k.get(p[5]) : null;
        if (m == null) throw new Gagal(404, "Pesan tidak ditemukan.");
        if (metode.equals("DELETE")) {
            k.remove(p[5]);
            return new JSONObject();
        }
        return new JSONObject(m.toString());
    }

    /** Issues a new token for the address and answers with its session. */
    private JSONObject sesi(String alamat) throws Exception {
        JSONObject a = akun.get(alamat);
        String t = UUID.randomUUID().toString();
        token.put(t, alamat);
        return new JSONObject().put("username", a.getString("username")).put("domain", a.getString("domain"))
                .put("address", alamat).put("token", t).put("lifetime", a.getString("lifetime"));
    }

    private static JSONObject badan(HttpExchange x) throws Exception {
        return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
}
