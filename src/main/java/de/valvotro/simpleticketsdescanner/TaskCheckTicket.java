package de.valvotro.simpleticketsdescanner;

import android.graphics.Color;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Prüft die gescannte Node-ID (Ticket oder Dauerkarte) und zeigt das Ergebnis in ActivityMain
public class TaskCheckTicket extends AsyncTask<String, Void, JSONObject> {
    private AppTicketScanner app;
    private ActivityMain activity;
    private String nid;

    public TaskCheckTicket(ActivityMain act) {
        activity = act;
        app = (AppTicketScanner) AppTicketScanner.getAppContext();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        nid = params[0];
        JSONObject result = new JSONObject();
        try {
            result = app.GetObjectFromWebsite(nid);
            // Dauerkarte: bisherige Nutzungen bei dieser Veranstaltung mitladen
            if (result.getBoolean("success") && "sticket".equals(result.getJSONObject("object").optString("type"))) {
                result.put("usages", app.CallWebService("GET",
                        "/sticketusages.json?args[0]=" + nid + "&args[1]=" + app.getEvent(), null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        boolean valid = false;
        String message;
        String title = "";

        try {
            if (!result.getBoolean("success")) {
                message = result.getString("errormessage");
            } else {
                JSONObject node = result.getJSONObject("object");
                String type = node.optString("type");
                title = node.optString("title");

                if ("ticket".equals(type)) {
                    if (!app.getEvent().equals(fieldValue(node, "field_ticket_event", "target_id"))) {
                        message = activity.getString(R.string.mainactivity_status_ticket_wrongevent);
                    } else if ("1".equals(fieldValue(node, "field_ticket_status", "value"))) {
                        message = activity.getString(R.string.mainactivity_status_ticket_checkedin);
                        activity.makeCheckoutAvailable(nid);
                    } else {
                        valid = true;
                        message = activity.getString(R.string.mainactivity_status_ticket_valid);
                        new TaskSetTicketUsed(activity).execute(nid);
                    }
                } else if ("sticket".equals(type)) {
                    JSONObject usages = result.getJSONObject("usages");
                    if (!usages.getBoolean("success")) {
                        message = usages.getString("message");
                    } else {
                        String checkedInUsage = "";
                        JSONArray rows = usages.getJSONArray("data");
                        for (int i = 0; i < rows.length(); i++) {
                            if ("1".equals(rows.getJSONObject(i).optString("status")))
                                checkedInUsage = rows.getJSONObject(i).getString("nid");
                        }
                        if (!checkedInUsage.isEmpty()) {
                            message = activity.getString(R.string.mainactivity_status_ticket_checkedin);
                            activity.makeCheckoutAvailableSticket(checkedInUsage);
                        } else {
                            valid = true;
                            message = activity.getString(R.string.mainactivity_status_ticket_valid);
                            new TaskSetSeasonTicketUsed(activity).execute(nid);
                        }
                    }
                } else {
                    message = activity.getString(R.string.mainactivity_status_noticket);
                }
            }
        } catch (JSONException e) {
            message = e.toString();
        }

        activity.tv1.setBackgroundColor(valid ? Color.GREEN : Color.rgb(240, 0, 0));
        activity.tv1.setText(message);
        activity.tv2.setText(title);
    }

    // Liest den ersten Wert eines Drupal-Feldes ({"und":[{key: …}]}), sonst ""
    private static String fieldValue(JSONObject node, String field, String key) {
        JSONObject f = node.optJSONObject(field);
        JSONArray und = f == null ? null : f.optJSONArray("und");
        JSONObject first = und == null ? null : und.optJSONObject(0);
        return first == null ? "" : first.optString(key);
    }
}
