package com.calvodex.rmp.es.cluster;

/**
 * Names of the dynamic index settings the product changes on running indices.
 */
public class UpdateDynamicSettings
{
	/** Node names an index's shards may be allocated to. */
	public static final String indexRoutingAllocationInclude = "index.routing.allocation.include._name";
}
