package com.calvodex.ads.fw.clustering;

/**
 * The cluster failure of com.calvodex.ads.fw.onpremise.loadbalancing under the package of its
 * callers: the message is a resource key (or an already translated text), translated by
 * getLocalizedMessage.
 */
public class ClusterException extends com.calvodex.ads.fw.onpremise.loadbalancing.ClusterException {

    public ClusterException(String msg) {
        super(msg);
    }

    /**
     * Same message rule as the one-argument form. The wrapped exception is passed to the
     * superclass with it.
     */
    public ClusterException(String msg, Exception e) {
        super(msg, e);
    }
}
