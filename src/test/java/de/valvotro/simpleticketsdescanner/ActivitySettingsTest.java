package de.valvotro.simpleticketsdescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ActivitySettingsTest extends BackendTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // Öffnet die Einstellungen über das Menü des Hauptbildschirms (mit Login)
    private ActivitySettings openFromMain() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_opensettings);
        return Robolectric.buildActivity(ActivitySettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    // Bei langsamem Server bleibt der Bildschirm bedienbar; der Dialog kommt mit der Antwort
    private AlertDialog clickEvent(ActivitySettings settings) throws InterruptedException {
        Preference event = settings.findPreference("event");
        Dialog before = ShadowDialog.getLatestDialog();
        ScannerHost.SlowNetwork network = new ScannerHost.SlowNetwork();
        event.getOnPreferenceClickListener().onPreferenceClick(event);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());
        network.answer();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String errorMessage(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void chosenEventIsStored() throws Exception {
        ActivitySettings settings = openFromMain();
        ListView list = clickEvent(settings).getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026-12-21 19:30 - Theater", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", prefs.getString("event", ""));
        assertEquals("Theater", prefs.getString("event_string", ""));
        assertEquals("Theater", settings.findPreference("event").getSummary());
    }

    @Test
    public void eventListErrorsAreShown() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals("403: Access denied for user anonymous", errorMessage(clickEvent(settings)));

        backend.stop();
        assertEquals("Keine Verbindung zum Server: java.net.ConnectException: Connection refused",
                errorMessage(clickEvent(settings)));

        File noEvents = folder.newFile();
        Files.write(noEvents.toPath(), "user|einlass|geheim\n".getBytes());
        backend = ScannerHost.startBackend(noEvents.getPath());
        ((AppTicketScanner) RuntimeEnvironment.getApplication()).doLogin();
        assertEquals("Abfrageergebnis ist leer.", errorMessage(clickEvent(settings)));
    }

    @Test
    public void changedCredentialsLogInAgain() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        prefs.edit().putString("password", "falsch").commit();
        assertEquals("Login nicht möglich! ;(", ShadowToast.getTextOfLatestToast());
        assertEquals("*****", settings.findPreference("password").getSummary());
        prefs.edit().putString("username", "einlass2").commit();
        assertEquals("einlass2", settings.findPreference("username").getSummary());
        prefs.edit().putString("username", "einlass").putString("password", "geheim").commit();
        assertEquals("Eingeloggt!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanOptionsBeepAndNeedAFlash() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertTrue(((CheckBoxPreference) settings.findPreference("shouldbeep")).isChecked());
        assertNull(settings.findPreference("useflashlight"));
    }
}
