package com.calvodex.rmp.gsuite.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the Google Workspace backup explorer shows and searches, per service (0 mail, 1 contacts,
 * 2 calendar, 3 drive, as TYPE of the explorer requests): the fields of the backed up items
 * (fieldDetails), how each field is searched (fieldsSearchType), the i18n keys of the field names
 * (i18nKeys) and the fields a plain search looks in (defaultSearchFields).
 */
public class GExplorerConstants
{
	/** Search types of a field. */
	public static final String KEYWORD = "KEYWORD";
	public static final String DATETIME = "DATETIME";
	public static final String SIZE = "SIZE";

	private static final String[][] MAIL_FIELDS = { { "subject", KEYWORD }, { "from", KEYWORD }, { "to", KEYWORD }, { "cc", KEYWORD }, { "received_time", DATETIME }, { "size", SIZE } };
	private static final String[][] CONTACT_FIELDS = { { "display_name", KEYWORD }, { "email_addresses", KEYWORD }, { "phone_numbers", KEYWORD }, { "organization", KEYWORD } };
	private static final String[][] CALENDAR_FIELDS = { { "summary", KEYWORD }, { "location", KEYWORD }, { "organizer", KEYWORD }, { "start_time", DATETIME }, { "end_time", DATETIME } };
	private static final String[][] DRIVE_FIELDS = { { "name", KEYWORD }, { "mime_type", KEYWORD }, { "owner", KEYWORD }, { "modified_time", DATETIME }, { "size", SIZE } };
	/**
	 * The index of each array is the service TYPE (0 mail … 3 drive), so this order must match
	 * ITEM_TYPES and defaultSearchFields.
	 */
	private static final String[][][] SERVICE_FIELDS = { MAIL_FIELDS, CONTACT_FIELDS, CALENDAR_FIELDS, DRIVE_FIELDS };

	/** Per service: its fields as INTERNAL_NAME, DISPLAY_NAME (an i18n key) and UI_SEARCH_TYPE. */
	public static final JSONObject fieldDetails = new JSONObject();

	/** Field name to search type. */
	public static final JSONObject fieldsSearchType = new JSONObject();

	/** Field name to the i18n key of its name. */
	public static final JSONObject i18nKeys = new JSONObject();

	/** Per service: the fields a search without a field looks in. */
	public static final JSONObject defaultSearchFields = new JSONObject()
			.put("0", new JSONArray().put("subject").put("from").put("to"))
			.put("1", new JSONArray().put("display_name").put("email_addresses"))
			.put("2", new JSONArray().put("summary").put("location"))
			.put("3", new JSONArray().put("name"));

	/**
	 * fieldsSearchType and i18nKeys are keyed by field name across all services. A name used by
	 * two services, such as "size", must keep the same search type, or the later service
	 * overwrites the earlier one.
	 */
	static
	{
		for (int type = 0; type < SERVICE_FIELDS.length; type++)
		{
			JSONArray fields = new JSONArray();
			for (String[] field : SERVICE_FIELDS[type])
			{
				// For example, "subject" gets the key "rmp.gsuite.explorer.field.subject".
				String key = "rmp.gsuite.explorer.field." + field[0];
				fields.put(new JSONObject().put("INTERNAL_NAME", field[0]).put("DISPLAY_NAME", key).put("UI_SEARCH_TYPE", field[1]));
				fieldsSearchType.put(field[0], field[1]);
				i18nKeys.put(field[0], key);
			}
			// The key is the type as a string, matching the String.valueOf(type) lookups.
			fieldDetails.put(String.valueOf(type), fields);
		}
	}
}
