/*
 * Declares storage for playbook prioritizers, one per alert profile id, plus the CRN score map and
 * playbook-to-log-type map. The setters for the two maps take an alert profile id, but their
 * getters and the clear method take none.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.adapter.storage;

import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.core.PlayBookPrioritizer;

import java.util.HashMap;
import java.util.List;

public interface  PlayBookStorageHandler
{
	PlayBookPrioritizer getPlayBookPrioritizer(Long alertProfileId);

	void setPlayBookPrioritizer(Long alertProfileId,PlayBookPrioritizer playBookPrioritizer,Long CRNScoreMapLastModifiedTime);

	void removePlayBookPrioritizer(Long alertProfileId);

	/**
	 * The score map is keyed first by string and then by long id, with integer scores as values.
	 */
	void setCRNScoreMapData(HashMap<String, HashMap<Long, Integer>> crnScoreMapData, Long alertProfileId);

	HashMap<String, HashMap<Long, Integer>> getCRNScoreMapData();
	
	void setPlayBookVsLogtype(HashMap<Long, List<Long>> playBookVsLogType, Long alertProfileId);
	
	HashMap<Long, List<Long>> getPlayBookVsLogType();
	
	void clearAlertprofileVsPlayBookPrioritizer();
}
