package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The command a profile collects its data with: the COMMAND of the profile (O365ProfileDetails),
 * with each %KEY% in it replaced by the value of KEY in the profile's run properties.
 */
public class ProfileCommandBuilder {

	private static final String PROFILES = "O365ProfileDetails";

	public static String buildCommand(Long profileId, JSONObject profileProps) throws Exception {
		DataObject dataObject = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
		// Null when the profile has no row or no COMMAND.
		if (dataObject.isEmpty() || dataObject.getFirstRow(PROFILES).get("COMMAND") == null) {
			return null;
		}
		String command = (String) dataObject.getFirstRow(PROFILES).get("COMMAND");
		for (Iterator<String> keys = profileProps.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = profileProps.opt(key);
			// JSONObject.NULL is not null here, so it is inserted as the text "null". Placeholders
			// without a property remain as %KEY%.
			if (value != null && command.contains("%" + key + "%")) {
				// Replaces every occurrence. Keys are substituted one after another, so a value
				// containing another %KEY% may be replaced later.
				command = command.replace("%" + key + "%", String.valueOf(value));
			}
		}
		return command;
	}
}
