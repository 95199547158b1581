package de.valvotro.simpleticketsdescanner;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Starter (kein Test): führt die App in ihrem Host Robolectric gegen den Web-Service aus -Dendpoint aus,
// mit den Einstellungen -Dusername, -Dpassword, -Devent, und scannt die Codes aus -Dscan (durch Komma getrennt).
// Aufruf: mvn -q test -Dtest=ScannerLauncher -Dendpoint=… (siehe README)
@RunWith(RobolectricTestRunner.class)
public class ScannerLauncher {

    @Test
    public void run() {
        ScannerHost.prepare(System.getProperty("endpoint"), System.getProperty("username"),
                System.getProperty("password"), System.getProperty("event"));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        print("Start (" + ShadowToast.getTextOfLatestToast() + ")", activity);
        for (String code : System.getProperty("scan", "").split(",")) {
            if (code.isEmpty()) continue;
            ScannerHost.scan(activity, code);
            print("Scan " + code, activity);
        }
    }

    private static void print(String step, ActivityMain activity) {
        System.out.println(step + ":");
        System.out.println("  textView:  " + activity.tv1.getText());
        System.out.println("  textView2: " + activity.tv2.getText());
        System.out.println("  textView3: " + activity.tv3.getText());
        System.out.println("  Auschecken angeboten: " + (activity.tvCheckout.getVisibility() == View.VISIBLE ? "ja" : "nein"));
    }
}
