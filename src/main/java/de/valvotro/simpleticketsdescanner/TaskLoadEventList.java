package de.valvotro.simpleticketsdescanner;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Lädt die Liste der Veranstaltungen. Im Fehlerfall enthält das Array ein Objekt {"error": Meldung}
public class TaskLoadEventList extends AsyncTask<Void, Void, JSONArray> {
    private AppTicketScanner app;

    public TaskLoadEventList(Context context) {
        app = (AppTicketScanner) context.getApplicationContext();
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        JSONObject result = app.CallWebService("GET", "/events.json", null);
        JSONArray events = result.optJSONArray("data");
        if (events != null) return events;

        JSONArray error = new JSONArray();
        try {
            error.put(new JSONObject().put("error", result.getString("message")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }
}
