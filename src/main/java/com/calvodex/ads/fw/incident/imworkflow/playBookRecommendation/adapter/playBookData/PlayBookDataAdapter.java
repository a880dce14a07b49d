/*
 * Declares the data operations playbook recommendation relies on: storing recommendation inputs
 * for an alert profile, reading them back as a map keyed by id, listing devices, and resolving a
 * user id from a profile id.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.adapter.playBookData;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public interface PlayBookDataAdapter
{
	void putProfileVsPlaybookRecommendationData(List<String> criteriaClassifierList, List<String> reportClassifierList, List<String> criteriaFields, List<String> reportUniqueKeyList, List<Long> executedPlayBookIds, Long alertProfileId, Boolean recommendedPlaybooksFromStaticData, Boolean isRecommendationSet);

	HashMap<Long, HashMap<String,Object>> getProfileVsPlayBookDataMap();

	JSONArray getDeviceListForPlayBooks();

	Long getUserIDForTheProfileID(Long resourceId);
}
