package com.calvodex.rmp.constants;

/**
 * The stores of data kept in step with the clients (ClientSyncManager): each has its store id
 * and the number of entries it keeps. Per-domain stores take their base id plus the domain id, so
 * their base ids lie apart from the other stores.
 */
public enum DataStoreType {

	/**
	 * For example, a store with base 1000 for domain 7 gets id 1007.
	 */
	DomainInfo(1, 100),
	RecentOperationInfo(1000, 50);

	public final int id;

	public final int defaultSize;

	DataStoreType(int id, int defaultSize) {
		this.id = id;
		this.defaultSize = defaultSize;
	}
}
