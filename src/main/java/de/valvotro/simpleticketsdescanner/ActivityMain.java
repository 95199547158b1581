/*
 * Main scanning screen. A tap on the camera view or on any status line calls startScanning, which
 * arms one decode; the barcode callback then pauses the camera and hands the code to a check task.
 * The status lines (tv1, tv2) show results, and tv3 shows the chosen event title. When a checkout
 * is offered, one of two id fields is filled and the checkout line appears. Tapping it sends a
 * status update through TaskHttpPut, whose JSON answer comes back in UpdateFromJson. Preferences
 * for beep and torch are read again on every resume, and pausing clears any pending checkout
 * offer.
 */
package de.valvotro.simpleticketsdescanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


public class ActivityMain extends AppCompatActivity implements CallbackJSONUpdate {

    private static final String TAG = ActivityMain.class.getSimpleName();

    private AppTicketScanner app = null;

    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    TextView tv1;
    TextView tv2;
    TextView tv3;
    TextView tvCheckout;

    // Settings
    boolean beepEnabled; // Gesetzt in prefs
    /**
     * Read from the preferences only when the device has a flash; otherwise it keeps its default
     * of false, so startScanning switches the torch off.
     */
    boolean flashlightEnabled;

    // Container
    String ticketIdForPossibleCheckout;
    /**
     * Only one of the two ids is filled at a time, and an empty string means no checkout is
     * offered. Both are kept as "" rather than null because checkoutTicket calls isEmpty on them.
     */
    String sticketUsageIdForPossibleCheckout;


    // Permission-Ereignis (Handler)
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 42;


