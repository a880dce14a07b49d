/*
 * Provides a no-op implementation of AnomalyDetectionInterface: every void method does nothing,
 * and every getter returns an empty JSONObject, an empty string, an empty set or null, so callers
 * such as AnalyticsTask run without any storage, forwarding or notification work taking place.
 */
package com.calvodex.ads.fw.anomalydetection;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

import zml.lib.ueba.core.EventType;
import zml.lib.ueba.core.UEBAModel;

public class AnomalyDetectionImpl implements AnomalyDetectionInterface{

	@Override
	public void addQuery(SelectQuery selectQuery) {
	}

	@Override
	public void setAnomalyDetectionSourceData(DataObject dataObject, long anomalyDetectionSourceId, JSONObject anomalyDetectionSource) throws DataAccessException {
	}

	@Override
	public JSONObject fetchEvents(JSONObject request, AnomalyDetectionSource anomalyDetectionSource) {
		return new JSONObject();
	}

	@Override
	public JSONObject getEntityDetails(AnomalyDetectionSource anomalyDetectionSource, JSONObject event, String entityField) {
		return new JSONObject();
	}
	
	@Override
	public String getEntityName(AnomalyDetectionSource anomalyDetectionSource, JSONObject event, String entityField) {
		return "";
	}

	@Override
	public void addOrUpdateRTALogForwarder(List<Long> anomalyDetectionSourceIds) {
	}

	@Override
	public void removeRTALogForwarder(List<Long> anomalyDetectionSourceIds) {
	}

	/**
	 * Returns null, so a caller receives no stored model for any name and event type.
	 */
	@Override
	public UEBAModel fetchModelFromRedis(String anomalyName, EventType eventType) throws Exception {
		return null;
	}

	@Override
	public void writeModelToRedis(String anomalyName, UEBAModel existingModel, EventType createEventType) throws Exception {
	}

	@Override
	public void anomalyForwarder(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyJSONObject, JSONObject forwarderConfig, Logger logger) {	
	}
	
	/**
	 * AnalyticsTask calls this with true when its periodic sync starts and with false when it
	 * stops; this implementation ignores both.
	 */
	@Override
	public void anomalyDetectionStateNotifier(boolean ongoing) {	
	}
	
	@Override
	public void writeModelsToSharedStorage(String anomalyName, EventType createEventType, UEBAModel model) throws Exception {
	}

	/**
	 * Returns an empty set rather than null; AnalyticsTask treats null as no restriction, while an
	 * empty set under FAILOVER_LB_RP filters out every id passed to addCatchUpSourceIds.
	 */
	@Override
	public Set<Long> getCurrentProcessorSourceIds() {
		return Collections.emptySet();
	}

	@Override
	public void syncRTAProfileToALLProcessors(Long anomalyDetectionSourceId) {
	}
	
}
