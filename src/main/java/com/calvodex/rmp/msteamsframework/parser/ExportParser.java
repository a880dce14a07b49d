package com.calvodex.rmp.msteamsframework.parser;

import org.json.JSONObject;

/**
 * The export form of a backed-up Teams channel message: the message as Microsoft Graph gave it, without the
 * fields the backup added for its own use.
 */
public class ExportParser {

    /** Location of the channel's files folder, kept with each message only for the backup. */
    private static final String FILE_DIR_REF = "FileDirRef";

    private final JSONObject message;

    public ExportParser(JSONObject message) {
        this.message = message;
    }

    public JSONObject getMessageJson() {
        // A new object is built so the stored message keeps FileDirRef. Nested values are the same
        // objects as in the stored message, not copies.
        JSONObject messageJson = new JSONObject();
        for (String key : message.keySet()) {
            if (!FILE_DIR_REF.equals(key)) {
                messageJson.put(key, message.get(key));
            }
        }
        return messageJson;
    }
}
