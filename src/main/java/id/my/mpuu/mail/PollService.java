/*
 * Runs as a foreground service that checks the inbox of every saved account every 30 seconds and
 * posts a notification for each message id it has not recorded before. A main-thread Handler
 * drives the timer while a single-thread executor makes the blocking network calls, so checks run
 * one after another and never on the UI thread. Seen ids are kept per address in the shared
 * preferences under seen_<address>, the same keys Api.removeAccount clears. mulai starts the
 * service and berhenti stops it; the loop also stops itself once no account is left.
 */
package id.my.mpuu.mail;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service yang memantau inbox semua akun tersimpan dan mengirim
 * notifikasi untuk setiap email baru.
 */
public class PollService extends Service {

    private static final String CH_PANTAU = "pantau";
    private static final String CH_EMAIL = "email_baru";
    private static final int ID_PANTAU = 1;
    /**
     * Delay between scheduled checks. The next check is scheduled when the current one is queued,
     * not when it finishes.
     */
    private static final long INTERVAL_MS = 30_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Stops a second loop from starting when onStartCommand runs again. It is read and written
     * only on the main thread.
     */
    private boolean jalan = false;
    /** Notifications posted so far; added to the clock so that two in one millisecond differ. */
    private int urutan = 0;

    /** Nyalakan service bila user sudah login dan fitur notifikasi aktif. */
    public static void mulai(Context c) {
        if (!Api.isLoggedIn(c)) return;
        // Notifications are on unless notif_aktif has been stored as false.
        if (!Api.prefs(c).getBoolean("notif_aktif", true)) return;
        // startForegroundService requires the service to call startForeground soon after starting,
        // and onStartCommand does that before anything else.
        c.startForegroundService(new Intent(c, PollService.class));
    }

    public static void berhenti(Context c) {
        c.stopService(new Intent(c, PollService.class));
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        buatChannel();
        startForeground(ID_PANTAU, notifikasiPantau());
        if (!jalan) {
            jalan = true;
            // The first check runs right away; each later check reposts itself.
            handler.post(cekRunnable);
        }
        return START_STICKY; // kalau dimatikan sistem, mulai ulang dan lanjutkan cek berkala
    }

    @Override
    public void onDestroy() {
        jalan = false;
        handler.removeCallbacks(cekRunnable);
        // shutdownNow interrupts a running check and drops any queued ones.
        exec.shutdownNow();
        super.onDestroy();
    }

    private final Runnable cekRunnable = new Runnable() {
        @Override
        public void run() {
            if (!jalan) return;
            // Stopping here ends the loop once the last account has been removed.
            if (!Api.isLoggedIn(PollService.this)) { stopSelf(); return; }
            exec.execute(() -> {
                // Cek inbox setiap akun tersimpan (bukan cuma yang sedang aktif), dengan token masing-masing.
                for (JSONObject acc : Api.accounts(PollService.this)) {
                    // Each account is tried on its own, so one failing account does not block the
                    // others.
                    try {
                        JSONObject inbox = Api.inboxAkun(acc);
                        JSONArray messages = inbox.optJSONArray("messages");
                        prosesInbox(acc, messages);
                    } catch (Exception ignored) { /* coba lagi di cek berikutnya */ }
                }
            });
            // Rescheduled on the main thread however the background check ends.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Notifikasi baru = email yang id-nya belum pernah tercatat dilihat.
     * Saat cek-awal per alamat diabaikan supaya isi yang sudah ada di inbox tidak
     * membanjiri bar notifikasi sekali jalan.
     */
    private void prosesInbox(JSONObject acc, JSONArray messages) {
        if (messages == null) return;
        SharedPreferences p = Api.prefs(this);
        String seenKey = "seen_" + acc.optString("address");
        // The set is copied because the set returned by getStringSet must not be modified.
        Set<String> seen = new HashSet<>(p.getStringSet(seenKey, new HashSet<>()));
        // First run means no set was ever stored for this address, not an empty set. After a check
        // of an empty inbox the key exists, so later mail does raise notifications.
        boolean firstRun = !p.contains(seenKey);

        Set<String> currentIds = new HashSet<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String id = m.optString("id");
            currentIds.add(id);
            // Example: with seen {a,b} and inbox {b,c}, only c is notified, then {b,c} is stored,
            // so a is forgotten.
            if (!firstRun && !seen.contains(id)) {
                notifikasiEmailBaru(acc, m);
            }
        }
        // Tandai semua id yang terlihat sebagai "sudah dilihat".
        p.edit().putStringSet(seenKey, currentIds).apply();
    }

    private void buatChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channel pantauan rendah-prioritas supaya silent — ongoing, tidak berbunyi.
        NotificationChannel pantau = new NotificationChannel(CH_PANTAU, "Pemantauan inbox", NotificationManager.IMPORTANCE_LOW);
        pantau.setDescription("Menunjukkan Mpuu Mail sedang memantau email masuk");
        nm.createNotificationChannel(pantau);

        // Channel email baru berprioritas tinggi.
        NotificationChannel email = new NotificationChannel(CH_EMAIL, "Email baru", NotificationManager.IMPORTANCE_HIGH);
        email.setDescription("Notifikasi saat email baru masuk ke alamatmu");
        nm.createNotificationChannel(email);
    }

    private PendingIntent bukaAplikasi() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 0, so they all share one PendingIntent that opens
        // MainActivity.
        return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification notifikasiPantau() {
        // The text shows the account count when more than one account is saved, and the active
        // address otherwise.
        return new Notification.Builder(this, CH_PANTAU)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Mpuu Mail")
            .setContentText(Api.accounts(this).size() > 1
                    ? "Memantau " + Api.accounts(this).size() + " akun email"
                    : "Memantau inbox " + Api.address(this))
            .setContentIntent(bukaAplikasi())
            .setOngoing(true)
            .build();
    }

    private void notifikasiEmailBaru(JSONObject acc, JSONObject m) {
        String dari = m.optString("sender", "Email baru");
        // The receiving address is added only when there are several accounts, giving a title like
        // sender → address.
        if (Api.accounts(this).size() > 1) dari += " → " + acc.optString("address");
        String subjek = m.optString("subject", "(tanpa subjek)");
        String otp = m.optString("otp_code", "");
        // An OTP code in the message is put first so it shows in the collapsed notification.
        String teks = otp.isEmpty() ? subjek : "Kode OTP: " + otp + " — " + subjek;

        Notification n = new Notification.Builder(this, CH_EMAIL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(dari)
            .setContentText(teks)
            .setStyle(new Notification.BigTextStyle().bigText(teks))
            .setContentIntent(bukaAplikasi())
            .setAutoCancel(true)
            .build();

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Taken from the clock plus urutan so each notification gets its own id. A time ending in
        // 1234567 ms with urutan 0 gives 34567 + 10 = 34577. Ids run from 10 to 100009, which keeps
        // them clear of ID_PANTAU = 1.
        int nid = (int) ((System.currentTimeMillis() + urutan++) % 100000) + 10;
        nm.notify(nid, n);
    }

}
