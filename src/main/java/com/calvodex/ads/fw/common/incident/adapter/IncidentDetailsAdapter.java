/*
 * Declares product-specific hooks for incident details. It detects notes in a create payload,
 * adjusts incident and table JSON for the user's bundle and time zone, lists users with an
 * optional unassigned entry, resolves user names, and runs a status update action given status
 * rows and a message builder.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IncidentDetailsAdapter {

    public boolean isNotesAvailable(JSONObject param);

    void customizeData(JSONObject object, Long userId, JSONObject requestJSON, ADSResourceBundle resourceBundle, TimeZone timeZone);

    JSONArray getUsersList(Long userId, boolean showUnassigned) throws BaseStatusCode;

    String getUserName(Long userId) throws BaseStatusCode;

    /**
     * Only this hook and customizeTableData declare checked failures beyond user lookups; the JSON
     * customizers throw none.
     */
    void updateStatusAction(DataObject statusDO, Row statusRow, String statusType, String statusReference, StringBuilder message) throws DataAccessException;

    void customizeTableData(JSONObject tableDataJSON, ADSResourceBundle resourceBundle, TimeZone timeZone) throws  BaseStatusCode;
}
