/*
 * Two constants telling whether a data fetch began synchronously or asynchronously.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

public enum APFDiscDataFetchInitiationStatus {
    DATA_FETCH_INITIATED_SYNCHRONOUS,
    DATA_FETCH_INITIATED_ASYNCHRONOUS
}
