/*
 * Callback that receives each qualifying batch's event unique ids and a JSON object of batch
 * properties.
 */
package com.calvodex.o365.server.alert.threshold;

import org.json.JSONObject;

public interface ThresholdNotifier {

    void notifyBatch(Object[] uniqueId, JSONObject properties);
}
