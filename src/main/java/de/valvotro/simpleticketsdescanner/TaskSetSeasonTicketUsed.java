/*
 * Records one use of a season ticket by POSTing a new sticket_usage node to the server's node
 * path. The node links the scanned ticket value to the app's current event, with status 1. The
 * request sends the cookie and CSRF token stored in the app. doInBackground returns true only for
 * a response with status below 400, and onPostExecute asks the activity to show a check-in error
 * on false.
 */
package de.valvotro.simpleticketsdescanner;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class TaskSetSeasonTicketUsed extends AsyncTask<String, Void, Boolean> {
    private AppTicketScanner app;
    private final String TAG = "TaskSetSeasonTicketUsed";
    /**
     * Gets the failure callback in onPostExecute on the UI thread.
     */
    ActivityMain activity;

    public TaskSetSeasonTicketUsed(ActivityMain act) {
        activity = act;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        app = (AppTicketScanner) AppTicketScanner.getAppContext();

        String url = app.getEndPointURL() + "/node";
        HttpPost request = new HttpPost(url);
        request.addHeader("X-CSRF-Token", app.getXcsrftoken());
        request.addHeader("Cookie", app.getCookie());
        request.addHeader("Content-Encoding", "UTF-8");
        request.addHeader("accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        // the scanned ticket value is escaped so it cannot alter the JSON structure
        String json = "{\"type\":\"sticket_usage\",\"field_ticket_status\":{\"und\":[\"1\"]},\"field_ticket_event\":{\"und\":\"" + app.getEvent() + "\"},\"field_sticket_usage_ticket\":{\"und\":" + JSONObject.quote(params[0]) + "}}";
        Log.d(TAG, "Try json: " + json);
        try {
            // If the entity cannot be built, the request is still sent, but without a body.
            request.setEntity(new StringEntity(json));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpParams httpParameters = new BasicHttpParams();
        // One timeout value serves both for opening the connection and for waiting on data, in
        // milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, app.getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpParameters, app.getConnectionTimeout());

        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpResponse response = null;

        try {
            // A protocol or network failure leaves response null, which the return below treats as
            // failure.
            response = client.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, String.valueOf(response));
        // Each call builds its own client and shuts it down here, releasing its connections.
        client.getConnectionManager().shutdown();

        // Gespeichert nur, wenn der Server ohne Fehlerstatus antwortet
        return response != null && response.getStatusLine().getStatusCode() < 400;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // success is never null because doInBackground always returns a primitive boolean
        // expression, so unboxing it is fine.
        if (!success) activity.showCheckinError();
    }
}
