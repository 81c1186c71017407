package id.my.mpuu.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account store in the preferences, through Api as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class AkunTest {

    private final Context c = RuntimeEnvironment.getApplication();

    private static JSONObject sesi(String user) throws Exception {
        return new JSONObject().put("username", user).put("domain", "mail.example")
                .put("address", user + "@mail.example").put("token", "t-" + user).put("lifetime", "1d");
    }

    @Test
    public void simpanGantiDanHapusAkun() throws Exception {
        Api.saveSession(c, sesi("a"));
        Api.saveSession(c, sesi("b"));
        Api.saveSession(c, sesi("c"));
        // A new address is appended and becomes active.
        assertEquals(3, Api.accounts(c).size());
        assertEquals("c@mail.example", Api.address(c));
        // A known address is replaced in place and becomes active.
        Api.saveSession(c, sesi("b").put("token", "baru"));
        assertEquals(3, Api.accounts(c).size());
        assertEquals(1, Api.activeIndex(c));
        assertEquals("baru", Api.activeAccount(c).optString("token"));
        // An active index outside the list falls back to 0.
        Api.setActive(c, 7);
        assertEquals("a@mail.example", Api.address(c));
        // Removing an account keeps the active one and drops the removed address's seen set.
        Api.setActive(c, 1);
        Api.prefs(c).edit().putStringSet("seen_a@mail.example", Set.of("1")).apply();
        Api.removeAccount(c, 0);
        assertEquals("b@mail.example", Api.address(c));
        assertFalse(Api.prefs(c).contains("seen_a@mail.example"));
        Api.removeAccount(c, Api.activeIndex(c));
        assertEquals("c@mail.example", Api.address(c));
        Api.removeAccount(c, Api.activeIndex(c));
        assertFalse(Api.isLoggedIn(c));
    }

    @Test
    public void kunciLamaPindahKeDaftarSekali() throws Exception {
        Api.prefs(c).edit().putString("token", "t-lama").putString("username", "lama")
                .putString("domain", "surat.example").putString("address", "lama@surat.example")
                .putString("lifetime", "7d").apply();
        List<JSONObject> akun = Api.accounts(c);
        assertEquals(1, akun.size());
        assertEquals("lama@surat.example", akun.get(0).optString("address"));
        assertEquals("t-lama", akun.get(0).optString("token"));
        assertEquals("surat.example", Api.activeAccount(c).optString("domain"));
        // Moved once: removing that account leaves none, and the form comes again.
        Api.removeAccount(c, 0);
        assertFalse(Api.isLoggedIn(c));
    }
}
