/*
 * Declares paired hooks around a remove and an update: each pre-hook returns a boolean, each
 * post-hook returns nothing.
 */
package com.calvodex.ads.fw.integration;

public interface IntegrationChangeListener {
    
    public abstract boolean preRemove();
    
    public abstract void postRemove();

    public abstract boolean preUpdate();
    
    public abstract void postUpdate();
    
}
