/*
 * Marks product hook implementations for on-premise deployments, adding no methods.
 */
package com.calvodex.wsmfw.apf.producthook.onpremise;

import com.calvodex.wsmfw.apf.producthook.APFApplicationProductImpl;

public interface APFApplicationProductOnPremImpl extends APFApplicationProductImpl {
}
