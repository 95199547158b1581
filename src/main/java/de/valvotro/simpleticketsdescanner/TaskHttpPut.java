package de.valvotro.simpleticketsdescanner;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;

// Schreibt per PUT auf den Web-Service; Parameter: Pfad, JSON-body.
// Ergebnis (über get()): {"success":…,"message":…}
public class TaskHttpPut extends AsyncTask<String, Void, JSONObject> {
    private AppTicketScanner app;

    public TaskHttpPut(Activity act) {
        app = (AppTicketScanner) act.getApplication();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return app.CallWebService("PUT", params[0], params[1]);
    }
}
