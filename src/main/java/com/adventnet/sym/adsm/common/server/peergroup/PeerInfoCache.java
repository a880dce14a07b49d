/*
 * Lazily created process-wide singleton that holds PeerModel objects keyed first by model name and
 * then by domain name. Double-checked locking on the volatile field yields one instance. Every
 * read and write locks on the class object, so the plain HashMaps are used by one thread at a
 * time.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

import java.util.HashMap;

public class PeerInfoCache {

    private static volatile PeerInfoCache peerInfoCache;
    private HashMap<String, HashMap<String,PeerModel>> modelVsPeerModel = new HashMap<String, HashMap<String,PeerModel>>();

    public static PeerInfoCache getInstance() {
        if (peerInfoCache == null) {
            synchronized (PeerInfoCache.class) {
                if (peerInfoCache == null) {
                	peerInfoCache = new PeerInfoCache();
                }
            }
        }
        return peerInfoCache;
    }

    public void setModelIdVsPeerModel(String modelName, String domainName, PeerModel peerModel) {
    	synchronized( PeerInfoCache.class ){
    		// The inner map is created the first time a model name is seen; putting the same
    		// domain again overwrites the earlier model.
    		HashMap<String,PeerModel> modelDetails = modelVsPeerModel.getOrDefault(modelName, new HashMap<String,PeerModel>());
    		modelDetails.put(domainName,peerModel);
			modelVsPeerModel.put(modelName, modelDetails);
		}
	}

    /**
     * Returns null both when the model name is unknown, after printing a console message, and when
     * the domain has no entry.
     */
    public PeerModel getPeerInfoCache(String modelName, String domainName) {
    	synchronized( PeerInfoCache.class ) {
    		HashMap<String, PeerModel> modelHashMap = modelVsPeerModel.get(modelName);
    		if(modelHashMap == null ){
    			System.out.println("There is no data model avaialable for model Id : "+modelName);
    			return null;
    		}
    		return modelHashMap.get(domainName);
    	}
    }
}
