// Stand-in for Umeng push's UMessage (the push service can't be had): title and text of a push,
// read from the message JSON or from its nested "body" object.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String title;
    public String text;

    public UMessage(JSONObject json) throws JSONException {
        JSONObject body = json.optJSONObject("body");
        title = pick(json, body, "title");
        text = pick(json, body, "text");
    }

    private static String pick(JSONObject json, JSONObject body, String key) {
        if (json.has(key) || body == null) {
            return json.optString(key);
        }
        return body.optString(key);
    }
}
