package com.calvodex.ads.fw.common.incident.data.provider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentTicketHandler;
import com.calvodex.ads.fw.common.incident.TicketingToolsHandlerUtils;
import com.calvodex.ads.fw.common.incident.TicketingToolsResponseHandlerUtils;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;
import com.calvodex.ads.fw.common.incident.data.formatter.IncidentTabParticipantDataFormatter;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentTabDetailsRepository;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class fetches the incident tab details.
 */
public class IncidentTabDataProvider
{
	private static final Logger LOGGER = Logger.getLogger(IncidentTabDataProvider.class.getName());

	/**
	 * This method is used to fetch all the incident tab details.
	 *
	 * @param locale Locale of the current user.
	 * @return Returns a JSONObject which contains all the incident tabs with components.
	 * @throws BaseStatusCode Exception thrown while the resource bundle cannot be loaded or the incident tab components is empty.
	 */
	public static JSONObject getIncidentTabUIDetails(Locale locale) throws BaseStatusCode,DataAccessException
	{
		// Stays null only if the lookup throws, and in that case the method has already thrown
		// status 1003, so the loop below never sees a null bundle.
		ADSResourceBundle resourceBundle = null;
		try
		{
			resourceBundle = I18N.getInstance().getBundle(locale);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting resource bundle for incident tab details ", e);
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		JSONObject incidentTabData = new JSONObject();
		JSONArray tabDetailsArray = IncidentTabDetailsRepository.getInstance().getTabDetailsJsonArray();
		// An empty tab list is an error (status 7430) rather than an empty response.
		if(tabDetailsArray.length() == 0)
		{
			throw BaseStatusCode.getBaseStatusCode(7430);
		}
		// Each tab's "title" holds a resource key and is replaced in place with the localized
		// text. This changes the array returned by the repository, so whether a second call sees
		// keys or already-translated text depends on whether that array is shared.
		for(int i=0; i<tabDetailsArray.length(); i++)
		{
			JSONObject tabObject = tabDetailsArray.getJSONObject(i);
			tabObject.put("title", resourceBundle.getString((String) tabObject.get("title")));
		}
		JSONObject tabComponents = IncidentTabDetailsRepository.getInstance().getTabVsUIComponentObject();
		incidentTabData.put("TABS", tabDetailsArray);
		incidentTabData.put("TAB_COMPONENTS", tabComponents);
		return incidentTabData;
	}

	/**
	 * This method is used to fetch the requested tab details of the corresponding incident.
	 *
	 * @param incidentId Id of the corresponding incident.
	 * @param userId Id of the current user.
	 * @param requestJSON JSONObject which contains the requested tab name.
	 * @param locale Locale of the current user.
	 * @param timeZone TimeZone of the current user.
	 * @return Returns the JSONObject which contains the requested tab details.
	 */
	public static JSONObject getIncidentTabDetails(Long incidentId, Long userId, JSONObject requestJSON, Locale locale, TimeZone timeZone) throws DataAccessException, BaseStatusCode {
		JSONObject incidentTabData = new JSONObject();
		// At least one tab name is required. A missing or empty "TAB_NAME" array fails with status
		// 7427 instead of returning an empty object.
		JSONArray tabNamesArray = requestJSON.optJSONArray("TAB_NAME");
		if (tabNamesArray != null && tabNamesArray.length() > 0) {
			for (int i = 0; i < tabNamesArray.length(); i++) {
				String tabName = tabNamesArray.getString(i);
				IncidentTabDataAdapter incidentTabDataAdapter = IncidentTabDetailsRepository.getInstance().getTabDataAdapter(tabName);
				// Each tab's data is stored under its own name in one shared result object. The
				// participant formatter and the adapter's extra details then work on that whole
				// object, so a later tab can see, or alter, data added for earlier tabs.
				incidentTabData.put(tabName, incidentTabDataAdapter.getData(tabName, incidentId, userId, locale, timeZone, requestJSON));
				IncidentTabParticipantDataFormatter.getInstance().formatParticipantData(userId,locale,tabName,incidentTabData);
				incidentTabDataAdapter.getAdditionalDetails(tabName, incidentTabData);
				// When remediation data is requested, the result object is replaced by whatever
				// the remediation call returns, once per tab. Later tabs are written into that
				// returned object.
				if(requestJSON.optBoolean("GET_REMEDIATION_DATA")){
					incidentTabData = IncidentAdapterFactory.getIncidentTabDataAdapter().getRemediationData(incidentTabData, locale);
				}
			}
			return incidentTabData;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * This method is used to fetch the details for unsaved incident details such as tab components and values.
	 *
	 * @param userId Id of the current user.
	 * @param requestJSON JSONObject which contains the requested tab names.
	 * @param timeZone TimeZone of the current user.
	 * @param locale Locale of the current user.
	 * @return Returns the JSONObject which contains the data for unsaved incidents.
	 */
	public static JSONObject getUnsavedIncidentTabDetails(Long userId, JSONObject requestJSON, TimeZone timeZone, Locale locale) throws DataAccessException, BaseStatusCode {
		JSONObject incidentTabData = IncidentAdapterFactory.getIncidentTabDataAdapter().getUnsavedIncidentTabData(userId, requestJSON, timeZone, locale);
		return incidentTabData;
	}

	/**
	 * This method is used to fetch the ticket details for corresponding incident.
	 * @param userId Id of the current user.
	 * @param incidentId Id of the corresponding incident.
	 * @param timeZone TimeZone of the current user.
	 * @param locale Locale of the current user.
	 * @return Returns the JSONObject which contains the ticket details for the corresponding incident.
	 * @throws Exception Exception thrown while fetching ticket details for the corresponding incident.
	 */
	public static JSONObject getCreatedTicketDetailsForIncident(Long userId, Long incidentId, TimeZone timeZone, Locale locale) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentVsTicketIntegratedTool"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentVsTicketIntegratedTool", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
		// The join matches ticket links to their tool configuration through TOOL_ID, and only rows
		// with INCIDENT_ID equal to the given incident are read.
		selectQuery.addJoin(new Join("ADSIncidentVsTicketIntegratedTool", "ADSIncidentManagementCenter", new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, 1));
		Criteria criteria = new Criteria(Column.getColumn("ADSIncidentVsTicketIntegratedTool", "INCIDENT_ID"), incidentId, 0);
		selectQuery.setCriteria(criteria);
		DataObject incidentVsTicketDO = DBHandler.getPersistenceObject().get(selectQuery);
		// An incident with no ticket link gets an empty object, not null or an error.
		if(incidentVsTicketDO != null && !incidentVsTicketDO.isEmpty()){
			// Only the first row of each table is used, so if an incident has several ticket links
			// just one of them is reported.
			Row configRow = incidentVsTicketDO.getFirstRow("ADSIncidentManagementCenter");
			String toolDisplayKey = (String) configRow.get("TOOL_DISPLAY_KEY");
			String imgClass = (String) configRow.get("IMG_CLASS");
			Row incidentVsTicketRow = incidentVsTicketDO.getFirstRow("ADSIncidentVsTicketIntegratedTool");
			String ticketID = (String) incidentVsTicketRow.get("TICKET_IDENTIFIER");
			String ticketDocId = IncidentTicketHandler.getTicketDocIdForIncident(incidentId, incidentVsTicketDO, incidentVsTicketRow);
			JSONObject ticketResponse = IncidentAdapterFactory.getIncidentTicketTabDataAdapter().getCreatedTicketDetailsForIncident(userId, incidentId, ticketDocId, timeZone, locale);
			// A null answer from the ticket tab adapter means no stored ticket details. In that
			// case a live fetch from the tool is tried, but only while the ticketing connection is
			// enabled; otherwise a 404-style "enable" message is returned instead.
			if(ticketResponse == null){
				ticketResponse = new JSONObject();
				if(TicketingToolsHandlerUtils.isConnectionEnabled()){
					Long toolID = (Long) configRow.get("TOOL_ID");
					String toolName = (String) configRow.get("TOOL_NAME");
					JSONObject ticketData = IncidentTicketHandler.fetchExisitngTicketDetails(toolID, ticketID, null, null, userId, locale, timeZone, Boolean.FALSE);
					// These fields make the live-fetched ticket look like a stored integration
					// document with an empty doc id, so the client can handle both kinds the same
					// way.
					ticketData.put("integration_doc_id", "");
					ticketData.put("incident_integration_id", incidentId);
					ticketData.put("is_integration_doc", true);
					ticketData.put("integration_tool", toolName);
					ticketData.put("integration_type", "TICKETING_TOOL");
					ticketData.remove("STATUS");
					// "integration_data" is kept as a JSON string, so it is parsed, changed and
					// written back as a string.
					JSONObject ticketIntegrationData = new JSONObject(ticketData.getString("integration_data"));
					ticketIntegrationData.put("tool_id", ticketIntegrationData.optString("tool_id"));	// store the tool id as a string.
					ticketData.put("integration_data", ticketIntegrationData.toString());
					ticketResponse.put("TICKET_STATUS", ticketData);
				}
				else{
					ticketResponse.put("TICKET_STATUS", TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(404,IncidentManagementStatus.IncidentManagementClientStatus.TICKET_ENABLE_MESSAGE.getMessage(),"enable"));
				}
			}
			// The tool's display key and image class are added on every path that has a ticket
			// link, whichever branch filled the ticket status.
			ticketResponse.put("TOOL_NAME", toolDisplayKey);
			ticketResponse.put("IMG_CLASS", imgClass);
			return ticketResponse;
		}
		else{
			return new JSONObject();
		}
	}
}
