package com.calvodex.rmp.ad.rangedattributes;

import com.calvodex.rmp.es.ESRetriever;

import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.SingleBucketAggregation;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches over the link (ranged attribute) and version indices whose answer sits in one chain of
 * filter aggregations ending in a top hits or a max aggregation.
 */
public class ESExecutorUtil extends ESRetriever {

	public ESExecutorUtil(String index) {
		super(index);
	}

	/**
	 * Runs the search and lists the top hits under its filter aggregations: "result" holds each
	 * hit's linkBackGuid value, frontLink, backLink and mergedLink its link fields, and for GPO
	 * links also statusArray, priorityArray, frontLinkTypeArray and linksTypeArray.
	 */
	public JSONObject executeAndRetrieveBSAggHits(String linkBackGuid, int changes, boolean isGPOLink) {
		JSONObject resultObject = new JSONObject();
		JSONArray objectData = new JSONArray();
		JSONArray frontLink = new JSONArray();
		JSONArray backLink = new JSONArray();
		JSONArray mergedLink = new JSONArray();
		JSONArray statusArray = new JSONArray();
		JSONArray priorityArray = new JSONArray();
		JSONArray frontLinkTypeArray = new JSONArray();
		JSONArray linksTypeArray = new JSONArray();
		// No top-level hits are fetched; the answer is read only from the aggregations.
		setSize(0);
		executeWithRetry();
		// Only the first top hits aggregation found, depth-first, is read.
		Aggregation found = find(getAggregations(), TopHits.class);
		if (found != null) {
			for (SearchHit hit : ((TopHits) found).getHits().getHits()) {
				Map<String, Object> source = hit.getSourceAsMap();
				// Every array gets one entry per hit, even when the field is absent, so one index
				// refers to the same hit across all arrays.
				objectData.put(source.get(linkBackGuid));
				frontLink.put(source.get("FRONTLINK_OBJECT_GUID"));
				backLink.put(source.get("BACKLINK_OBJECT_GUID"));
				mergedLink.put(source.get("MERGED_LINKS_TYPE"));
				if (isGPOLink) {
					statusArray.put(source.get("STATUS"));
					priorityArray.put(source.get("PRIORITY"));
					frontLinkTypeArray.put(source.get("FRONTLINK_TYPE"));
					linksTypeArray.put(source.get("LINKS_TYPE"));
				}
			}
		}
		// Every key is always present. The GPO arrays stay empty when isGPOLink is false.
		resultObject.put("result", objectData);
		resultObject.put("frontLink", frontLink);
		resultObject.put("backLink", backLink);
		resultObject.put("mergedLink", mergedLink);
		resultObject.put("statusArray", statusArray);
		resultObject.put("priorityArray", priorityArray);
		resultObject.put("frontLinkTypeArray", frontLinkTypeArray);
		resultObject.put("linksTypeArray", linksTypeArray);
		return resultObject;
	}

	/** Runs the search and answers the value of the max aggregation under its filter aggregations; -1 when nothing matched. */
	public long executeAndRetrieveLatestBackupId() {
		setSize(0);
		executeWithRetry();
		Aggregation found = find(getAggregations(), Max.class);
		// A max over no documents gives negative infinity, so infinity is taken as nothing
		// matched.
		if (found == null || Double.isInfinite(((Max) found).getValue())) {
			return -1L;
		}
		// The cast drops any fraction.
		return (long) ((Max) found).getValue();
	}

	/** The first aggregation of the type, looking into single bucket (filter) aggregations. */
	private static Aggregation find(Aggregations aggregations, Class<? extends Aggregation> type) {
		if (aggregations == null) {
			return null;
		}
		// Each aggregation is checked before its sub-aggregations and before its later siblings.
		for (Aggregation aggregation : aggregations) {
			if (type.isInstance(aggregation)) {
				return aggregation;
			}
			if (aggregation instanceof SingleBucketAggregation) {
				Aggregation inner = find(((SingleBucketAggregation) aggregation).getAggregations(), type);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}
}
