package de.valvotro.simpleticketsdescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityMainTest extends BackendTestBase {
    private static final int RED = Color.rgb(240, 0, 0);

    private ActivityMain activity;

    private void startMain() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertScreen(String status, int color, String title) {
        assertEquals(status, activity.tv1.getText().toString());
        assertEquals(color, ((ColorDrawable) activity.tv1.getBackground()).getColor());
        assertEquals(title, activity.tv2.getText().toString());
    }

    // Auschecken bei langsamem Server: der Bildschirm antwortet sofort, das Ergebnis kommt mit der Antwort
    private void checkout() throws InterruptedException {
        assertEquals(View.VISIBLE, activity.tvCheckout.getVisibility());
        ScannerHost.SlowNetwork network = new ScannerHost.SlowNetwork();
        activity.tvCheckout.performClick();
        assertEquals(View.GONE, activity.tvCheckout.getVisibility());
        assertScreen("Ticket wird ausgecheckt …", Color.BLACK, "");
        network.answer();
    }

    @Test
    public void startShowsScannerAndLogsIn() {
        startMain();
        assertEquals("Eingeloggt!", ShadowToast.getTextOfLatestToast());
        assertTrue(((AppTicketScanner) RuntimeEnvironment.getApplication()).getAuthenticated());
        assertTrue(((AppTicketScanner) RuntimeEnvironment.getApplication()).doLogin());
        assertScreen("Bitte Ticket scannen", Color.BLACK, "");
        assertEquals(View.GONE, activity.tvCheckout.getVisibility());
        assertEquals("nicht festgelegt", activity.tv3.getText().toString());
    }

    @Test
    public void wrongPasswordFailsLogin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("password", "falsch").commit();
        startMain();
        assertEquals("Login nicht möglich! ;(", ShadowToast.getTextOfLatestToast());
        assertFalse(((AppTicketScanner) RuntimeEnvironment.getApplication()).getAuthenticated());
    }

    @Test
    public void validTicketIsCheckedInOnce() {
        startMain();
        ScannerHost.scan(activity, "1001");
        assertScreen("Ticket gültig", Color.GREEN, "Konzert Reihe 1 Platz 1");
        assertEquals(View.GONE, activity.tvCheckout.getVisibility());
        ScannerHost.scan(activity, "1001");
        assertScreen("Ticket bereits eingecheckt!", RED, "Konzert Reihe 1 Platz 1");
    }

    @Test
    public void checkedInTicketIsCheckedOutAndMayEnterAgain() throws Exception {
        startMain();
        ScannerHost.scan(activity, "1002");
        assertScreen("Ticket bereits eingecheckt!", RED, "Konzert Reihe 1 Platz 2");
        checkout();
        assertScreen("Ticket ausgecheckt", Color.GREEN, "");
        ScannerHost.scan(activity, "1002");
        assertScreen("Ticket gültig", Color.GREEN, "Konzert Reihe 1 Platz 2");
    }

    @Test
    public void seasonTicketEntersOnceUntilCheckedOut() throws Exception {
        startMain();
        ScannerHost.scan(activity, "2001");
        assertScreen("Ticket gültig", Color.GREEN, "Dauerkarte Erika Müller");
        ScannerHost.scan(activity, "2001");
        assertScreen("Ticket bereits eingecheckt!", RED, "Dauerkarte Erika Müller");
        checkout();
        assertScreen("Ticket ausgecheckt", Color.GREEN, "");
        ScannerHost.scan(activity, "2001");
        assertScreen("Ticket gültig", Color.GREEN, "Dauerkarte Erika Müller");
    }

    @Test
    public void rejectedCodesShowTheReasonInRed() {
        startMain();
        ScannerHost.scan(activity, "1003");
        assertScreen("Ticket für andere Veranstaltung!", RED, "Theater Reihe 4 Platz 7");
        ScannerHost.scan(activity, "5");
        assertScreen("Kein Ticket!", RED, "Konzert");
        ScannerHost.scan(activity, "9999");
        assertScreen("Keine Verbindung zum Server oder Event nicht gefunden!", RED, "");
        assertEquals(View.GONE, activity.tvCheckout.getVisibility());
    }

    @Test
    public void checkInThatIsNotStoredIsShownInRed() {
        startMain();
        ((AppTicketScanner) RuntimeEnvironment.getApplication()).setXcsrftoken("abgelaufen");
        ScannerHost.scan(activity, "1001");
        assertScreen("Einchecken fehlgeschlagen!", RED, "Konzert Reihe 1 Platz 1");
        ScannerHost.scan(activity, "2001");
        assertScreen("Einchecken fehlgeschlagen!", RED, "Dauerkarte Erika Müller");
    }

    @Test
    public void failedCheckoutShowsTheError() throws Exception {
        startMain();
        ScannerHost.scan(activity, "1002");
        backend.stop();
        checkout();
        assertEquals(RED, ((ColorDrawable) activity.tv1.getBackground()).getColor());
        assertTrue(activity.tv1.getText().toString().startsWith("Auschecken fehlgeschlagen: Keine Verbindung zum Server"));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        startMain();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertEquals("Ticket-Scanner\nVersion 1.0", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
