/*
 * Shows an HTML report for the selected event in a WebView. requestData asks the server for
 * results using the event key stored in the preferences, and passes this activity as the receiver
 * of the answer. It runs whenever the screen resumes and again when the user pulls down to
 * refresh. UpdateFromJson then picks either the HTML or an error text, loads it into the page and
 * stops the refresh spinner.
 */
package de.valvotro.simpleticketsdescanner;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAnalysis extends AppCompatActivity implements CallbackJSONUpdate {

    private AppTicketScanner app = null;
    private WebView wv;
    private SwipeRefreshLayout swipe; // Pull to Refresh

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppTicketScanner) AppTicketScanner.getAppContext();
        setContentView(R.layout.activity_analysis);

        // Web-View
        wv = (WebView)findViewById(R.id.webview1);

        // Write Analysis-Data after pulling down
        swipe = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipe.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        requestData();
                    }
                }
        );

    }

    @Override
    protected void onResume() {
        super.onResume();
        requestData();
    }

    protected void requestData(){
        // The stored event key is appended unchanged; with no event chosen it is empty and the
        // query ends in "args[0]=".
        new TaskHttpGet(this).execute("/ticketingresults.json?args[0]=" + app.getEvent());
    }

    @Override
    public void UpdateFromJson(JSONObject result) {
        // Fallback text. It stays when "success" is missing or "data" has no object with "html" at
        // index 0, because the JSONException skips the assignment.
        String data = getString(R.string.activity_analysis_message_nodata);
        try {
            if (!result.getBoolean("success")) {
                data = result.getString("message");
            }
            else{
                data = result.getJSONArray("data").getJSONObject(0).getString("html");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs on every answer, including failures, so the spinner started by a pull is always
        // stopped here.
        wv.loadData(data, "text/html; charset=utf-8", "UTF-8");
        // Tell down-pulldown loader, that it is ready(!)
        swipe.setRefreshing(false);
    }

}
