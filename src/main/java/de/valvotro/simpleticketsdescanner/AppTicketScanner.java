/*
 * Application object that holds the session and talks to the web service. Activities reach it
 * through the static context set in onCreate and cast it back. The session cookie and CSRF token
 * are static fields that every request sends, and getAuthenticated only checks that both are
 * non-empty. Server address, credentials and event key come from the default preferences.
 * CallWebService and GetObjectFromWebsite run blocking HTTP calls and always wrap the outcome in a
 * JSONObject with a success flag instead of throwing. The JSONArray helpers inspect only the first
 * element of a result for an "error" key.
 */
package de.valvotro.simpleticketsdescanner;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppTicketScanner extends Application {

    private final String TAG = "App";
    SharedPreferences prefs;

    // Web-Service
    private final String endpoint = "https://www.scanner-backend.example/webservice";
    /**
     * Static, so the session outlives activities for as long as the process runs. Both values must
     * be non-empty for getAuthenticated to return true.
     */
    private static String mycookie = "";
    private static String xcsrftoken = "";

    /**
     * Used separately as both the connect timeout and the read timeout, so one request can take up
     * to about twice this value.
     */
    private static int connectionTimeout = 3000; // ms für HTTP-Connection-Timeout

    /**
     * Set in onCreate; getAppContext returns null until then.
     */
    private static Context context = null;

    public static Context getAppContext() {
        return AppTicketScanner.context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    // Returns Endpoint! (Einstellung "endpoint", sonst die feste Adresse)
    public String getEndPointURL(){
        String url = prefs.getString("endpoint", "");
        // A missing or empty "endpoint" setting falls back to the built-in address.
        return url.isEmpty() ? endpoint : url;
    }

    // Return WEB-Services Logged In Status
    public Boolean getAuthenticated(){
        Boolean bRet = false;
        if (!mycookie.isEmpty() && !xcsrftoken.isEmpty()) bRet = true;
        return bRet;
    }

    // Sets WEB-Services Session Cookie
    public void setCookie(String name, String value){
        // For example, setCookie("SESS", "abc") stores "SESS=abc", which is sent unchanged as the
        // Cookie header.
        mycookie = name + "=" + value;
        Log.d(TAG, "Cookie gesetzt");
    }

    // Returns WEB-Services Session Cookie
    public String getCookie(){
        return mycookie;
    }

    // Returns WEB-Services X-CSRF-Token
    public String getXcsrftoken(){
        return xcsrftoken;
    }

    // Sets WEB-Services X-CSRF-Token
    public void setXcsrftoken(String token){
        xcsrftoken = token;
        Log.d(TAG,"X-CSRF-Token gesetzt");
    }

    public String getPassword(){
        return prefs.getString("password","");
    }

    public String getUsername(){
        return prefs.getString("username","");
    }

    // Returns Connection Timeout for HTTP-Requests
    public int getConnectionTimeout(){
        return connectionTimeout;
    }

    // Returns Events Reference NID
    public String getEvent(){
        return prefs.getString("event","");
    }



    public boolean doLogin() {
        Boolean bRet = true;
        // LOGIN
        TaskLogin taskLogin = new TaskLogin();
        JSONObject loginResult = null;
        try {
            // get() blocks the calling thread until TaskLogin finishes. An interrupted or failed
            // run leaves loginResult null.
            loginResult = taskLogin.execute(getUsername(), getPassword()).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Only the null check decides the outcome; the content of a non-null result is not
        // inspected here.
        if (loginResult == null) {
            Toast t = Toast.makeText(this, "Login nicht möglich! ;(", Toast.LENGTH_LONG);
            t.setGravity(Gravity.TOP, 25, 400);
            t.show();
            bRet = false;
        }
        else{
            Toast t = Toast.makeText(this, "Eingeloggt!", Toast.LENGTH_LONG);
            t.setGravity(Gravity.TOP, 25, 400);
            t.show();
            bRet = true;
        }

        return bRet;
    }

    /**
     * For example, [] gives true, [{"error":"x"}] gives true, ["text"] gives true through the
     * JSONException, and [{"nid":"1"}] gives false.
     */
    public boolean JSONArrayHasError(JSONArray jsonarray){
        boolean bRet = true;

        if (jsonarray.length() < 1) return bRet;

        try {
            if (jsonarray.length()!=0) {
                if (jsonarray.getJSONObject(0).has("error")) return bRet;
            }
        } catch (JSONException e) {
            return bRet;
        }
        return !bRet;
    }

    /**
     * Follows the same cases as JSONArrayHasError: a fixed text for an empty array, the "error"
     * value, the exception text for a non-object first element, or a fallback text.
     */
    public String JSONArrayErrorMessage(JSONArray jsonarray){
        String strRet = "Abfrageergebnis ist leer.";

        if (jsonarray.length() < 1) return strRet;

        try {
            if (jsonarray.length()!=0) {
                if (jsonarray.getJSONObject(0).has("error"))
                    return jsonarray.getJSONObject(0).getString("error");
            }
        } catch (JSONException e) {
            return e.toString();
        }
        return "Unbekannter oder kein Fehler";
    }

    public boolean hasFlash(){
        return this.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Sends a GET with the cookie but no CSRF token. Any failure, whether network, HTTP status or
     * parsing, ends in the catch block with one fixed message.
     */
    public JSONObject GetObjectFromWebsite(String nid) throws JSONException {
        JSONObject jsonRet = new JSONObject();
        boolean success = false;
        String errormessage = "No or unknown error";

        String result = "";
        HttpURLConnection urlConnection;
        JSONObject jsonResult = null;

        try {
            URL url = new URL(this.getEndPointURL() + "/node/" + nid);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Cookie", this.getCookie());
            urlConnection.setRequestProperty("Content-Encoding", "UTF-8");
            urlConnection.setRequestProperty("accept", "application/json");
            urlConnection.setReadTimeout(this.getConnectionTimeout());
            urlConnection.setConnectTimeout(this.getConnectionTimeout());

            // HttpURLConnection throws from getInputStream for error status codes, so those
            // responses also end in the catch block.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            // CONVERT InputSTREAM TO STRING -> GET RESPONSE
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            in.close();
            urlConnection.disconnect();
            result = sb.toString();

            jsonResult = new JSONObject(result);
            success = true;

        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection " + e.toString());
            errormessage = "Keine Verbindung zum Server oder Event nicht gefunden!";
        }

        // Presentation of Result
        jsonRet.put("success",success);
        jsonRet.put("errormessage",errormessage);
        // Android's JSONObject.put removes the key when the value is null, so "object" is absent
        // after a failure.
        jsonRet.put("object",jsonResult);

        return jsonRet;
    }

    // Ruft den Web-Service auf (GET ohne body, PUT/POST mit JSON-body).
    // Liefert {"success":true,"data":<Antwort>} oder {"success":false,"message":<Fehler>}
    public JSONObject CallWebService(String method, String path, String body) {
        boolean success = false;
        Object data = null;
        String message;

        try {
            // The path is appended to the endpoint as given, so it must start with "/".
            HttpURLConnection conn = (HttpURLConnection) new URL(this.getEndPointURL() + path).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Cookie", this.getCookie());
            conn.setRequestProperty("X-CSRF-Token", this.getXcsrftoken());
            conn.setRequestProperty("accept", "application/json");
            conn.setReadTimeout(this.getConnectionTimeout());
            conn.setConnectTimeout(this.getConnectionTimeout());
            // GET calls pass a null body. Any other body is sent as UTF-8 JSON, which switches the
            // connection to output mode.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }

            int code = conn.getResponseCode();
            // Error codes are read from the error stream, which can be null; the text then stays
            // empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) {
                // The "\A" delimiter makes the whole stream one token; an empty stream leaves text
                // as "".
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                if (scanner.hasNext()) text = scanner.next();
                scanner.close();
            }
            conn.disconnect();

            if (code < 400) {
                // nextValue accepts any JSON value (object, array, string, number). An empty body
                // throws here, which leaves success false and falls into the no-connection
                // message.
                data = new JSONTokener(text).nextValue();
                success = true;
                message = "";
            } else {
                // Der Web-Service liefert Fehler als JSON-Array mit einer Meldung
                message = code + ": " + (text.startsWith("[") ? new JSONArray(text).optString(0) : text);
            }
        } catch (Exception e) {
            Log.e(TAG, "Fehler bei " + method + " " + path + ": " + e.toString());
            message = "Keine Verbindung zum Server: " + e.toString();
        }

        JSONObject jsonRet = new JSONObject();
        try {
            jsonRet.put("success", success);
            jsonRet.put("message", message);
            // A null data value removes the key, so failed calls carry only "success" and
            // "message".
            jsonRet.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRet;
    }

}
