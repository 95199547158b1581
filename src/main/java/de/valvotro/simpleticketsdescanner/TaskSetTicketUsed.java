/*
 * Marks an existing ticket node as used by sending a PUT to node/<id>.json with
 * field_ticket_status set to 1. The request carries the app's stored cookie and CSRF token.
 * doInBackground counts any status below 400 as success, and onPostExecute asks the activity to
 * show a check-in error otherwise.
 */
package de.valvotro.simpleticketsdescanner;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TaskSetTicketUsed extends AsyncTask<String, Void, Boolean> {
    private AppTicketScanner app;
    private final String TAG = "TaskSetTicketUsed";
    ActivityMain activity;

    public TaskSetTicketUsed(ActivityMain act) {
        activity = act;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        app = (AppTicketScanner) AppTicketScanner.getAppContext();
        // params[0] is the node id, added as it is: "42" gives <endpoint>/node/42.json.
        String url = app.getEndPointURL() + "/node/" + params[0] + ".json";
        Log.d(TAG, "Versuche Put auf: " + url);
        HttpPut request = new HttpPut(url);
        request.addHeader("X-CSRF-Token", app.getXcsrftoken());
        request.addHeader("Cookie", app.getCookie());
        request.addHeader("Content-Encoding", "UTF-8");
        request.addHeader("accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        // Fixed body: only the status field changes, with the number 1 as its single value.
        String json = "{\"field_ticket_status\":{\"und\":[1]}}";
        Log.d(TAG, "Try json: " + json);
        try {
            // If the entity cannot be built, the PUT is sent without a body.
            request.setEntity(new StringEntity(json));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, app.getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpParameters, app.getConnectionTimeout());

        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpResponse response = null;

        try {
            // Protocol or network errors are only logged; response stays null and the result
            // becomes false.
            response = client.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Logs the status line, or "null" when no response arrived.
        Log.d(TAG, response != null ? response.getStatusLine().toString() : "null");
        client.getConnectionManager().shutdown();

        // Gespeichert nur, wenn der Server ohne Fehlerstatus antwortet
        return response != null && response.getStatusLine().getStatusCode() < 400;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Only failure triggers the activity; success shows nothing here.
        if (!success) activity.showCheckinError();
    }
}
