package id.my.mpuu.mail;

import static id.my.mpuu.mail.Uji.kirim;
import static id.my.mpuu.mail.Uji.tunggu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** New-mail notifications as the app starts PollService, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PollServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServerMail server;

    @Before
    public void nyalakanServer() throws Exception { server = ServerMail.mulai(); }

    @After
    public void matikanServer() { server.berhenti(); }

    /** Starts the app, then PollService from the intent that the app sent; its first check has run. */
    private PollService mulaiService() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(PollService.class.getName(), i.getComponent().getClassName());
        ServiceController<PollService> sc = Robolectric.buildService(PollService.class, i).create().startCommand(0, 1);
        tunggu(() -> Api.accounts(app).stream().allMatch(a -> Api.prefs(app).contains("seen_" + a.optString("address"))));
        return sc.get();
    }

    /** Runs the 30 s timer and waits for n notifications on the new-mail channel, by title. */
    private Map<String, Notification> emailBaru(int n) throws Exception {
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Map<String, Notification> out = new HashMap<>();
        tunggu(() -> {
            for (Notification x : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (x.getChannelId().equals("email_baru")) out.put(x.extras.getString(Notification.EXTRA_TITLE), x);
            }
            return out.size() >= n;
        });
        assertEquals(n, out.size());
        return out;
    }

    @Test
    public void emailBaruMemunculkanNotifikasiYangMembukaAplikasi() throws Exception {
        Api.saveSession(app, Api.create("budi", null, "rahasia", "1d"));
        kirim("budi@mail.example", "lama@contoh.example", "Sudah ada", "Sebelum pantauan.");
        mulaiService();
        kirim("budi@mail.example", "bank@contoh.example", "Kode Anda", "Masukkan 482913 dalam 5 menit.");
        kirim("budi@mail.example", "ani@contoh.example", "Rapat", "Besok jam 9.");
        // The first check stayed silent; then one notification a message, OTP first in the text.
        Map<String, Notification> n = emailBaru(2);
        assertEquals("Kode OTP: 482913 — Kode Anda", n.get("bank@contoh.example").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Rapat", n.get("ani@contoh.example").extras.getString(Notification.EXTRA_TEXT));
        Intent buka = shadowOf(n.get("ani@contoh.example").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), buka.getComponent().getClassName());
    }

    @Test
    public void semuaAkunDicekDanServiceBerhentiTanpaAkun() throws Exception {
        Api.saveSession(app, Api.create("budi", null, "rahasia", "1d"));
        Api.saveSession(app, Api.create("sari", "surat.example", "sandi", "1d"));
        PollService s = mulaiService();
        // Each address with its own token; with two accounts the title names the address.
        kirim("budi@mail.example", "ani@contoh.example", "Untuk budi", "Halo.");
        kirim("sari@surat.example", "ani@contoh.example", "Untuk sari", "Halo.");
        assertTrue(emailBaru(2).keySet().containsAll(List.of(
                "ani@contoh.example → budi@mail.example", "ani@contoh.example → sari@surat.example")));
        // Once no account is left, the next check stops the service.
        Api.removeAccount(app, 1);
        Api.removeAccount(app, 0);
        assertFalse(shadowOf(s).isStoppedBySelf());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
