package de.valvotro.simpleticketsdescanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ActivityAnalysisTest extends BackendTestBase {
    private ActivityMain main;
    private ActivityAnalysis analysis;

    private void openFromMain() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_analysis);
        analysis = Robolectric.buildActivity(ActivityAnalysis.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        return shadowOf((WebView) analysis.findViewById(R.id.webview1)).getLastLoadData().data;
    }

    private void pullToRefresh() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) analysis.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void analysisShowsCurrentCounts() {
        openFromMain();
        assertEquals("<h2>Konzert</h2><p>Tickets: 2<br>Eingecheckt: 1<br>Ausgecheckt: 0<br>Dauerkarten eingecheckt: 0</p>", shown());
        ScannerHost.scan(main, "1001");
        ScannerHost.scan(main, "2001");
        pullToRefresh();
        assertEquals("<h2>Konzert</h2><p>Tickets: 2<br>Eingecheckt: 2<br>Ausgecheckt: 0<br>Dauerkarten eingecheckt: 1</p>", shown());
    }

    @Test
    public void analysisShowsWhyThereIsNoData() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("event", "77").commit();
        openFromMain();
        assertEquals("Keine Daten zur Veranstaltung.", shown());
        backend.stop();
        pullToRefresh();
        assertEquals("Keine Verbindung zum Server: java.net.ConnectException: Connection refused", shown());
    }
}
