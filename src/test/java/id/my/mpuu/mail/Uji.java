/* Helpers for the tests: waiting for Api calls, using MainActivity's views, delivering mail. */
package id.my.mpuu.mail;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

final class Uji {

    /** Runs the main looper until ok holds, for at most 5 s. */
    static void tunggu(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("waited 5 s in vain");
    }

    /** Every view of the class k on the activity's screen. */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> semua(Activity a, Class<T> k) {
        List<View> v = new ArrayList<>(List.of(a.getWindow().getDecorView()));
        for (int i = 0; i < v.size(); i++) {
            for (int j = 0; v.get(i) instanceof ViewGroup && j < ((ViewGroup) v.get(i)).getChildCount(); j++) v.add(((ViewGroup) v.get(i)).getChildAt(j));
        }
        v.removeIf(x -> !k.isInstance(x));
        return (List<T>) v;
    }

    /** All texts on the screen, one a line. */
    static String layar(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : semua(a, TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static TextView cari(Activity a, String s) {
        for (TextView t : semua(a, TextView.class)) {
            if (s.equals(t.getText().toString()) || s.equals(String.valueOf(t.getHint()))) return t;
        }
        throw new AssertionError("no view shows " + s + " in:\n" + layar(a));
    }

    static void isi(Activity a, String petunjuk, String teks) { cari(a, petunjuk).setText(teks); }

    static void klik(Activity a, String teks) { cari(a, teks).performClick(); }

    /** Picks the item with this title from the menu that the activity builds. */
    static void menu(Activity a, String judul) {
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            if (judul.equals(m.getItem(i).getTitle().toString())) { a.onOptionsItemSelected(m.getItem(i)); return; }
        }
        fail("no menu item " + judul);
    }

    static void kirim(String ke, String pengirim, String subjek, String teks) throws Exception {
        Api.request("POST", "/stub/incoming", new JSONObject().put("to", ke).put("sender", pengirim)
                .put("subject", subjek).put("text", teks), null);
    }
}
