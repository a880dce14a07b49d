/*
 * Declares the lifecycle and tree management of a threat store: existence and state checks, stats
 * text, dropping trees by name or by version, and the open, remove, commit, persist and close
 * hooks.
 */
package com.calvodex.ads.fw.common.threat.data;

import com.calvodex.ads.fw.common.threat.Configuration;

interface Store
{
    boolean exists(String treeName);
    
    String getStats();
    
    boolean isOpen();
    
    boolean isLocked();
    
    void removeTree(final String treeName);
    
    void removeOldVersionTrees(final Configuration.MapDBMapName mapName, final long currentVersion, final long value);
    
    void onOpen(boolean isCreated);
    
    void onRemoveTree();
    
    void onCommit();
    
    void onPersist();
    
    void onClose();
}
