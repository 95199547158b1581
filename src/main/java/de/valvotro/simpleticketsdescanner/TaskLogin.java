/*
 * Logs in to the server on a background thread and stores the session for later requests.
 * doInBackground POSTs the username and password as JSON to the login path, parses the JSON reply,
 * and adds the HTTP response message and code to it. If the reply holds session_name and sessid,
 * it saves them as the app cookie and then GETs the session-token path with that cookie, saving
 * the body as the CSRF token. onPostExecute gets the parsed reply on the UI thread: it sets the
 * cookie again, or clears cookie and token when the session fields are missing. If any step fails,
 * the result is null and onPostExecute does nothing.
 */
package de.valvotro.simpleticketsdescanner;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class TaskLogin extends AsyncTask<String, Void, JSONObject> {
    /**
     * Assigned only in doInBackground; onPostExecute uses it afterwards, which AsyncTask's call
     * order allows.
     */
    private AppTicketScanner app;
    private final String TAG = TaskLogin.class.getSimpleName();
    private final String login_url = "/user/login";
    private final String token_url = "/services/session/token";

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            Log.d(TAG, "Bin im PostExecute");
            try {
                if (result.has("session_name") && result.has("sessid")) {
                    app.setCookie(result.getString("session_name"), result.getString("sessid"));
                    Log.d(TAG, "eingelogt");
                } else {
                    // Reply without session fields: cookie and token are reset to empty strings,
                    // so no stale session values remain in the app.
                    app.setCookie("", "");
                    app.setXcsrftoken("");
                    Log.d(TAG, "NICHT eingelogt");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected JSONObject doInBackground(String... credentials) {
        JSONObject result;
        Log.d(TAG, "bin im Task-Background");
        try {
            Log.d(TAG, "Jetzt im Try");
            app = (AppTicketScanner) AppTicketScanner.getAppContext();
            String username = credentials[0];
            String password = credentials[1];

            String out;
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    app.getEndPointURL() + login_url).openConnection();
            conn.setConnectTimeout(app.getConnectionTimeout());
            conn.setReadTimeout(app.getConnectionTimeout());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Encoding", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestMethod("POST");

            OutputStream out1 = conn.getOutputStream();
            // getBytes() uses the platform default charset, not the declared UTF-8.
            byte[] b = json.toString().getBytes();
            out1.write(b, 0, b.length);
            out1.flush();
            out1.close();
            // For an error status such as 401 or 403, HttpURLConnection.getInputStream throws
            // IOException, so a rejected login ends in the catch and returns null instead of
            // reaching the else branch of onPostExecute.
            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // now read the response

            b = new byte[1024];
            int bytesRead;
            // Copies the body in chunks of up to 1024 bytes until read returns -1 at end of
            // stream.
            while ((bytesRead = in.read(b, 0, b.length)) != -1) {
                os.write(b, 0, bytesRead);
            }
            in.close();
            os.close();
            conn.disconnect();
            out = new String(os.toByteArray());
            // The body must be a JSON object; anything else throws JSONException, which makes the
            // method return null.
            result = new JSONObject(out);
            result.put("ResponseMessage", responseMessage);
            result.put("ResponseCode", responseCode);

            if (result.has("session_name") && result.has("sessid")) {
                // The cookie must be stored before the token request, because that request sends
                // app.getCookie() as its Cookie header.
                app.setCookie(result.getString("session_name"), result.getString("sessid"));

                final HttpURLConnection urlConnection2 = (HttpURLConnection) new URL(
                        app.getEndPointURL() + token_url).openConnection();
                urlConnection2.setRequestMethod("GET");
                urlConnection2.setRequestProperty("Cookie", app.getCookie());
                urlConnection2.setRequestProperty("Content-Encoding", "UTF-8");
                urlConnection2.setReadTimeout(app.getConnectionTimeout());
                urlConnection2.setConnectTimeout(app.getConnectionTimeout());
                final InputStream is =
                        new BufferedInputStream(urlConnection2.getInputStream());

                //read the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                                "iso-8859-1"),
                        8);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line breaks, so a token sent over several lines is joined into
                // one string.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                urlConnection2.disconnect();
                app.setXcsrftoken(sb.toString());

            }

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }
}
