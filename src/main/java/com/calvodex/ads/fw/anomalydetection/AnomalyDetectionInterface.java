/*
 * Declares the hooks the anomaly-detection framework calls for source data, event and entity
 * lookup, real-time log forwarding, model storage, state notification and processor assignment, so
 * the analytics code depends only on this contract.
 */
package com.calvodex.ads.fw.anomalydetection;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

import zml.lib.ueba.core.EventType;
import zml.lib.ueba.core.UEBAModel;

public interface AnomalyDetectionInterface {
	public void addQuery(SelectQuery query);
	public void setAnomalyDetectionSourceData(DataObject anomalyDetectionDO, long anomalyDetectionSourceId, JSONObject anomalyDetectionSource) throws DataAccessException;
	public JSONObject fetchEvents(JSONObject request, AnomalyDetectionSource source);
	public JSONObject getEntityDetails(AnomalyDetectionSource anomalyDetectionSource, JSONObject event, String entityField);
	public String getEntityName(AnomalyDetectionSource anomalyDetectionSource, JSONObject event, String entityField);
	public void addOrUpdateRTALogForwarder(List<Long> list);
	public void removeRTALogForwarder(List<Long> list);
	public UEBAModel fetchModelFromRedis(String modelId, EventType eventType) throws Exception;
	public void writeModelToRedis(String redisUUIDModelId, UEBAModel uebaModel, EventType eventType) throws Exception;
	public void anomalyForwarder(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyJSONObject, JSONObject forwarderConfig, Logger logger);
	/**
	 * AnalyticsTask calls this with true when its two-minute sync schedule is created and with
	 * false once all three of its analysis loops have stopped.
	 */
	public void anomalyDetectionStateNotifier(boolean ongoing);
	public void writeModelsToSharedStorage(String fsModelId, EventType fsWriteEventType, UEBAModel uebaModel) throws Exception;
	/**
	 * AnalyticsTask treats a null return as no restriction on which source ids this processor
	 * handles; a non-null set limits scheduled and catch-up work to its members.
	 */
	public Set<Long> getCurrentProcessorSourceIds();
	public void syncRTAProfileToALLProcessors(Long anomalyDetectionSourceId);
}
