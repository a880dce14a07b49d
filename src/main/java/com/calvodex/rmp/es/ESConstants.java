package com.calvodex.rmp.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

/**
 * Elasticsearch values shared by the backup, restore and repository code. They are read from the
 * framework's Elasticsearch settings, so the product and the framework agree on them.
 */
public class ESConstants
{
	/**
	 * Name of the Elasticsearch node that runs on this machine, as the framework names it (lower
	 * case). It is the node that holds the metadata repository and the value used for index
	 * routing to this machine.
	 */
	public static final String LOCALHOST_NODE_NAME = ESClusterUtil.getLocalhostNodeName();

	/**
	 * Free disk space, in GB, that a node must keep before a backup may write to it: the
	 * es.waterMarkLow setting, else the framework's default.
	 */
	public static int esWatermarkLow = ESUtils.getESProperty("es.waterMarkLow") != null ? Integer.parseInt(ESUtils.getESProperty("es.waterMarkLow")) : com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants.ES_WATERMARK_LOW;
}
