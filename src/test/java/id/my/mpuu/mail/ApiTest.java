package id.my.mpuu.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that Api.request and the token calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * A test server of this test's own on Api.BASE: it records each call's Authorization header,
     * answers /gagal with ok:false and status 200, /aneh with a body that is not JSON, and all else
     * with ok:true.
     */
    private static HttpServer serverUji(Map<String, String> header) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(Api.BASE).getPort()), 0);
        s.createContext("/", x -> {
            String jalur = x.getRequestURI().getPath();
            header.put(x.getRequestMethod() + " " + jalur, String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
            byte[] b = (jalur.equals("/aneh") ? "<html>sibuk</html>"
                    : jalur.equals("/gagal") ? "{\"ok\":false,\"error\":\"Kuota habis.\"}" : "{\"ok\":true}")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    @Test
    public void bearerHanyaUntukPanggilanBerToken() throws Exception {
        Map<String, String> header = new ConcurrentHashMap<>();
        HttpServer s = serverUji(header);
        try {
            Api.saveSession(c, new JSONObject().put("username", "budi").put("domain", "surat.example")
                    .put("address", "budi@surat.example").put("token", "tok-budi"));
            Api.domains();
            Api.login("budi", "", "rahasia");
            Api.create("", null, "rahasia", "1d");
            Api.inbox(c);
            Api.message(c, "7");
            Api.deleteMessage(c, "7");
        } finally {
            s.stop(0);
        }
        assertEquals("null", header.get("GET /api/domains"));
        assertEquals("null", header.get("POST /api/login"));
        assertEquals("null", header.get("POST /api/addresses"));
        assertEquals("Bearer tok-budi", header.get("GET /api/addresses/budi/messages"));
        assertEquals("Bearer tok-budi", header.get("GET /api/addresses/budi/messages/7"));
        assertEquals("Bearer tok-budi", header.get("DELETE /api/addresses/budi/messages/7"));
    }

    private static void gagalDengan(String teks, String jalur) {
        try {
            Api.request("GET", jalur, null, null);
            fail("no exception for " + jalur);
        } catch (Exception e) {
            assertEquals(teks, e.getMessage());
        }
    }

    @Test
    public void jawabanGagalMembawaTeksServer() throws Exception {
        HttpServer s = serverUji(new ConcurrentHashMap<>());
        try {
            gagalDengan("Kuota habis.", "/gagal");
            gagalDengan("Server menjawab tidak wajar (200). Coba lagi ya.", "/aneh");
        } finally {
            s.stop(0);
        }
    }
}
