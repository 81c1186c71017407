package id.my.mpuu.mail;

import static id.my.mpuu.mail.Uji.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The jobs as a user does them from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServerMail server;

    @Before
    public void nyalakanServer() throws Exception { server = ServerMail.mulai(); }

    @After
    public void matikanServer() { server.berhenti(); }

    private static MainActivity buka() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static void masukLewatForm(MainActivity a, String user, String sandi) {
        isi(a, "Nama pengguna", user);
        isi(a, "Kata sandi", sandi);
        klik(a, "Masuk");
    }

    private static boolean layarMemuat(MainActivity a, String teks) { return layar(a).contains(teks); }

    private static boolean pollService(Intent i) {
        return i != null && i.getComponent().getClassName().equals(PollService.class.getName());
    }

    @Test
    public void mulaiDenganFormLaluMasukKeInbox() throws Exception {
        Api.create("budi", "surat.example", "rahasia", "1d");
        kirim("budi@surat.example", "bank@contoh.example", "Kode masuk 482913", "Jangan berikan ke siapa pun.");
        MainActivity a = buka();
        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
        assertEquals("Mpuu Mail", a.getTitle().toString());
        assertNull(shadowApp.getNextStartedService());
        // The domain choices come from the server; surat.example is picked.
        Spinner domain = semua(a, Spinner.class).get(0);
        tunggu(() -> domain.getCount() == 3);
        domain.setSelection(2);
        // A wrong password shows the server's text and saves nothing.
        masukLewatForm(a, "budi", "keliru");
        tunggu(() -> layarMemuat(a, "Alamat atau kata sandi salah."));
        assertFalse(Api.isLoggedIn(a));
        isi(a, "Kata sandi", "rahasia");
        klik(a, "Masuk");
        tunggu(() -> layarMemuat(a, "bank@contoh.example\nKode masuk 482913\nKode OTP: 482913"));
        assertEquals("budi@surat.example", a.getTitle().toString());
        assertTrue(pollService(shadowApp.getNextStartedService()));
        // The next start goes straight to the saved account's inbox and starts the service.
        MainActivity lagi = buka();
        assertEquals("budi@surat.example", lagi.getTitle().toString());
        assertTrue(pollService(shadowApp.getNextStartedService()));
    }

    @Test
    public void buatAlamatLaluInboxKosong() throws Exception {
        MainActivity a = buka();
        isi(a, "Nama pengguna", "sari");
        isi(a, "Kata sandi", "rahasia");
        isi(a, "Masa aktif (alamat baru)", "7d");
        klik(a, "Buat alamat");
        tunggu(() -> layarMemuat(a, "Inbox kosong."));
        assertEquals("sari@mail.example", a.getTitle().toString());
        assertEquals("7d", Api.activeAccount(a).optString("lifetime"));
    }

    @Test
    public void muatUlangBacaDanHapusPesan() throws Exception {
        Api.saveSession(app, Api.create("budi", null, "rahasia", "1d"));
        kirim("budi@mail.example", "ani@contoh.example", "Rapat", "Besok jam 9.");
        MainActivity a = buka();
        tunggu(() -> layarMemuat(a, "ani@contoh.example\nRapat"));
        kirim("budi@mail.example", "toko@contoh.example", "Pesanan dikirim", "Paket sudah jalan.");
        klik(a, "Muat ulang");
        tunggu(() -> layarMemuat(a, "toko@contoh.example\nPesanan dikirim"));
        klik(a, "ani@contoh.example\nRapat");
        tunggu(() -> layarMemuat(a, "Besok jam 9."));
        assertTrue(layarMemuat(a, "Dari: ani@contoh.example\nSubjek: Rapat\n"));
        klik(a, "Hapus");
        tunggu(() -> layarMemuat(a, "Pesanan dikirim"));
        assertFalse(layarMemuat(a, "Rapat"));
        assertEquals(1, Api.inbox(a).getJSONArray("messages").length());
    }

    @Test
    public void tambahGantiDanHapusAkun() throws Exception {
        Api.create("budi", null, "rahasia", "1d");
        Api.create("sari", null, "sandi", "1d");
        MainActivity a = buka();
        masukLewatForm(a, "budi", "rahasia");
        tunggu(() -> layarMemuat(a, "Inbox kosong."));
        menu(a, "Tambah akun");
        masukLewatForm(a, "sari", "sandi");
        tunggu(() -> "sari@mail.example".equals(a.getTitle().toString()) && layarMemuat(a, "Inbox kosong."));
        assertEquals(2, Api.accounts(a).size());
        menu(a, "budi@mail.example");
        assertEquals("budi@mail.example", a.getTitle().toString());
        tunggu(() -> layarMemuat(a, "Inbox kosong."));
        menu(a, "Hapus akun ini");
        assertEquals("sari@mail.example", a.getTitle().toString());
        menu(a, "Hapus akun ini");
        assertFalse(Api.isLoggedIn(a));
        cari(a, "Masuk");
    }

    @Test
    public void saklarNotifikasiMenghentikanDanMenyalakanService() throws Exception {
        Api.saveSession(app, Api.create("budi", null, "rahasia", "1d"));
        MainActivity a = buka();
        assertTrue(pollService(shadowApp.getNextStartedService()));
        menu(a, "Notifikasi");
        assertFalse(Api.prefs(a).getBoolean("notif_aktif", true));
        assertTrue(pollService(shadowApp.getNextStoppedService()));
        // Off stays off at the next start.
        buka();
        assertNull(shadowApp.getNextStartedService());
        menu(a, "Notifikasi");
        assertTrue(Api.prefs(a).getBoolean("notif_aktif", false));
        assertTrue(pollService(shadowApp.getNextStartedService()));
    }
}
