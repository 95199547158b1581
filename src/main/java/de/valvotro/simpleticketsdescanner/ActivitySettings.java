/*
 * Settings screen built from an XML preference layout, covering credentials, the event choice and
 * the optional flashlight switch. Changes to the stored preferences reach
 * onSharedPreferenceChanged, which logs in again after credential edits and refreshes the
 * summaries. A tap on the event entry loads the event list in the background and shows it as a
 * pick list. The chosen event's key and title are written to the preferences, where ActivityMain
 * and AppTicketScanner read them. The listener is registered in onCreate and removed in onDestroy.
 */
package de.valvotro.simpleticketsdescanner;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private AppTicketScanner app = null;
    Preference passwordPref;
    Preference usernamePref;
    Preference eventPref;
    /**
     * Keeps the last loaded array so the pick handler can map the tapped row back to its "nid" and
     * "title".
     */
    JSONArray eventlist = null;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        app = (AppTicketScanner) AppTicketScanner.getAppContext();

        Toast.makeText(this, "Zurück mit Back-Button.", Toast.LENGTH_SHORT).show();

        // Setup the initial values
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        passwordPref = findPreference("password");
        usernamePref = findPreference("username");

        Preference flashPref = findPreference("useflashlight");
        // Removes the flashlight switch on devices without a flash. ActivityMain also skips
        // reading the setting there.
        if (!app.hasFlash())
            getPreferenceScreen().removePreference(flashPref);

        // Set up a listener whenever a key changes
        usernamePref.setOnPreferenceChangeListener(this);

        // EVENT-Einstellungen behandeln

        eventPref = findPreference("event");
        // Every tap loads the list again, so the dialog always reflects the server's current
        // events.
        eventPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Laden im Hintergrund, die Liste kommt in showEventList() an
                new TaskLoadEventList(ActivitySettings.this) {
                    @Override
                    protected void onPostExecute(JSONArray result) {
                        // Skips the dialog when the activity is already closing, since a dialog
                        // cannot be shown on a finishing window.
                        if (!isFinishing()) showEventList(result);
                    }
                }.execute();
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs.
                return false;
            }

            void showEventList(JSONArray result) {

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivitySettings.this, android.R.layout.select_dialog_item);

                // Load Events
                boolean ret = false;
                eventlist = result;
                String errormessage = "";

                // Am json-array prüfen
                if(eventlist != null){
                    // An empty array, or one whose first element carries an "error" key or is not
                    // an object, counts as a failure.
                    if (!app.JSONArrayHasError(eventlist)) {
                        ret = true;
                    } else {
                        errormessage = app.JSONArrayErrorMessage(eventlist);
                    }
                } else {
                    errormessage = "Unbekannter Fehler beim Abruf der Events";
                }

                // Daten für Formular reparieren
                if (ret){
                    // Rows are added in array order, so a row's position equals its index in
                    // eventlist. One entry without "time" or "title" stops the loop and leads to
                    // the error dialog instead.
                    for (int i = 0; i < eventlist.length(); i++) {
                        try {
                            JSONObject jsonObject = eventlist.getJSONObject(i);
                            arrayAdapter.add(jsonObject.getString("time") + " - " + jsonObject.getString("title"));
                        } catch (JSONException el) {
                            ret = false;
                            errormessage = el.toString();
                            break;
                        }
                    }
                }

                if (ret){
                    // Bau - Dialog
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(ActivitySettings.this);
                    builderSingle.setTitle("Choose..");
                    builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Im preferences gespeichert wird der Key
                            String nid = "-1";
                            String title = getString(R.string.general_undefined);
                            try {
                                nid = eventlist.getJSONObject(which).getString("nid");
                                title = eventlist.getJSONObject(which).getString("title");
                            } catch (JSONException el) {
                                Toast.makeText(ActivitySettings.this, el.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActivitySettings.this);
                            SharedPreferences.Editor editor =  defaultSharedPreferences.edit();
                            // The title is stored before the key because the change listener for
                            // "event" reads "event_string" to build the summary. Each apply
                            // notifies the listener about the keys it changed.
                            editor.putString("event_string", title);
                            editor.apply();
                            editor.putString("event", nid);
                            editor.apply();
                        }
                    });
                    builderSingle.show();
                }else {
                    // Bau - Dialog -> Error /////////////
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(ActivitySettings.this);
                    builderSingle.setTitle("Error");
                    builderSingle.setMessage(errormessage);
                    // Error
                    builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderSingle.show();
                }
        }
        });

        usernamePrefSetSummary();
        eventPrefSetSummary();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every value, so the new username is always stored.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Each credential change triggers a fresh login with the values stored at that moment,
        // then updates both summaries.
        if (key.equals("username") || key.equals("password")){
            app.doLogin();
            usernamePrefSetSummary();
        }

        if (key.equals("event")){
            eventPrefSetSummary();
        }
    }

    void eventPrefSetSummary(){
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString("event_string", getString(R.string.general_undefined));
        eventPref.setSummary(value);
    }

    void usernamePrefSetSummary(){
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString("username", getString(R.string.general_undefined));
        usernamePref.setSummary(value);
        value = PreferenceManager.getDefaultSharedPreferences(this).getString("password","");
        // Any non-empty password is shown as five asterisks; an empty one shows the undefined
        // placeholder.
        if ("".equals(value)) value = getString(R.string.general_undefined);
        else value = "*****";
        passwordPref.setSummary(value);

    }

}
