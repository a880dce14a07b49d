/*
 * Holds one log event as a JSON object, together with a list of profile names and an optional
 * timestamp, all fixed at construction and read back through getters.
 */
package com.calvodex.ads.fw.logforward;

import java.util.List;

import org.json.JSONObject;

public class MessageObject {

    private JSONObject msg;

    private List<String> profiles;

    /**
     * Null when the two-argument constructor is used.
     */
    private Long time;

    public MessageObject(JSONObject msg, List profiles) {
        this.msg = msg;
        this.profiles = profiles;
        this.time = null;
    }

    public MessageObject(JSONObject msg, List profiles, Long time) {
        this.msg = msg;
        this.profiles = profiles;
        this.time = time;
    }

    public List<String> getProfiles() {
        return profiles;
    }

    public JSONObject getMesssage() {
        return msg;
    }

    public Long getTime() {
        return time;
    }
}
