package de.valvotro.simpleticketsdescanner;

import android.os.AsyncTask;

import org.json.JSONObject;

// Holt Daten per GET vom Web-Service und gibt sie an den Aufrufer (z.B. ActivityAnalysis) weiter
public class TaskHttpGet extends AsyncTask<String, Void, JSONObject> {
    private CallbackJSONUpdate callback;

    public TaskHttpGet(CallbackJSONUpdate cb) {
        callback = cb;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        AppTicketScanner app = (AppTicketScanner) AppTicketScanner.getAppContext();
        return app.CallWebService("GET", params[0], null);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        callback.UpdateFromJson(result);
    }
}
