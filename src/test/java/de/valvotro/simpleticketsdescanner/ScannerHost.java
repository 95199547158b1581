package de.valvotro.simpleticketsdescanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.ScannerBackend;

// Der Teil des Hosts (sonst Android und der Nutzer) für Tests und ScannerLauncher:
// Einstellungen, Tasks, Ton und der Kamera-Ersatz
final class ScannerHost {

    private ScannerHost() {
    }

    // Speichert die Einstellungen eines Nutzers; Tasks laufen direkt, der Piepton ist abspielbar
    static void prepare(String endpoint, String username, String password, String event) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("endpoint", endpoint)
                .putString("username", username)
                .putString("password", password)
                .putString("event", event)
                .commit();
    }

    // Für Tests: Backend-Stand-in mit den Daten aus stubs/, Nutzer "einlass" bei Veranstaltung 5, noch nicht eingeloggt
    static ScannerBackend startBackend(String dataFile) throws IOException {
        ScannerBackend backend = new ScannerBackend(0, dataFile);
        prepare("http://127.0.0.1:" + backend.port() + "/webservice", "einlass", "geheim", "5");
        ((AppTicketScanner) RuntimeEnvironment.getApplication()).setXcsrftoken("");
        return backend;
    }

    // Kamera-Ersatz: tippt auf die Statuszeile (Scannen starten) und liefert den Text wie zxings Decoder-Thread
    static void scan(ActivityMain activity, String code) {
        activity.findViewById(R.id.textView).performClick();
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        Handler resultHandler = ReflectionHelpers.getField(view, "resultHandler");
        BarcodeResult result = new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(resultHandler, R.id.zxing_decode_succeeded, result).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Langsamer Server: Tasks warten in einem eigenen Thread, bis der Test answer() ruft (höchstens 5 s)
    static final class SlowNetwork {
        private final CountDownLatch answered = new CountDownLatch(1);
        private final ExecutorService network = Executors.newSingleThreadExecutor();

        SlowNetwork() {
            ShadowPausedAsyncTask.overrideExecutor(task -> network.execute(() -> {
                try {
                    answered.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                task.run();
            }));
        }

        // Der Server antwortet; danach laufen Tasks wieder direkt
        void answer() throws InterruptedException {
            answered.countDown();
            network.shutdown();
            network.awaitTermination(10, TimeUnit.SECONDS);
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
