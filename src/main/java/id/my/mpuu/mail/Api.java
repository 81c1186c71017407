/*
 * Keeps a list of saved mail accounts as a JSON array in one private preferences store, together
 * with the index of the active account, and sends blocking JSON HTTP calls to the mail server.
 * Every account accessor rereads and reparses the stored array through accounts(), which also
 * moves the older single-account keys into the list on first read. Calls that need a token take it
 * from one account object and pass it to request(). request() builds the URL from BASE, adds the
 * bearer header only when a token is given, and turns HTTP errors or an ok:false body into
 * exceptions carrying the server's error text.
 */
package id.my.mpuu.mail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klien tipis untuk API Mpuu Mail. Token per-alamat disimpan di
 * SharedPreferences — disalin ke Authorization: Bearer untuk endpoint yang
 * memang membutuhkannya. Token tidak pernah berpindah antar-alamat / menyertai
 * permintaan tanpa-token.
 */
public class Api {

    /** The system property mpuu.base points the app at another server, such as the stand-in in stubs/. */
    public static final String BASE = System.getProperty("mpuu.base", "https://mail.example");
    private static final String PREF = "mpuumail";

    /**
     * All state lives in this one private preferences file. PollService also stores its seen_ id
     * sets here, and removeAccount deletes them.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ===== Multi-akun =====

    /** Semua sesi akun tersimpan. Migrasi otomatis dari sesi tunggal lama (token/username/...). */
    public static List<JSONObject> accounts(Context c) {
        List<JSONObject> out = new ArrayList<>();
        SharedPreferences p = prefs(c);
        String json = p.getString("accounts", null);
        if (json != null) {
            // Entries that are not objects become null through optJSONObject. A corrupt stored
            // string leaves the list empty, which lets the migration below run.
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) out.add(arr.optJSONObject(i));
            } catch (Exception ignored) {}
        }
        // Migrasi dari skema lama satu akun (nama pref token/username/domain/address/lifetime).
        if (out.isEmpty() && p.getString("token", null) != null) {
            // Runs only when the list is empty and the legacy token key exists. The migrated
            // account is written back with active index 0 and the legacy keys are removed, so this
            // block does not repeat, not even once the list is empty again.
            try {
                JSONObject acc = new JSONObject();
                acc.put("username", p.getString("username", ""));
                acc.put("domain", p.getString("domain", "mail.example"));
                acc.put("address", p.getString("address", ""));
                acc.put("token", p.getString("token", ""));
                acc.put("lifetime", p.getString("lifetime", ""));
                out.add(acc);
                simpanAccounts(c, out, 0);
                p.edit().remove("token").remove("username").remove("domain").remove("address").remove("lifetime").apply();
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Writes the whole list and the active index in one apply(), so both change together. apply()
     * persists asynchronously.
     */
    private static void simpanAccounts(Context c, List<JSONObject> list, int active) {
        JSONArray arr = new JSONArray();
        for (JSONObject o : list) arr.put(o);
        prefs(c).edit().putString("accounts", arr.toString()).putInt("active_account", active).apply();
    }

    public static int activeIndex(Context c) {
        List<JSONObject> list = accounts(c);
        int i = prefs(c).getInt("active_account", 0);
        // A stored index outside the current list falls back to 0; for example, index 3 with two
        // accounts returns 0. An empty list also yields 0, so callers must check for emptiness
        // first, as activeAccount does.
        return (i >= 0 && i < list.size()) ? i : 0;
    }

    public static JSONObject activeAccount(Context c) {
        List<JSONObject> list = accounts(c);
        // Returns null when no account is saved, and isLoggedIn relies on this.
        if (list.isEmpty()) return null;
        return list.get(activeIndex(c));
    }

    public static boolean isLoggedIn(Context c) {
        return activeAccount(c) != null;
    }

    /** Tambah sesi baru ke daftar (atau perbarui kalau alamat yang sama sudah ada). */
    public static void saveSession(Context c, JSONObject session) {
        List<JSONObject> list = accounts(c);
        String addr = session.optString("address");
        int existing = -1;
        // Matches on address only. If several entries share an address, the last one wins because
        // the loop keeps scanning.
        for (int i = 0; i < list.size(); i++) {
            if (addr.equals(list.get(i).optString("address"))) existing = i;
        }
        // Only these five fields are copied, so any other key in the session object is dropped.
        // Missing fields become empty strings through optString.
        JSONObject acc = new JSONObject();
        try {
            acc.put("username", session.optString("username"));
            acc.put("domain", session.optString("domain", "mail.example"));
            acc.put("address", addr);
            acc.put("token", session.optString("token"));
            acc.put("lifetime", session.optString("lifetime"));
        } catch (Exception ignored) {}
        int newIndex;
        // An update keeps its position: re-saving the address at index 1 of three accounts
        // replaces index 1 and makes it active. A new address on a list of three is appended at
        // index 3 and becomes active.
        if (existing >= 0) {
            list.set(existing, acc);
            newIndex = existing;
        } else {
            list.add(acc);
            newIndex = list.size() - 1;
        }
        simpanAccounts(c, list, newIndex);
    }

    public static void setActive(Context c, int index) {
        // The index is stored as given. activeIndex falls back to 0 when it lies outside the list.
        prefs(c).edit().putInt("active_account", index).apply();
    }

    /** Hapus sesi akun dari daftar di perangkat. */
    public static void removeAccount(Context c, int index) {
        List<JSONObject> list = accounts(c);
        if (index < 0 || index >= list.size()) return;
        String addr = list.get(index).optString("address");
        list.remove(index);
        // activeIndex rereads the stored list, which still holds the removed entry, so its result
        // moves down one when an earlier entry goes, and is clamped against the shorter list.
        // Example: with three accounts, active 1, removing index 0 gives 0, the same account.
        int newActive = activeIndex(c);
        if (index < newActive) newActive--;
        if (newActive >= list.size()) newActive = Math.max(0, list.size() - 1);
        simpanAccounts(c, list, newActive);
        // Dropping the seen set makes the address count as a first run again if it is added back,
        // so its existing mail raises no notifications.
        prefs(c).edit().remove("seen_" + addr).apply();
    }

    public static String address(Context c) {
        JSONObject a = activeAccount(c);
        return a == null ? "" : a.optString("address");
    }

    private static String messagesPath(JSONObject acc) throws Exception {
        // Username and domain are URL-encoded, so characters such as @ or spaces cannot break the
        // path or the query.
        return "/api/addresses/" + URLEncoder.encode(acc.optString("username"), "UTF-8")
                + "/messages?domain=" + URLEncoder.encode(acc.optString("domain", "mail.example"), "UTF-8");
    }

    // ---- panggilan API tanpa-token ----

    public static JSONObject domains() throws Exception {
        // No token is passed, so this request carries no Authorization header.
        return request("GET", "/api/domains", null, null);
    }

    /** Login lewat kredensial; domain hanya dikirim bila diisi. */
    public static JSONObject login(String username, String domain, String password) throws Exception {
        JSONObject b = new JSONObject();
        b.put("username", username);
        if (domain != null && !domain.isEmpty()) b.put("domain", domain);
        b.put("password", password);
        return request("POST", "/api/login", b, null);
    }

    public static JSONObject create(String username, String domain, String password, String lifetime) throws Exception {
        JSONObject b = new JSONObject();
        // A null or empty username or domain is left out of the body. Password and lifetime are
        // always added.
        if (username != null && !username.isEmpty()) b.put("username", username);
        if (domain != null && !domain.isEmpty()) b.put("domain", domain);
        b.put("password", password);
        b.put("lifetime", lifetime);
        return request("POST", "/api/addresses", b, null);
    }

    // ---- panggilan API ber-token ----

    public static JSONObject inbox(Context c) throws Exception {
        JSONObject acc = activeAccount(c);
        // Uses the active account's token. activeAccount returns null when nothing is saved, so
        // callers must check isLoggedIn first.
        return request("GET", messagesPath(acc), null, acc.optString("token"));
    }

    /** Inbox satu akun tertentu (dipakai PollService untuk semua akun tersimpan). */
    public static JSONObject inboxAkun(JSONObject acc) throws Exception {
        return request("GET", messagesPath(acc), null, acc.optString("token"));
    }

    public static JSONObject message(Context c, String id) throws Exception {
        JSONObject acc = activeAccount(c);
        String u = URLEncoder.encode(acc.optString("username"), "UTF-8");
        String d = URLEncoder.encode(acc.optString("domain", "mail.example"), "UTF-8");
        // The message id is encoded as its own path segment and the domain goes in the query, the
        // same layout as messagesPath.
        return request("GET", "/api/addresses/" + u + "/messages/" + URLEncoder.encode(id, "UTF-8") + "?domain=" + d, null, acc.optString("token"));
    }

    public static JSONObject deleteMessage(Context c, String id) throws Exception {
        JSONObject acc = activeAccount(c);
        String u = URLEncoder.encode(acc.optString("username"), "UTF-8");
        String d = URLEncoder.encode(acc.optString("domain", "mail.example"), "UTF-8");
        // Same URL as message(), sent with DELETE.
        return request("DELETE", "/api/addresses/" + u + "/messages/" + URLEncoder.encode(id, "UTF-8") + "?domain=" + d, null, acc.optString("token"));
    }

    /** Satu panggilan JSON. bearer != null → Authorization: Bearer <bearer>. Panggilan blocking; harus dijalankan di background thread. */
    public static JSONObject request(String method, String path, JSONObject body, String bearer) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        // The header is added only when a token is passed, so the token-free calls above never
        // send one.
        if (bearer != null) con.setRequestProperty("Authorization", "Bearer " + bearer);
        if (body != null) {
            // setDoOutput makes this a request with a body. The stream is closed before
            // getResponseCode, which sends the request.
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = con.getResponseCode();
        // Status 400 and above is read from the error stream, because getInputStream throws for
        // those codes.
        InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
        String text = readAll(is);
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            // A body that is not a JSON object, including an empty one, is reported with the
            // status code only.
            throw new Exception("Server menjawab tidak wajar (" + code + "). Coba lagi ya.");
        }
        // A missing ok field counts as success. ok:false fails even with a 2xx status, and the
        // server's error text becomes the exception message.
        if (code >= 400 || !json.optBoolean("ok", true)) {
            throw new Exception(json.optString("error", "Permintaan gagal (" + code + ")."));
        }
        return json;
    }

    private static String readAll(InputStream is) throws Exception {
        // A null stream, for example an error status without a body, reads as empty and then fails
        // JSON parsing in request().
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        // readLine drops line breaks, which does not change the meaning of JSON text.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