    /**
     * decodeSingle delivers just one result to this callback, so each new scan needs another call
     * to startScanning.
     */
    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {

            // The beep comes before the null check, so a result with no text still beeps.
            if(beepEnabled) beepManager.playBeepSoundAndVibrate();

            if (result.getText() != null) {

                barcodeView.setStatusText(getString(R.string.mainactivity_messages_touchtoscan));
                // The camera stays paused until the next tap reaches startScanning, which resumes
                // it.
                barcodeView.pause();
                tv1.setText(getString(R.string.mainactivity_messages_checking_ticket));
                tv1.invalidate();

                // Task starten
                TaskCheckTicket checkertask = new TaskCheckTicket(ActivityMain.this);
                // The check task gets the string form of the whole BarcodeResult and this activity
                // as its owner.
                checkertask.execute(result.toString());

            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        app = (AppTicketScanner) AppTicketScanner.getAppContext();
        setContentView(R.layout.activity_main);

        // Display keeps on during scanning
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText("");

        // Assign Status-Streams
        tv1 = (TextView) findViewById(R.id.textView);
        tv2 = (TextView) findViewById(R.id.textView2);
        tv3 = (TextView) findViewById(R.id.textView3);
        tvCheckout = (TextView) findViewById(R.id.textViewCheckout);
        tvCheckout.setVisibility(View.GONE);
        // Needs tvCheckout, tv1, tv2 and barcodeView to be looked up first, because resetMessages
        // touches all four.
        resetMessages();
        refreshStatusBars(); // Setzt den Veranstaltungsname in der Info-Leiste.

        // App ist noch nicht authentifiziert?
        if (!app.getAuthenticated()) {
            // Only runs when the cookie or the token is still empty. doLogin waits for the login
            // task's result before onCreate continues.
            app.doLogin();
        }

        // Click-Handler für die Statusfenster setzen
        tv1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startScanning();
            }
        });
        tv2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startScanning();
            }
        });
        tv3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startScanning();
            }
        });
        tvCheckout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                checkoutTicket();
            }
        });

        // Sound-Ausgabe nach Scannen
        beepManager = new BeepManager(this);

        // Sound setzen?
        beepEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shouldbeep", true);

        // Blitz setzen (wenn außerdem initialisiert)
        if (app.hasFlash()) {
            flashlightEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useflashlight", false);
        }

        // Klick-Handler (-> es wird jedes mal direkt "gescannt")
        barcodeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startScanning();
                    }
                }
        );

        barcodeView.setStatusText(getString(R.string.mainactivity_messages_touchtoscan));

    } // Ende "onCreate()"

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the event title and the beep and torch settings, so changes made in the
        // settings screen apply on return without recreating the activity.
        refreshStatusBars();
        // Settings erneut einlesen
        beepEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shouldbeep", true);
        // Blitz setzen (wenn außerdem initialisiert)
        if (app.hasFlash()) {
            flashlightEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useflashlight", false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
        // Resetting here also drops any pending checkout offer, so the checkout line never
        // survives leaving the screen.
        resetMessages();
    }

    // "onKeyDown()" für Handler der Lautstärke-/Ton-Tasten
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first. If it consumes the key, the activity's default
        // handling is skipped.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public void refreshStatusBars(){

        // "event_string" holds the title saved by the settings screen. Until one is chosen, the
        // undefined placeholder is shown.
        String str = PreferenceManager.getDefaultSharedPreferences(this).getString("event_string", getString(R.string.general_undefined));
        tv3.setText(str);
    }

    private void startScanning(){
        // Statuszeile zurücksetzen (TXT, Farbe, etc.)
        resetMessages();

        // Erstmal Access prüfen!
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // This only asks for the permission. The decode setup below runs right away without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }

        // Arms exactly one decode, which is delivered to the callback above. The view must also be
        // resumed for the camera to run.
        barcodeView.decodeSingle(callback);
        barcodeView.setStatusText(getString(R.string.mainactivity_messages_scanning));
        barcodeView.resume();

        // Setzt Blitz
        if (flashlightEnabled)
            barcodeView.setTorchOn();
        else
            barcodeView.setTorchOff();

    }

    public void resetMessages(){
        tvCheckout.setVisibility(View.GONE);
        ticketIdForPossibleCheckout = "";
        sticketUsageIdForPossibleCheckout = "";
        tv1.setBackgroundColor(Color.BLACK);
        tv1.setText(getString(R.string.mainactivity_messages_please_scan));
        tv2.setBackgroundColor(Color.BLACK);
        tv2.setText("");
        barcodeView.setStatusText(getString(R.string.mainactivity_messages_touchtoscan));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three menu items handled here; any other id takes the superclass's
        // answer.
        boolean bRet = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_opensettings:
                Intent i = new Intent(this, ActivitySettings.class);
                startActivity(i);
                break;
            case R.id.menu_analysis:
                Intent i2 = new Intent(this, ActivityAnalysis.class);
                startActivity(i2);
                break;
            case R.id.menu_about:
                DialogAbout dlgabout = new DialogAbout(this);
                dlgabout.setTitle(R.string.dialog_about_title);
                dlgabout.show();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }


    // Makes the Status-View Clickable and changes the Text
    void makeCheckoutAvailable(String ticketid){
        // Clearing the other id keeps the two offers mutually exclusive for checkoutTicket.
        ticketIdForPossibleCheckout = ticketid;
        sticketUsageIdForPossibleCheckout = "";
        tvCheckout.setVisibility(View.VISIBLE);
    }

    // Makes the Status-View Clickable and changes the Text
    void makeCheckoutAvailableSticket(String sticketUsageId){
        sticketUsageIdForPossibleCheckout = sticketUsageId;
        ticketIdForPossibleCheckout = "";
        tvCheckout.setVisibility(View.VISIBLE);
    }

    /**
     * A ticket id takes precedence over a season-ticket usage id. If both are empty, no request is
     * sent and tv1 keeps the checking-out text.
     */
    void checkoutTicket(){
        tv1.setBackgroundColor(Color.BLACK);
        tv1.setText(getString(R.string.mainactivity_status_checkingoutticket));
        tv2.setText("");

        // Check-out normales Ticket (Ergebnis kommt in UpdateFromJson an)
        if (!ticketIdForPossibleCheckout.isEmpty()){
            (new TaskHttpPut(this)).execute(
                    "/node/" + ticketIdForPossibleCheckout + ".json",
                    "{\"field_ticket_status\":{\"und\":[2]}}"
            );
        }
        // Check-out Sticket
        else if (!sticketUsageIdForPossibleCheckout.isEmpty()){
            (new TaskHttpPut(this)).execute(
                    "/node/" + sticketUsageIdForPossibleCheckout + ".json",
                    "{\"field_ticket_status\":{\"und\":[2]}}"
            );
        }

        // Cleared right after the request starts, so a second tap on the hidden line cannot send
        // the same checkout again.
        ticketIdForPossibleCheckout = "";
        sticketUsageIdForPossibleCheckout = "";
        tvCheckout.setVisibility(View.GONE);
    }

    // Ergebnis des Check-outs (von TaskHttpPut)
    @Override
    public void UpdateFromJson(JSONObject response){
        // Expects {"success":..., "message":...}, the same shape CallWebService builds. If
        // "success" is missing, the JSONException leaves success false and the error text empty,
        // so the red bar ends in ": ".
        Boolean success = false;
        String errormessage = "";

        // Auswerten
        try {
            if (!response.getBoolean("success")) {
                errormessage = response.getString("message");
            }
            else{
                success = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!success){
            // Red marks a failure and green a success; tv2 is cleared in both cases.
            tv1.setBackgroundColor(Color.rgb(240, 0, 0));
            tv1.setText(getString(R.string.mainactivity_error_checkoutticket) + ": " + errormessage);
            tv2.setText("");
        }
        else{
            tv1.setBackgroundColor(Color.GREEN);
            tv1.setText(getString(R.string.mainactivity_status_checkedoutticket));
            tv2.setText("");
        }
    }

    // Einchecken wurde nicht gespeichert (von TaskSetTicketUsed / TaskSetSeasonTicketUsed)
    void showCheckinError(){
        // Only tv1 changes; tv2 and the checkout line keep their current state.
        tv1.setBackgroundColor(Color.rgb(240, 0, 0));
        tv1.setText(getString(R.string.mainactivity_error_checkinticket));
    }

} // "ActivityMain"-Klasse Ende
