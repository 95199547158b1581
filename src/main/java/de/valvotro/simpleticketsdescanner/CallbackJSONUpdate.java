package de.valvotro.simpleticketsdescanner;

import org.json.JSONObject;

/**
 * Implementers read "success" from the result and, when it is false, "message".
 */
public interface CallbackJSONUpdate {

    // Delivers resulted data of the API to each Post
    void UpdateFromJson(JSONObject result);

}
