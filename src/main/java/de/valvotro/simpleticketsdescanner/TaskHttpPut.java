package de.valvotro.simpleticketsdescanner;

import android.os.AsyncTask;

import org.json.JSONObject;

// Schreibt per PUT auf den Web-Service; Parameter: Pfad, JSON-body.
// Das Ergebnis {"success":…,"message":…} geht an den Aufrufer (z.B. ActivityMain)
public class TaskHttpPut extends AsyncTask<String, Void, JSONObject> {
    private CallbackJSONUpdate callback;

    public TaskHttpPut(CallbackJSONUpdate cb) {
        callback = cb;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        AppTicketScanner app = (AppTicketScanner) AppTicketScanner.getAppContext();
        return app.CallWebService("PUT", params[0], params[1]);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        callback.UpdateFromJson(result);
    }
}
